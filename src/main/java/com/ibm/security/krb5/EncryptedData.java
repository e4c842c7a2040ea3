package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.EncryptionType;

/**
 * Encrypted data of a Kerberos message: its etype and cipher text,
 * decrypted through the etype's class.
 */
public class EncryptedData {

    private static final int ETYPE_DES3_CBC_SHA1_KD = 16;
    private static final int ETYPE_AES128_CTS_HMAC_SHA1_96 = 17;
    private static final int ETYPE_AES256_CTS_HMAC_SHA1_96 = 18;

    private final int eType;
    private final byte[] cipher;

    public EncryptedData(int eType, byte[] cipher) {
        this.eType = eType;
        this.cipher = cipher;
    }

    public int getEType() {
        return eType;
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(eType);
    }

    public static boolean isDesEncType(int eType) {
        return eType == ETYPE_DES3_CBC_SHA1_KD;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == ETYPE_AES128_CTS_HMAC_SHA1_96;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == ETYPE_AES256_CTS_HMAC_SHA1_96;
    }

    public static String encTypeToString(int eType) {
        return org.apache.kerby.kerberos.kerb.type.base.EncryptionType.fromValue(eType).getName();
    }

    /**
     * Decrypts the cipher text with the key for the key usage.
     *
     * @exception KrbException if the etype has no class, or decryption fails
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EncryptionType type = EncryptionType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /**
     * Drops what follows the DER element at the start of decrypted data
     * (the padding of the cipher) when the data is DER encoded.
     */
    public byte[] reset(byte[] data, boolean encoded) {
        if (!encoded) {
            return data;
        }
        int length = data[1] & 0xff;
        int header = 2;
        if (length >= 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[2 + i] & 0xff);
            }
            header += count;
        }
        return java.util.Arrays.copyOf(data, header + length);
    }
}
