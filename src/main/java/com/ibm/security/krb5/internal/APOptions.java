package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ, bit 0 being the most significant.
 */
public class APOptions {

    private final int flags;

    public APOptions(int flags) {
        this.flags = flags;
    }

    public boolean get(int bit) {
        return (flags & (0x80000000 >>> bit)) != 0;
    }
}
