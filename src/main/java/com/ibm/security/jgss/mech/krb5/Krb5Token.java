package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A Kerberos V5 per-message token: its type and bytes. Unwrapping needs the
 * etype ciphers, which are not available.
 */
class Krb5Token {

    int tokenType;
    private final byte[] token;

    /** The properties, mechanism, master flag and key would serve the unwrapping. */
    Krb5Token(int tokenId, byte[] token, MessageProp prop, int mech, boolean master,
            EncryptionKey key) throws GSSException {
        this.tokenType = tokenId;
        this.token = token;
    }

    /** Unwraps the data the token holds. */
    UnwrapResult unwrapInput() throws GSSException {
        return unwrapBytes(token);
    }

    UnwrapResult unwrapBytes(byte[] data) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0,
                "Unwrapping needs the etype ciphers, which are not available");
    }
}
