package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform uses its alternate (EBCDIC-type) encoding.
 */
public final class PlatformCharsetCheck {

    private PlatformCharsetCheck() {
    }

    /**
     * Returns true when the default charset encodes 'A' as EBCDIC does (0xC1).
     */
    public static boolean useAlternateCharset() {
        return "A".getBytes(Charset.defaultCharset())[0] == (byte) 0xC1;
    }
}
