package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the odd parity bits of a DES key.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /**
     * Sets the low bit of each of the eight bytes at offset so that each byte
     * has an odd number of bits set.
     */
    public static void adjust(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
