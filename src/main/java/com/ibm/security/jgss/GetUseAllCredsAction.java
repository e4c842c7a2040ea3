package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads whether all credentials of a Subject are used: the com.ibm.security.jgss.useAllCreds property. */
final class GetUseAllCredsAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("com.ibm.security.jgss.useAllCreds");
    }
}
