package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;

import org.apache.kerby.kerberos.kerb.type.kdc.KdcRep;

/**
 * A KDC reply, the common part of AS-REP and TGS-REP. The decrypted part is
 * set in encKDCRepPart once it is read.
 */
public class KDCRep {

    public PrincipalName cname;
    public Ticket ticket;
    public EncryptedData encPart;
    public EncKDCRepPart encKDCRepPart;

    KDCRep(KdcRep rep) {
        cname = KrbTypes.principal(rep.getCname(), rep.getCrealm());
        ticket = new Ticket(rep.getTicket());
        encPart = KrbTypes.encrypted(rep.getEncryptedEncPart());
    }
}
