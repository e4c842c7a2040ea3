/*
 * Wraps a kerb-core TGS request and reuses its parent's request-body handling.
 */
package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.kdc.TgsReq;

/**
 * A KRB_TGS_REQ message.
 */
public class TGSReq extends KDCReq {

    public TGSReq(TgsReq req) {
        super(req);
    }
}
