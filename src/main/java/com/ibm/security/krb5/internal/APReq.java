/*
 * Decodes an AP-REQ once in the constructor and hands out its ticket, options and encrypted
 * authenticator as this package's types, each getter building a new wrapper over the decoded
 * message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

import org.apache.kerby.kerberos.kerb.type.ap.ApReq;

/**
 * A KRB_AP_REQ message: the ticket, the options and the encrypted
 * authenticator.
 */
public class APReq {

    private final ApReq apReq;

    public APReq(byte[] encoding) throws Asn1Exception {
        apReq = KrbTypes.decodeMessage(encoding, ApReq.class);
    }

    public Ticket getTicket() {
        return new Ticket(apReq.getTicket());
    }

    public APOptions getOptions() {
        return new APOptions(apReq.getApOptions().getFlags());
    }

    public EncryptedData getEncryptedAuthenticator() {
        return KrbTypes.encrypted(apReq.getEncryptedAuthenticator());
    }
}
