/*
 * Decodes the decrypted part of a ticket once and keeps the kerb-core value. Each getter converts
 * its field to this library's types on every call, so repeated calls build fresh objects rather
 * than sharing one.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * The decrypted part of a ticket.
 */
public class EncTicketPart {

    private final org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart part;

    public EncTicketPart(byte[] encoding) throws Asn1Exception {
        part = KrbTypes.decode(encoding, org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart.class);
    }

    public EncryptionKey getEncryptionKey() {
        return KrbTypes.key(part.getKey());
    }

    /**
     * Returns the client's name; its realm is {@link #getClientRealm()}.
     */
    public PrincipalName getClient() {
        // The realm is passed as null so the name carries none; callers pair it with
        // getClientRealm.
        return KrbTypes.principal(part.getCname(), null);
    }

    public Realm getClientRealm() {
        return new Realm(part.getCrealm());
    }

    public KerberosTime getStartTime() {
        return KrbTypes.time(part.getStartTime());
    }

    public KerberosTime getAuthTime() {
        return KrbTypes.time(part.getAuthTime());
    }

    public KerberosTime getEndTime() {
        return KrbTypes.time(part.getEndTime());
    }

    public TicketFlags getTicketFlags() {
        // Null when the ticket has no flags field, rather than a value with every flag clear.
        return part.getFlags() == null ? null : new TicketFlags(part.getFlags().getFlags());
    }
}
