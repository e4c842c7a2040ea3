package com.ibm.security.krb5;

/**
 * A Kerberos key: its bytes, its etype and its version number, if known.
 */
public class EncryptionKey {

    private final byte[] keyValue;
    private final int keyType;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
