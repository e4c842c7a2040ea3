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

/**
 * This class implements the encryption type 17 ("aes128-cts-hmac-sha1-96").
 * It has a key length of 16 bytes.
 */
public final class AesCtsHmacSha1Etype extends EncryptionType {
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

    public static final byte CHECKSUM_KEY_CONSTANT = -103;
    public static final byte ENCRYPTION_KEY_CONSTANT = -86;
    public static final byte INTEGRITY_KEY_CONSTANT = 85;

    public static final int CONFOUNDER_SIZE = 16;
    public static final int CHECKSUM_LENGTH = 12;
    public static final int MAC_LENGTH = 12;
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int ITERATION_THRESHOLD = 1000000;
    public static final int KEY_LENGTH = 16;
    public static final int BLOCK_LENGTH = 16;

    private static final byte[] EMPTY_BYTES = new byte[0];
    private byte[] plainText = null;

    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0 };

    private static final String[] STRINGS = { decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")) };

    private static Charset charset;

    private static String LOG_PREFIX = decode(unmask(""));

    @Override
    public int eType() {
        return 17;
    }

    @Override
    public final byte[] decryptedData(byte[] in) {
        return plainText;
    }

    @Override
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_LENGTH;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int checksumType)
            throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 17;
    }

    @Override
    public int keySize() {
        return KEY_LENGTH;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] cipherState)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] plaintext, byte[] key, byte[] cipherState)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[0]);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[0]);
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key, int dir)
            throws KrbApErrException, KrbCryptoException {
        decrypt(ciphertext, key, null, dir);
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv, int keyUsage)
            throws KrbApErrException, KrbCryptoException {

        if (Krb5Debug.on(7)) {
            new Krb5Debug(STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]).out(7,
                    LOG_PREFIX + STRINGS[22] + keyUsage
            );
        }

        checkArguments(ciphertext, key, iv, keyUsage);

        if (ciphertext.length < MAC_LENGTH) {
            I18NException.throwIllegalArgumentException(STRINGS[20]);
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try {
            byte[] usage = new byte[5];
            AesCtsHmacSha1Etype.writeInt(keyUsage, usage);

            // STEP 0: Split off the ciphertext without the trailing MAC.
            int macOffset = ciphertext.length - MAC_LENGTH;
            byte[] encryptedBytes = new byte[macOffset];
            System.arraycopy(ciphertext, 0, encryptedBytes, 0, encryptedBytes.length);

            // STEP 1: Derive the encryption key from the key and usage.
            usage[4] = ENCRYPTION_KEY_CONSTANT;

            encryptionKey = deriveKey(key, usage);

            // STEP 2: Split off the trailing MAC.
            byte[] macBytes = new byte[ciphertext.length - encryptedBytes.length];
            System.arraycopy(ciphertext, macOffset, macBytes, 0,
                    macBytes.length);

            // STEP 3: Decrypt the ciphertext with the encryption key.
            byte[] plainTextBytes = cipherData(encryptedBytes, iv, encryptionKey, Cipher.DECRYPT_MODE);

            // STEP 4: Derive the integrity key from the key and usage and calculate the MAC
            // of the decrypted data.
            usage[4] = INTEGRITY_KEY_CONSTANT;
            integrityKey = deriveKey(key, usage);

            byte[] calculatedChecksum = macChecksum(plainTextBytes, integrityKey);
            if (!MessageDigest.isEqual(calculatedChecksum, macBytes)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(
                            STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
                    );
                    debug.out(7, LOG_PREFIX + STRINGS[19]);
                    debug.out(7,
                            LOG_PREFIX + STRINGS[18] + new HexDumpEncoder().encodeBuffer(
                                    macBytes
                            )
                    );
                }
                throw new KrbApErrException(31);
            }
            if (plainTextBytes.length < CONFOUNDER_SIZE) {
                throw new KrbApErrException(
                        31,
                        STRINGS[23],
                        null
                );
            }

            // STEP 5: Chop off the leading confounder bytes, and store the rest.
            byte[] data = new byte[plainTextBytes.length - CONFOUNDER_SIZE];
            System.arraycopy(plainTextBytes, CONFOUNDER_SIZE, data, 0, data.length);
            plainText = data;

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(
                        STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
                );
                String hex = new HexDumpEncoder().encodeBuffer(plainText);
                debug.out(7,
                        LOG_PREFIX + STRINGS[21] + hex
                );
            }
        }
        catch (KrbCryptoException | KrbApErrException e1) {
            // We don't want to encapsulate KrbCryptoException or the integrity
            // error in another KrbCryptoException.
            throw e1;
        }
        catch (Exception e2) {
            // Encapsulate all other exceptions.
            throw new KrbCryptoException(e2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, int keyUsage)
            throws KrbCryptoException {
        return encrypt(plaintext, key, null, keyUsage);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, int keyUsage)
            throws KrbCryptoException {

        if (Krb5Debug.on(7)) {
            Krb5Debug debug1 = new Krb5Debug(
                    STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
            );
            debug1.out(7,
                    LOG_PREFIX + STRINGS[25] + keyUsage
            );
        }

        checkArguments(plaintext, key, iv, keyUsage);

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try {
            byte[] usage = new byte[5];
            AesCtsHmacSha1Etype.writeInt(keyUsage, usage);

            // STEP 1: Derive the encryption key from the key and usage. Derive
            // the integrity key from the key and usage.
            usage[4] = ENCRYPTION_KEY_CONSTANT;
            encryptionKey = deriveKey(key, usage);

            usage[4] = INTEGRITY_KEY_CONSTANT;
            integrityKey = deriveKey(key, usage);

            // STEP 0: Generate a 16-byte random confounder.
            byte[] confounder = Confounder.bytes(CONFOUNDER_SIZE);

            // STEP 2: Prepend the plain text message data with the
            // n-byte confounder.
            byte[] confounderedData = new byte[confounder.length + plaintext.length];
            System.arraycopy(confounder, 0, confounderedData, 0, confounder.length);
            System.arraycopy(plaintext, 0, confounderedData, confounder.length,
                    plaintext.length);

            // STEP 3: Encrypt the confoundered data with the encryption key.
            byte[] cipherText = cipherData(confounderedData, iv, encryptionKey, Cipher.ENCRYPT_MODE);

            // STEP 4: Calculate the keyed checksum of the concatenated
            // [confounder + plaintext(justmessage)].
            byte[] mac = macChecksum(confounderedData, integrityKey);

            // STEP 6: Construct the ciphertext output stream by appending
            // the 96-bit MAC to the ciphertext from step 3.
            byte[] output = new byte[cipherText.length + mac.length];
            System.arraycopy(cipherText, 0, output, 0, cipherText.length);
            System.arraycopy(mac, 0, output, cipherText.length, mac.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(
                        STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
                );
                String hex = new HexDumpEncoder().encodeBuffer(output);
                debug.out(7,
                        LOG_PREFIX + STRINGS[24] + hex
                );
            }
            return output;
        }
        catch (KrbCryptoException e1) {
            // We don't want to encapsulate KrbCryptoException in another
            // KrbCryptoException.
            throw e1;
        }
        catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    /*
     * Checks the arguments supplied before encrypting and decrypting.
     */
    private void checkArguments(byte[] text, byte[] key, byte[] cipherState, int keyUsage) {
        if (text == null) {
            I18NException.throwIllegalArgumentException(STRINGS[29]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(STRINGS[13]);
        }
        if (key.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(STRINGS[12],
                    new Integer[] { new Integer(KEY_LENGTH), new Integer(key.length) });
        }
        if (cipherState != null && cipherState.length != BLOCK_LENGTH) {
            I18NException.throwIllegalArgumentException(STRINGS[28],
                    new Integer[] { new Integer(BLOCK_LENGTH), new Integer(cipherState.length) });
        }
    }

    /**
     * Encrypts or decrypts data with the cipher used for key derivation.
     *
     * @param plaintext the data to be encrypted or decrypted.
     * @param cipherState the cipher state context for this invocation.
     * @param key the key to be used for this invocation.
     * @param direction the cipher mode to be used - Cipher.ENCRYPT_MODE or
     *            Cipher.DECRYPT_MODE
     * @return the ciphertext or plaintext generated.
     */
    public static final byte[] cipherBlock(byte[] plaintext, byte[] cipherState,
            byte[] key, int direction) throws KrbCryptoException {

        try {
            Cipher cipher = Cipher.getInstance(STRINGS[5]);
            SecretKeySpec keySpec = new SecretKeySpec(key, STRINGS[5]);

            byte[] iv = cipherState;
            if (iv == null) {
                // use a byte array of all zeros.
                iv = ZERO_IV;
            }
            cipher.init(direction, keySpec, new IvParameterSpec(iv), new SecureRandom());
            byte[] ciphertext = cipher.doFinal(plaintext);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(
                        STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
                );
                // The output is key material, so it is not dumped.
                debug.out(7, LOG_PREFIX + STRINGS[8]);
            }
            return ciphertext;
        }
        catch (Exception e1) {
            throw new KrbCryptoException(e1.toString(), true);
        }
    }

    /**
     * Encrypts or decrypts message data.
     *
     * @param plaintext the data to be encrypted or decrypted.
     * @param cipherState the cipher state context for this invocation.
     * @param key the key to be used for this invocation.
     * @param direction the cipher mode to be used - Cipher.ENCRYPT_MODE or
     *            Cipher.DECRYPT_MODE
     * @return the ciphertext or plaintext generated.
     */
    public static final byte[] cipherData(byte[] plaintext, byte[] cipherState,
            byte[] key, int direction) throws KrbCryptoException {

        try {
            Cipher cipher = Cipher.getInstance(STRINGS[7]);
            SecretKeySpec keySpec = new SecretKeySpec(key, STRINGS[5]);

            byte[] iv = cipherState;
            if (iv == null) {
                iv = ZERO_IV;
            }
            cipher.init(direction, keySpec, new IvParameterSpec(iv), new SecureRandom());
            byte[] ciphertext = cipher.doFinal(plaintext);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(
                        STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
                );
                String hex = new HexDumpEncoder().encodeBuffer(ciphertext);
                debug.out(7, LOG_PREFIX + STRINGS[8] + hex);
            }
            return ciphertext;
        }
        catch (Exception e1) {
            throw new KrbCryptoException(e1.toString(), true);
        }
    }

    /**
     * Creates a truncated MAC checksum of data.
     *
     * @param data the data on which to compute the checksum.
     * @param key the key to use to compute the checksum.
     * @return the checksum that is computed.
     */
    static final byte[] macChecksum(byte[] data, byte[] key) throws KrbCryptoException {

        byte[] fullCheckSum = null;
        byte[] finalCheckSum = null;

        try {
            Mac mac = Mac.getInstance(STRINGS[15]);
            SecretKeySpec keySpec = new SecretKeySpec(key, STRINGS[14]);
            mac.init(keySpec);
            mac.update(data);
            fullCheckSum = mac.doFinal();
        }
        catch (Exception e1) {
            // Encapsulate all other exceptions
            throw new KrbCryptoException(e1.toString(), true);
        }

        finalCheckSum = new byte[MAC_LENGTH];
        System.arraycopy(fullCheckSum, 0, finalCheckSum, 0, finalCheckSum.length);

        // Do not leave the whole MAC lying around.
        Arrays.fill(fullCheckSum, (byte) 0);

        if (finalCheckSum.length != MAC_LENGTH) {
            throw new KrbCryptoException(
                    STRINGS[16],
                    new Integer[] { new Integer(finalCheckSum.length),
                            new Integer(MAC_LENGTH) });
        }
        return finalCheckSum;
    }

    /**
     * Takes an int and puts the first four bytes in big-endian order into the
     * supplied byte array.
     *
     * @param x the int to convert to byte representation.
     * @param buffer the buffer to write the bytes into.
     */
    static final void writeInt(int x, byte[] buffer) {
        buffer[0] = (byte) (x >>> 24);
        buffer[1] = (byte) (x >>> 16);
        buffer[2] = (byte) (x >>> 8);
        buffer[3] = (byte) x;
    }

    /*
     * Takes an int and converts it byte array in big-endian order.
     */
    private static final byte[] intToBytes(int x) {
        byte buffer[] = new byte[4];
        buffer[0] = (byte) (x >>> 24);
        buffer[1] = (byte) (x >>> 16);
        buffer[2] = (byte) (x >>> 8);
        buffer[3] = (byte) x;
        return buffer;
    }

    /*
     * Converts a password and salt to a key.
     */
    public static final byte[] stringToKey(String password, String salt,
            int iterationCount) throws KrbCryptoException {

        if (password == null) {
            I18NException.throwIllegalArgumentException(STRINGS[27]);
        }

        int iterCount = DEFAULT_ITERATIONS;
        if (iterationCount < ITERATION_THRESHOLD) {
            iterCount = iterationCount;
        }
        int size = 128;

        if (PlatformCharsetCheck.useAlternateCharset()) {
            charset = Charset.forName(STRINGS[1]);
        }
        else {
            charset = Charset.forName(STRINGS[26]);
        }

        charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(
                CodingErrorAction.REPLACE);

        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(charset);
        }

        byte[] passBytes = password.getBytes(charset);

        Mac hmac = null;

        try {
            hmac = Mac.getInstance(STRINGS[15]);
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] secretBytes = pbkdf2(hmac, passBytes, saltBytes, iterCount, size);

        return deriveKey(secretBytes, EMPTY_BYTES);
    }

    public static final byte[] stringToKeyDefault(String password)
            throws KrbCryptoException {
        return stringToKey(password, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] stringToKeyWithSalt(String password, String salt)
            throws KrbCryptoException {
        return stringToKey(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Derives a key for this encryption type.
     *
     * @param baseKey
     *            the original key
     * @param string
     *            a string to use in the key derivation function
     */
    public static final byte[] deriveKeyFromString(byte[] baseKey, String string)
            throws KrbCryptoException {
        if (string == null) {
            I18NException.throwIllegalArgumentException(STRINGS[3]);
        }

        byte[] bytes = null;

        try {
            if (PlatformCharsetCheck.useAlternateCharset()) {
                bytes = string.getBytes(STRINGS[1]);
            }
            else {
                bytes = string.getBytes(STRINGS[2]);
            }
        }
        catch (Exception e) {
            bytes = string.getBytes();
        }

        return deriveKey(baseKey, bytes);
    }

    /**
     * Derives a key for this encryption type.
     *
     * @param baseKey
     *            the original key
     * @param usage
     *            a 32-bit usage identifier
     */
    public static final byte[] deriveKeyFromUsage(byte[] baseKey, int usage)
            throws KrbCryptoException {
        return deriveKey(baseKey, intToBytes(usage));
    }

    /**
     * Derives a key from a base key and a constant.
     *
     * @param baseKey
     *            the original key
     * @param constant
     *            the constant, folded to the key length if needed
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
            throws KrbCryptoException {

        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(STRINGS[13]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(STRINGS[3]);
        }
        if (baseKey.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(STRINGS[12],
                    new Integer[] { new Integer(KEY_LENGTH), new Integer(baseKey.length) });
        }

        if (Krb5Debug.on(7)) {
            Krb5Debug debug1 = new Krb5Debug(
                    STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
            );
            // The base key is secret, so it is not dumped.
            debug1.out(7,
                    LOG_PREFIX + STRINGS[11]
            );
            String hex2 = new HexDumpEncoder().encodeBuffer(constant);
            debug1.out(7,
                    LOG_PREFIX
                            + STRINGS[10] + hex2
            );
        }

        byte finalBlock[] = new byte[BLOCK_LENGTH];
        byte[] result = null;
        byte derivedBlock[] = null;

        byte[] integer_block = null;
        if (constant.length == KEY_LENGTH) {
            integer_block = new byte[KEY_LENGTH];
            System.arraycopy(constant, 0, integer_block, 0, KEY_LENGTH);
        }
        else {
            NFold nFold = new NFold(constant);
            integer_block = nFold.fold(KEY_LENGTH);
        }

        for (int index = 0; index < KEY_LENGTH; index += BLOCK_LENGTH) {

            // The KEY_LENGTH-bit cipher state starts as a zero vector.
            derivedBlock = cipherBlock(integer_block, null, baseKey, Cipher.ENCRYPT_MODE);

            if ((KEY_LENGTH - index) <= BLOCK_LENGTH) {
                System.arraycopy(derivedBlock, 0, finalBlock, index, KEY_LENGTH - index);
                break;
            }
            System.arraycopy(derivedBlock, 0, finalBlock, index, BLOCK_LENGTH);
            System.arraycopy(derivedBlock, 0, integer_block, 0, BLOCK_LENGTH);
        }

        Arrays.fill(integer_block, (byte) 0);
        Arrays.fill(derivedBlock, (byte) 0);

        result = new byte[KEY_LENGTH];
        System.arraycopy(finalBlock, 0, result, 0, KEY_LENGTH);

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(
                    STRINGS[6] + Thread.currentThread().getName() + STRINGS[4]
            );
            // The derived key is secret, so it is not dumped.
            debug.out(7,
                    LOG_PREFIX + STRINGS[9]
            );
        }

        return result;
    }

    private static byte[] pbkdf2(Mac hmac, byte[] passBytes, byte[] saltBytes,
            int iterCount, int size) {
        int keySizeBytes = size / Byte.SIZE;
        byte[] output = new byte[keySizeBytes];

        try {
            int macHLen = hmac.getMacLength();
            int l = (keySizeBytes + macHLen - 1) / macHLen; // Ceiling
            int r = keySizeBytes - (l - 1) * macHLen;
            byte[] x = new byte[macHLen];
            byte[] y = new byte[macHLen];

            hmac.init(new SecretKeySpec(passBytes, hmac.getAlgorithm()));

            byte[] saltBlock = new byte[4];
            for (int i = 1; i <= l; i++) {
                // A missing salt is treated as an empty one.
                if (saltBytes != null) {
                    hmac.update(saltBytes);
                }

                saltBlock[3] = (byte) i;
                saltBlock[2] = (byte) ((i >> 8) & 0xff); // keeps only the last 8 bits
                saltBlock[1] = (byte) ((i >> 16) & 0xff);
                saltBlock[0] = (byte) ((i >> 24) & 0xff);
                hmac.update(saltBlock);

                hmac.doFinal(x, 0);
                System.arraycopy(x, 0, y, 0, x.length);

                for (int j = 2; j <= iterCount; j++) {
                    hmac.update(x);
                    hmac.doFinal(x, 0);
                    for (int k = 0; k < x.length; k++) {
                        y[k] ^= x[k];
                    }
                }
                if (i == l) {
                    System.arraycopy(y, 0, output, ((i - 1) * macHLen), r);
                }
                else {
                    System.arraycopy(y, 0, output, ((i - 1) * macHLen), macHLen);
                }
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(STRINGS[17]);
        }

        return output;
    }

    /*
     * Undoes the extra masking applied to string constants shorter than two
     * characters.
     */
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /*
     * Reverses the character masking of the string constants.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
