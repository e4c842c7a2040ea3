/*
 * An exception type for failed Kerberos cryptographic operations. It is built either from a
 * message and a flag or from a message key with arguments, and both forms are passed on to
 * KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean defined) {
        super(message, defined);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(key, args);
    }
}
