/*
 * Holds the fields of a decrypted KDC reply part. They are copied once, at construction, from a
 * kerb-core value into this library's types. The subclasses decode the bytes and pass that value
 * in.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.type.kdc.EncKdcRepPart;

/**
 * The decrypted part of a KDC reply.
 */
public class EncKDCRepPart {

    public EncryptionKey key;
    public int nonce;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public HostAddresses caddr;

    EncKDCRepPart(EncKdcRepPart part) {
        key = KrbTypes.key(part.getKey());
        nonce = part.getNonce();
        // Absent flags or addresses stay null rather than becoming empty objects; KrbTypes.key and
        // KrbTypes.time also map a missing field to null.
        flags = part.getFlags() == null ? null : new TicketFlags(part.getFlags().getFlags());
        authtime = KrbTypes.time(part.getAuthTime());
        starttime = KrbTypes.time(part.getStartTime());
        endtime = KrbTypes.time(part.getEndTime());
        renewTill = KrbTypes.time(part.getRenewTill());
        caddr = part.getCaddr() == null ? null : new HostAddresses(part.getCaddr());
    }
}
