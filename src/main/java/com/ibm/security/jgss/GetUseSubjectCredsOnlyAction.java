package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads whether only the Subject's credentials are used: the javax.security.auth.useSubjectCredsOnly property. */
final class GetUseSubjectCredsOnlyAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
