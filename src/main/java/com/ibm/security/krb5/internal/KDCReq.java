package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.kdc.KdcReq;

/**
 * A KDC request, the common part of AS-REQ and TGS-REQ.
 */
public class KDCReq {

    private final KDCReqBody body;

    KDCReq(KdcReq req) {
        body = new KDCReqBody(req.getReqBody());
    }

    public KDCReqBody getRequestBody() {
        return body;
    }
}
