/*
 * Decodes the DER bytes of a decrypted AS-REP part with the kerb-core codec and hands the result
 * to the shared reply-part constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.type.kdc.EncAsRepPart;

/**
 * The decrypted part of an AS-REP.
 */
public class EncASRepPart extends EncKDCRepPart {

    public EncASRepPart(DerValue encoding) throws Asn1Exception {
        super(KrbTypes.decode(encoding.toByteArray(), EncAsRepPart.class));
    }
}
