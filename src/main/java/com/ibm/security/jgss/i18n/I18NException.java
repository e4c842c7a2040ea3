/*
 * Static helpers that look up a message in the exception bundle and throw it inside a
 * GSSException, IOException, IllegalArgumentException or UnsupportedOperationException.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception bundle.
 */
public final class I18NException {

    /**
     * No instances; every member is static.
     */
    private I18NException() {
    }

    private static String message(String key, Object[] args) {
        PropertyResource rb = PropertyResource.getExceptionInstance();
        // Null args returns the bundle text as it stands; otherwise the text is filled through
        // MessageFormat, and a key the bundle lacks serves as its own text.
        return args == null ? rb.getString(key) : rb.getFormattedString(key, args);
    }

    /**
     * Always throws; the declared GSSException is the only way this method ends.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIOException(String key) throws java.io.IOException {
        throw new java.io.IOException(message(key, null));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }
}
