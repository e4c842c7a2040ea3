/*
 * Checks EncryptionType's lookup by etype number, the key and block sizes it reports, the argument
 * checks of encrypt and decrypt, and the NFold routine against known input and output pairs.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.KrbException;

import java.util.HexFormat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class EncryptionTypeTest {

    /**
     * Each row is etype, key size in bytes and block size in bytes: etype 16 has a 24-byte key and
     * 8-byte block, 17 and 18 have 16-byte blocks with 16- and 32-byte keys.
     */
    @ParameterizedTest
    @CsvSource({ "16, 24, 8", "17, 16, 16", "18, 32, 16" })
    void etypeChecksItsArguments(int etype, int keySize, int blockSize) throws Exception {
        EncryptionType et = EncryptionType.getInstance(etype);
        assertEquals(etype, et.eType());
        assertEquals(keySize, et.keySize());
        assertEquals(blockSize, et.blockSize());

        byte[] data = new byte[64];
        byte[] key = new byte[keySize];
        // Null data or key, a key one byte short of keySize, or an extra array one byte longer
        // than the block size are each rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> et.decrypt(null, key, 2));
        assertThrows(IllegalArgumentException.class, () -> et.encrypt(data, null, 2));
        assertThrows(IllegalArgumentException.class, () -> et.decrypt(data, new byte[keySize - 1], 2));
        assertThrows(IllegalArgumentException.class,
                () -> et.encrypt(data, key, new byte[blockSize + 1], 2));
        // The two-argument encrypt and the decrypt taking a block-sized array throw
        // UnsupportedOperationException for all three etypes.
        assertThrows(UnsupportedOperationException.class, () -> et.encrypt(data, key));
        assertThrows(UnsupportedOperationException.class, () -> et.decrypt(data, key, new byte[blockSize]));
    }

    @Test
    void unknownEtypeIsNotSupported() {
        // Etype 23 is not one getInstance supports, and the failure carries return code 14.
        KrbException e = assertThrows(KrbException.class, () -> EncryptionType.getInstance(23));
        assertEquals(14, e.returnCode());
    }

    // RFC 3961, appendix A.1
    @ParameterizedTest
    @CsvSource({
        "012345, 8, be072631276b1955",
        "password, 7, 78a07b6caf85fa",
        "'Rough Consensus, and Running Code', 8, bb6ed30870b7f0e0",
        "password, 21, 59e4a8ca7c0385c3c37b3f6d2000247cb6e6bd5b3e",
        "kerberos, 16, 6b65726265726f737b9b5b2b93132b93",
        "kerberos, 32, 6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4" })
    void nFoldFollowsRfc3961(String input, int bytes, String expected) {
        // fold(bytes) n-folds the string to the given number of bytes, for example password to 7
        // bytes, and the result must match the expected hex exactly.
        assertArrayEquals(HexFormat.of().parseHex(expected), new NFold(input).fold(bytes));
    }
}
