/*
 * Tests the GSS and Kerberos debug tracers: which categories are on after set and unset, and what
 * their out methods print. Output is captured by swapping System.out inside captureOut.
 * Krb5Debug.on is static, so its state is shared across instances and tests, and the Kerberos test
 * resets it in a finally block.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

class DebugTest {

    private static String captureOut(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            action.run();
        } finally {
            // Restoring in finally keeps System.out intact for later tests even if the action
            // throws.
            System.setOut(saved);
        }
        return buf.toString();
    }

    @Test
    void categoriesAreSetUnsetAndTraced() {
        Debug debug = new Debug(new BitSet());
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_WRAP);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));

        String out = captureOut(() -> {
            // The byte trace prints an offset followed by hex bytes, so the bytes 1, 2 and 'A'
            // appear as 0000: 01 02 41.
            debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1, 2, 'A' });
            debug.out(Debug.OPTS_CAT_MIC, "not traced");
        });
        assertTrue(out.contains("0000: 01 02 41"), out);
        assertFalse(out.contains("not traced"), out);
        assertTrue(debug.toString().startsWith(Debug.class.getName()));

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_QOP);
        // Setting OPTS_OFF turns tracing off even though OPTS_CAT_QOP was set just before it.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void defaultCategoryIsApplication() {
        // no debug property is set in the tests
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
    }

    @Test
    void krb5DebugTracesWithItsPrefix() {
        Krb5Debug debug = new Krb5Debug("prefix:");
        // Checks that KDC is off before the test sets it, since the flag is static and shared.
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        debug.set(Krb5Debug.KDC);
        try {
            assertTrue(Krb5Debug.on(Krb5Debug.KDC));
            String out = captureOut(() -> {
                debug.out(Krb5Debug.KDC, "sent");
                debug.out(Krb5Debug.KDC, new byte[] { 0x7f });
                debug.out(Krb5Debug.AS, "not traced");
            });
            assertFalse(out.contains("not traced"), out);
            assertTrue(out.contains("prefix:sent"), out);
            assertTrue(out.contains("prefix:0000: 7F"), out);
            // An unknown category number given to set must not read as on afterwards.
            debug.set(99);
            assertFalse(Krb5Debug.on(99));
        } finally {
            // Unsetting in finally keeps the static KDC flag from leaking into other tests when an
            // assertion fails.
            debug.unset(Krb5Debug.KDC);
        }
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
    }
}
