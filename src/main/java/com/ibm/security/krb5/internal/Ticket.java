/*
 * Reads a ticket either from DER bytes or from an already decoded kerb-core ticket. It converts
 * the server name, realm and encrypted part once into final fields, which the getters return as
 * they are.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * A Kerberos ticket: the server it is for, its realm and its encrypted part.
 */
public class Ticket {

    private final PrincipalName server;
    private final Realm realm;
    private final EncryptedData encPart;

    /**
     * Bad bytes fail with Asn1Exception from KrbTypes.decode before any field is set.
     */
    public Ticket(byte[] encoding) throws Asn1Exception {
        this(KrbTypes.decode(encoding, org.apache.kerby.kerberos.kerb.type.ticket.Ticket.class));
    }

    Ticket(org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket) {
        // The server name gets no realm of its own; the ticket's realm is kept in the separate
        // realm field.
        server = KrbTypes.principal(ticket.getSname(), null);
        realm = new Realm(ticket.getRealm());
        encPart = KrbTypes.encrypted(ticket.getEncryptedEncPart());
    }

    public PrincipalName getServer() {
        return server;
    }

    public Realm getRealm() {
        return realm;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
