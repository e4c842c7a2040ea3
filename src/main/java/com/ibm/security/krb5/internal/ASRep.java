package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.type.kdc.AsRep;

/**
 * A KRB_AS_REP message.
 */
public class ASRep extends KDCRep {

    /**
     * @exception Asn1Exception if the encoding is not an AS-REP, e.g. a
     *                KRB-ERROR
     */
    public ASRep(DerValue encoding) throws Asn1Exception {
        super(KrbTypes.decodeMessage(encoding.toByteArray(), AsRep.class));
    }
}
