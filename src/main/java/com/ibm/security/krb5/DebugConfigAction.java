package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** Reads the Kerberos debug options: the com.ibm.security.krb5.debug property. */
final class DebugConfigAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
