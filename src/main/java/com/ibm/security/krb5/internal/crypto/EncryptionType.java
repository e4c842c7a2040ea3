/*
 * Base class for Kerberos encryption types. The static factory picks an implementation by etype
 * number, and each subclass supplies its sizes, identifiers, and its encrypt, decrypt and checksum
 * operations. The encrypt methods return the ciphertext. The decrypt methods return nothing and
 * report failure through KrbApErrException or KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961). The implementation of an etype
 * number is found with {@link #getInstance(int)}.
 */
public abstract class EncryptionType {

    /**
     * Returns a new instance of the class that implements the etype.
     *
     * @exception KrbException KDC_ERR_ETYPE_NOSUPP (14) for an etype that
     *                no class implements
     */
    public static EncryptionType getInstance(int eType) throws KrbException {
        // Each call builds a new object. Etypes 16, 17 and 18 are the only ones accepted, so
        // supporting another etype means adding a case here.
        switch (eType) {
        case 16:
            return new Des3EType();
        case 17:
            return new AesCtsHmacSha1Etype();
        case 18:
            return new Aes256CtsHmacSha1();
        default:
            // Any other number, including 0 or a negative value, fails with code 14, which Krb5
            // maps to KDC_ERR_ETYPE_NOSUPP.
            throw new KrbException(14);
        }
    }

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;
}
