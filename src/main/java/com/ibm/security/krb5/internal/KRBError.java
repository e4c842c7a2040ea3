/*
 * Decodes a KRB-ERROR from its DER bytes and keeps only its numeric error code and its optional
 * text.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A KRB-ERROR message returned by a KDC.
 */
public class KRBError {

    public int errorCode;
    public String eText;

    public KRBError(DerValue encoding) throws Asn1Exception {
        // A malformed encoding throws Asn1Exception here, before any field is set.
        KrbError error = KrbTypes.decode(encoding.toByteArray(), KrbError.class);
        errorCode = error.getErrorCode().getValue();
        eText = error.getEtext();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
