package com.ibm.security.krb5.internal;

/**
 * A checksum as carried in a message.
 */
public class Checksum {

    private final byte[] bytes;

    public Checksum(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
