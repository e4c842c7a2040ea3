package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the GSS-API debug options: the com.ibm.security.jgss.debug property. */
final class GetDebugPropertyAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
