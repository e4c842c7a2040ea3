package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;

/**
 * The body of a KDC request.
 */
public class KDCReqBody {

    private final KdcReqBody body;

    KDCReqBody(KdcReqBody body) {
        this.body = body;
    }

    /**
     * Returns the client with the realm of the request, or null when the
     * request names none.
     */
    public PrincipalName getClient() {
        return KrbTypes.principal(body.getCname(), body.getRealm());
    }

    public int getNonce() {
        return body.getNonce();
    }
}
