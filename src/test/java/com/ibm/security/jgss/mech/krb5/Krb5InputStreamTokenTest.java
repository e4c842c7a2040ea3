package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Krb5InputStreamTokenTest {

    @Test
    void unwrapReadsTheWholeStream() throws Exception {
        // data that arrives in two parts: available() tells only of the first
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }),
                new ByteArrayInputStream(new byte[] { 3, 4 }));
        Krb5InputStreamToken token = new Krb5InputStreamToken(2, new byte[0], in, new MessageProp(true), 0, false, null);
        // unwrapping itself needs the hidden etype ciphers
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class, token::unwrapInput).getMajor());
        assertEquals(-1, in.read());
    }
}
