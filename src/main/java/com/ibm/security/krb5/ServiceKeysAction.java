package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Finds the keys of a principal among the private credentials of the
 * consumer's Subject.
 */
class ServiceKeysAction implements PrivilegedExceptionAction<KerberosKey[]> {

    private final KerberosTokenConsumer consumer;
    private final String principal;

    ServiceKeysAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    /**
     * @return the keys, or null when the Subject holds none for the principal
     */
    public KerberosKey[] run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        KerberosKey[] keys = subject.getPrivateCredentials(KerberosKey.class).stream()
                .filter(key -> key.getPrincipal().getName().equals(principal))
                .toArray(KerberosKey[]::new);
        return keys.length == 0 ? null : keys;
    }
}
