/*
 * Decodes the DER bytes of a decrypted TGS-REP part with the kerb-core codec and passes the result
 * to the shared reply-part constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.type.kdc.EncTgsRepPart;

/**
 * The decrypted part of a TGS-REP.
 */
public class EncTGSRepPart extends EncKDCRepPart {

    public EncTGSRepPart(DerValue encoding) throws Asn1Exception {
        super(KrbTypes.decode(encoding.toByteArray(), EncTgsRepPart.class));
    }
}
