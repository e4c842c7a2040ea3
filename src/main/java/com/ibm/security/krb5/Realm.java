package com.ibm.security.krb5;

/**
 * A Kerberos realm name.
 */
public class Realm {

    /**
     * Whether a realm deduced from the configuration may be used without a
     * ServicePermission for it, when a security manager is installed.
     */
    public static final boolean AUTODEDUCEREALM = false;

    private final String name;

    public Realm(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
