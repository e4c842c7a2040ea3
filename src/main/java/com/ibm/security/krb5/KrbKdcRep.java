package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The base of the KDC replies: checks that a reply answers its request.
 */
abstract class KrbKdcRep {

    /**
     * @exception KrbApErrException KRB_AP_ERR_MODIFIED (41) when the reply's
     *                client or nonce is not the request's
     */
    static void check(KDCReq req, KDCRep rep) throws KrbApErrException {
        if (!req.getRequestBody().getClient().equals(rep.cname)) {
            throw new KrbApErrException(41);
        }
        if (req.getRequestBody().getNonce() != rep.encKDCRepPart.nonce) {
            throw new KrbApErrException(41);
        }
    }
}
