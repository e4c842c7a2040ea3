/*
 * An exception type for Kerberos application errors that passes its code, and optionally a message
 * key with arguments, on to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application (KRB_AP_ERR_*) error.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
