/*
 * Gives a JAAS login module a fixed principal name and password, so it logs in without prompting:
 * handle answers each NameCallback and PasswordCallback in the array with them.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's name and password callbacks with the given
 * principal and password.
 */
class PasswordCallbackHandler implements CallbackHandler {

    private final String principal;
    private final char[] password;

    /**
     * The consumer is not kept; the password array is stored as given, not copied.
     */
    PasswordCallbackHandler(KerberosTokenConsumer consumer, String principal, char[] password) {
        this.principal = principal;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                // Any other callback kind ends the loop, so callbacks later in the array are left
                // unanswered.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
