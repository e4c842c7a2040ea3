package com.ibm.security.util;

/**
 * One DER encoded ASN.1 element, as received or decrypted; the message
 * classes decode it.
 */
public class DerValue {

    private final byte[] encoding;

    public DerValue(byte[] encoding) {
        this.encoding = encoding;
    }

    public byte[] toByteArray() {
        return encoding;
    }
}
