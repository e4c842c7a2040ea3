package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.type.kdc.TgsRep;

/**
 * A KRB_TGS_REP message.
 */
public class TGSRep extends KDCRep {

    /**
     * @exception Asn1Exception if the encoding is not a TGS-REP, e.g. a
     *                KRB-ERROR
     */
    public TGSRep(DerValue encoding) throws Asn1Exception {
        super(KrbTypes.decodeMessage(encoding.toByteArray(), TgsRep.class));
    }
}
