package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCharsetCheck;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256CtsHmacSha1 extends EncryptionType {

    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    
    public static final byte CHECKSUM_KEY_CONSTANT = (byte) 0x99;
    public static final byte ENCRYPTION_KEY_CONSTANT = (byte) 0xAA;// Derivation constant for the encryption key
    public static final byte INTEGRITY_KEY_CONSTANT = (byte) 0x55; // Derivation constant for the integrity key

    public static final int BLOCK_SIZE = 16;
    public static final int CHECKSUM_SIZE = 12;
    public static final int TRUNCATED_MAC_SIZE = 12;
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int MAX_ITERATIONS = 1000000;
    public static final int KEY_SIZE_BYTES = 32; // AES_256_KEY_SIZE / 8
    public static final int KEY_BYTES = KEY_SIZE_BYTES;
    private static final byte[] EMPTY_BYTES = new byte[] {};

    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final String[] stringTable = { unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")) };

    private static Charset CHARSET;

    private static String DEBUG_PREFIX = unmask(toChars(""));

    private byte[] decryptedBytes = null;

    @Override
    public int eType() {
        return 18;
    }

    @Override
    public final byte[] decryptedData(byte[] in) {
        return decryptedBytes;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] octetString, int keyUsage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;// This type encrypts and computes the MAC together, and thus has no checksum by itself.
    }

    @Override
    public int checksumType() {
        return -1;// This type encrypts and computes the MAC together, and thus has no checksum by itself.
    }

    @Override
    public int keyType() {
        return 18;
    }

    @Override
    public int keySize() {
        return KEY_SIZE_BYTES;
    }

    // Methods not applicable to this type

    @Override
    public final byte[] encrypt(byte[] obj, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[8]);
        return null;
    }

    @Override
    public final void decrypt(byte[] in, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[8]);
    }

    @Override
    public final byte[] encrypt(byte[] obj, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[8]);
        return null;
    }

    @Override
    public final void decrypt(byte[] in, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[8]);
    }

    @Override
    public final void decrypt(byte[] in, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        // Redirect with no initial vector
        decrypt(in, key, null, keyUsage);
    }

    /**
     * Decrypts and verifies the input. The plaintext is kept in this instance
     * and is returned by decryptedData(byte[]).
     */
    @Override
    public final void decrypt(byte[] in, byte[] key, byte[] iv, int keyUsage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]).out(7, DEBUG_PREFIX + stringTable[25] + keyUsage);
        }

        checkArguments(in, key, iv, keyUsage);

        if (in.length < CHECKSUM_SIZE) {
            I18NException.throwIllegalArgumentException(stringTable[23]);
        }

        if (iv == null) {
            iv = ZERO_IV;// Default to a zero IV
        }

        byte[] decrypted = null;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            // Consists of 4-byte usage (big-endian) and 1-byte key usage type (seed type)
            byte[] keyUsageBytes = new byte[5];
            writeInt(keyUsage, keyUsageBytes);

            // Split the cipher and the checksum from the input
            byte[] cipher = new byte[in.length - CHECKSUM_SIZE];// The cipher itself comes from the beginning of the message
            System.arraycopy(in, 0, cipher, 0, cipher.length);

            byte[] checksum = new byte[CHECKSUM_SIZE];// The checksum is the last 12 bytes of the input
            System.arraycopy(in, cipher.length, checksum, 0, checksum.length);

            // Get the encryption key
            keyUsageBytes[4] = ENCRYPTION_KEY_CONSTANT;
            encryptionKey = deriveKey(key, keyUsageBytes);

            // Decrypt (but include the confounder)
            decrypted = messageCipher(cipher, iv, encryptionKey, Cipher.DECRYPT_MODE);

            // Get the integrity key
            keyUsageBytes[4] = INTEGRITY_KEY_CONSTANT;
            integrityKey = deriveKey(key, keyUsageBytes);

            // Calculate our own checksum to test it
            byte[] computedChecksum = hmacTruncated(decrypted, integrityKey);

            if (!MessageDigest.isEqual(computedChecksum, checksum)) {

                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                    debug.out(7, DEBUG_PREFIX + stringTable[22]);
                    debug.out(7, DEBUG_PREFIX + stringTable[21] + new HexDumpEncoder().encodeBuffer(checksum));
                }

                throw new KrbApErrException(31);// Integrity check failed
            }

            // Remove the confounder and return just the plaintext we want.
            if (decrypted.length < BLOCK_SIZE) {
                throw new KrbApErrException(31, stringTable[26], null);
            }

            byte[] plaintext = new byte[decrypted.length - BLOCK_SIZE];
            System.arraycopy(decrypted, BLOCK_SIZE, plaintext, 0, plaintext.length);

            this.decryptedBytes = plaintext;
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[24]);
                // The plaintext may hold key material and is not dumped
            }
        } catch (KrbCryptoException | KrbApErrException kce) {
            throw kce;// Don't lose these by generalizing them
        } catch (Exception e) {
            // Wrap this generic exception into a KrbCryptoException
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Wipe our derived key
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            // Wipe our derived key
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, int keyUsage) throws KrbCryptoException {
        // Redirect with no initial vector
        return encrypt(plaintext, key, null, keyUsage);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, int keyUsage) throws KrbCryptoException {

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
            debug.out(7, DEBUG_PREFIX + stringTable[3] + keyUsage);
        }

        checkArguments(plaintext, key, iv, keyUsage);

        if (iv == null) {
            iv = ZERO_IV;// Default to a zero IV
        }
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {

            // The 5-byte key usage consists of a 4-byte usage number (big-endian) and 1-byte key usage type (seed type)
            byte[] keyUsageBytes = new byte[5];
            writeInt(keyUsage, keyUsageBytes);

            keyUsageBytes[4] = ENCRYPTION_KEY_CONSTANT;
            encryptionKey = deriveKey(key, keyUsageBytes);

            keyUsageBytes[4] = INTEGRITY_KEY_CONSTANT;
            integrityKey = deriveKey(key, keyUsageBytes);

            // Prepend the confounder to the plaintext data
            byte[] confounder = Confounder.bytes(BLOCK_SIZE);

            byte[] plaintextPrime = new byte[confounder.length + plaintext.length];
            System.arraycopy(confounder, 0, plaintextPrime, 0, confounder.length);
            System.arraycopy(plaintext, 0, plaintextPrime, confounder.length, plaintext.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[0] + confounder.length);
                debug.out(7, DEBUG_PREFIX + stringTable[6] + plaintext.length);
                debug.out(7, DEBUG_PREFIX + stringTable[5] + plaintextPrime.length);
            }

            // Encrypt the plaintext after prepending the confounder
            byte[] ciphertext = messageCipher(plaintextPrime, iv, encryptionKey, Cipher.ENCRYPT_MODE);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[4] + ciphertext.length);
            }

            // Checksum is on the plain text with the confounder, and the integrity key
            byte[] checksum = hmacTruncated(plaintextPrime, integrityKey);

            // Output = ciphertext + checksum
            byte[] output = new byte[ciphertext.length + checksum.length];
            System.arraycopy(ciphertext, 0, output, 0, ciphertext.length);
            System.arraycopy(checksum, 0, output, ciphertext.length, checksum.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[1]);
                debug.out(7, output);
            }

            return output;
        } catch (KrbCryptoException kce) {
            throw kce;// Don't lose these by generalizing them
        } catch (Exception e) {
            // Wrap this generic exception into a KrbCryptoException
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Wipe our derived key
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            // Wipe our derived key
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    private void checkArguments(byte[] data, byte[] key, byte[] iv, int keyUsage) {

        if (data == null) {
            I18NException.throwIllegalArgumentException(stringTable[33]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(stringTable[20]);
        }

        if (key.length != KEY_BYTES) {
            I18NException.throwIllegalArgumentException(stringTable[19], new Integer[] { new Integer(KEY_BYTES), new Integer(key.length) });
        }

        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(stringTable[32], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
        }
    }

    public static final byte[] blockCipher(byte[] plaintext, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(stringTable[27]);
            // Key spec
            SecretKeySpec keySpec = new SecretKeySpec(key, stringTable[27]);
            if (iv == null) {
                iv = ZERO_IV;// Default to a zero IV
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(mode, keySpec, ivSpec, new SecureRandom());
            byte[] ciphertext = cipher.doFinal(plaintext);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[28]);
                // The output is derived key material and is not dumped
            }

            return ciphertext;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    public static final byte[] messageCipher(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(stringTable[31]);
            // Key spec
            SecretKeySpec keySpec = new SecretKeySpec(key, stringTable[27]);
            if (iv == null) {
                iv = ZERO_IV;// Default to a zero IV
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(mode, keySpec, ivSpec, new SecureRandom());
            byte[] ciphertext = cipher.doFinal(data);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
                debug.out(7, DEBUG_PREFIX + stringTable[28]);
                // Decrypted output may hold key material, so only encrypted output is dumped
                if (mode == Cipher.ENCRYPT_MODE) {
                    debug.out(7, ciphertext);
                }
            }

            return ciphertext;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

    }

    /**
     * This method computes the HMAC of the data and truncates it to TRUNCATED_MAC_SIZE bytes.
     */
    static final byte[] hmacTruncated(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] checksum = null;
        try {
            Mac mac = Mac.getInstance(stringTable[10]);
            mac.init(new SecretKeySpec(key, stringTable[9]));
            mac.update(data);
            checksum = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] truncatedChecksum = new byte[TRUNCATED_MAC_SIZE];
        System.arraycopy(checksum, 0, truncatedChecksum, 0, truncatedChecksum.length);
        Arrays.fill(checksum, (byte) 0);
        if (truncatedChecksum.length != TRUNCATED_MAC_SIZE) {// Check for regressions
            throw new KrbCryptoException(stringTable[11], new Integer[] { new Integer(truncatedChecksum.length), new Integer(TRUNCATED_MAC_SIZE) });
        }
        return truncatedChecksum;
    }

    /**
     * <p>This method writes an int as big-endian into the first four bytes of the provided byte[].</p>
     */
    static final void writeInt(int value, byte[] toBytes) {
        toBytes[0] = (byte) (value >>> 24);
        toBytes[1] = (byte) (value >>> 16);
        toBytes[2] = (byte) (value >>> 8);
        toBytes[3] = (byte) (value);
    }

    private static final byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>> 8);
        bytes[3] = (byte) (i);
        return bytes;
    }

    /**
     * This method produces a 32-byte key from a password and salt with PBKDF2 (256 bits) followed by deriveKey.
     */
    public static final byte[] stringToKeyIterations(String password, String salt, int iterationCount) throws KrbCryptoException {

        if (password == null) {
            I18NException.throwIllegalArgumentException(stringTable[30]);
        }

        if (iterationCount >= MAX_ITERATIONS) {
            iterationCount = DEFAULT_ITERATIONS;
        }

        Mac mac;
        try {
            mac = Mac.getInstance(stringTable[10]);
        } catch (Exception e) {
            // Wrap this generic exception into a KrbCryptoException
            throw new KrbCryptoException(e.toString(), true);
        }

        if (PlatformCharsetCheck.useAlternateCharset()) {
            CHARSET = Charset.forName(stringTable[13]);
        } else {
            CHARSET = Charset.forName(stringTable[29]);
        }

        CHARSET.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(CHARSET);
        }

        byte[] pbkdf2Derived = pbkdf2(mac, password.getBytes(CHARSET), saltBytes, iterationCount, 256);

        return deriveKey(pbkdf2Derived, EMPTY_BYTES);
    }

    public static final byte[] stringToKeyNoSalt(String password) throws KrbCryptoException {
        return stringToKeyIterations(password, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        return stringToKeyIterations(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Derives a key from the base key with the encoded bytes of the string as constant.
     */
    public static final byte[] deriveKeyFromString(byte[] baseKey, String string) throws KrbCryptoException {

        if (string == null) {
            I18NException.throwIllegalArgumentException(stringTable[15]);
        }

        byte[] k = null;
        try {
            if (PlatformCharsetCheck.useAlternateCharset()) {
                k = string.getBytes(stringTable[13]);
            } else {
                k = string.getBytes(stringTable[14]);
            }
        } catch (Exception e) {
            k = string.getBytes();// Just grab the platform default
        }

        byte[] derivedKey = deriveKey(baseKey, k);
        return derivedKey;
    }

    /**
     * Derives a key from the base key with the 4-byte big-endian key usage as constant.
     */
    public static final byte[] deriveKeyFromUsage(byte[] baseKey, int keyUsage) throws KrbCryptoException {
        byte[] constant = intToBytes(keyUsage);

        byte[] derivedKey = deriveKey(baseKey, constant);
        return derivedKey;
    }

    /**
     * Derives a key of KEY_BYTES bytes from the base key and the constant by repeatedly
     * encrypting the (n-folded) constant with the base key.
     */
    public static final byte[] deriveKey(byte[] base_key, byte[] constant) throws KrbCryptoException {

        if (base_key == null) {
            // We can't derive a key from nothing!
            I18NException.throwIllegalArgumentException(stringTable[20]);
        }

        if (constant == null) {
            // We can't derive a key from nothing!
            I18NException.throwIllegalArgumentException(stringTable[15]);
        }

        if (base_key.length != KEY_BYTES) {
            I18NException.throwIllegalArgumentException(stringTable[19], new Integer[] { new Integer(KEY_BYTES), new Integer(base_key.length) });
        }

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
            debug.out(7, DEBUG_PREFIX + stringTable[18]);
            // The base key is not dumped
            debug.out(7, DEBUG_PREFIX + stringTable[17]);
            debug.out(7, constant);
        }

        byte[] drResult = null;

        // Input block for the encryption, one block long
        byte[] blob;

        byte[] derivedKey = new byte[KEY_BYTES];
        int derivedFillPoint = 0;

        // If the constant is not one block long, n-fold it to the block size
        if (constant.length == BLOCK_SIZE) {
            blob = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, blob, 0, BLOCK_SIZE);
        } else {
            // n-fold the original constant for the encryption
            blob = new NFold(constant).fold(BLOCK_SIZE);
        }

        // Each pass encrypts the previous output and fills one block of the key
        for (int i = 0; i < KEY_BYTES; i += BLOCK_SIZE) {
            drResult = blockCipher(blob, null, base_key, Cipher.ENCRYPT_MODE);

            if (KEY_BYTES - i <= BLOCK_SIZE) {
                // The rest fits in this block so write only the remaining bytes and exit
                System.arraycopy(drResult, 0, derivedKey, derivedFillPoint, KEY_BYTES - i);
                break;
            } else {
                // Write only chunk of bytes
                System.arraycopy(drResult, 0, derivedKey, derivedFillPoint, BLOCK_SIZE);
                derivedFillPoint += BLOCK_SIZE;
                System.arraycopy(drResult, 0, blob, 0, BLOCK_SIZE);
            }
        }

        // Clear our memory of these bytes
        Arrays.fill(blob, (byte) 0);
        Arrays.fill(drResult, (byte) 0);

        byte[] kc = new byte[KEY_BYTES];
        System.arraycopy(derivedKey, 0, kc, 0, KEY_BYTES);
        derivedKey = kc;

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[7]);
            debug.out(7, DEBUG_PREFIX + stringTable[16]);
            // The derived key is not dumped
        }

        return derivedKey;
    }

    /**
     * PBKDF2 with the given MAC, producing keySize bits.
     */
    private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterationCount, int keySize) {

        final int keySizeBytes = keySize / Byte.SIZE;
        byte[] key = new byte[keySizeBytes];
        int hlen;// HLen -> Length of h results in bytes
        try {
            hlen = mac.getMacLength();
            // The number of blocks in the returned key
            int l = (keySizeBytes + hlen - 1) / hlen;

            // The number of octets used in the last block
            int r = keySizeBytes - (l - 1) * hlen;

            // Accumulated block result and buffer for U_j results
            byte[] T = new byte[hlen];
            byte[] uj = new byte[hlen];

            mac.init(new SecretKeySpec(password, mac.getAlgorithm()));

            // INT (i) is a four-octet encoding of the integer i, most significant octet first.
            byte[] U = new byte[4];

            for (int i = 1/*inclusive start*/; i <= l; i++) {
                mac.update(salt);
                U[3] = (byte) (i);
                U[2] = (byte) ((i >> 8) & 0xFF);
                U[1] = (byte) ((i >> 16) & 0xFF);
                U[0] = (byte) ((i >> 24) & 0xFF);
                mac.update(U);
                mac.doFinal(uj, 0);
                System.arraycopy(uj, 0, T, 0, uj.length);
                for (int j = 2/*inclusive start*/; j <= iterationCount; j++) {
                    mac.update(uj);
                    mac.doFinal(uj, 0);

                    // Xor bytes of loop
                    for (int k = 0; k < uj.length; k++) {
                        T[k] ^= uj[k];
                    }
                }
                if (i == l) {
                    System.arraycopy(T, 0, key, (i - 1) * hlen, r);
                } else {
                    System.arraycopy(T, 0, key, (i - 1) * hlen, hlen);
                }
            }

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringTable[12]);
        }
        return key;
    }

    // First step of decoding the string table: a one-character string gets its character masked
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        while (chars.length == 1) {
            if (chars.length != 0) {
                chars[0] ^= 0x1e;
                return chars;
            }
        }
        return chars;
    }

    // Second step of decoding the string table: each character is xored with a repeating five-value key
    private static String unmask(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
