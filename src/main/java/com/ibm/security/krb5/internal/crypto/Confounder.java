package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes that are put before the plaintext.
 */
public final class Confounder {

    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }
}
