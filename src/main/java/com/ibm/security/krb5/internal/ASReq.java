/*
 * Wraps a built Kerby AsReq as a KDCReq, so a reply can be checked against it.
 */
package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;

/**
 * A KRB_AS_REQ message.
 */
public class ASReq extends KDCReq {

    public ASReq(AsReq req) {
        super(req);
    }
}
