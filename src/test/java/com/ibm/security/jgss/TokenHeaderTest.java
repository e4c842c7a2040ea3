/*
 * Checks that TokenHeader parses the initial GSS token framing from a stream, giving the mechanism
 * OID and the length of the inner token, and rejects a wrong leading tag as DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TokenHeaderTest {

    @Test
    void readsMechanismAndTokenLength() throws Exception {
        // 0x60, length 13, the Kerberos v5 mechanism OID, a two-byte token
        byte[] token = HexFormat.of().parseHex("600d06092a864886f7120102020100");
        TokenHeader header = new TokenHeader(new ByteArrayInputStream(token));
        assertEquals(new Oid("1.2.840.113554.1.2.2"), header.getMechanism());
        assertEquals(2, header.getMechTokenLen());
    }

    @Test
    void badTagIsDefective() {
        // Same bytes as the valid token except the first, 0x61 instead of 0x60.
        byte[] token = HexFormat.of().parseHex("610d06092a864886f7120102020100");
        GSSException e = assertThrows(GSSException.class,
                () -> new TokenHeader(new ByteArrayInputStream(token)));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }
}
