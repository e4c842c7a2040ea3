package com.ibm.security.krb5.internal;

import java.util.Date;

/**
 * A Kerberos time, in milliseconds, compared within the allowed clock skew.
 */
public class KerberosTime {

    // Allowed clock skew in milliseconds (five minutes, as RFC 4120 suggests)
    private static final long CLOCK_SKEW = 300 * 1000L;

    private long millis;

    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0);
    }

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    /**
     * Sets the part below the second from a count of microseconds.
     */
    public void setMicroSeconds(int usec) {
        millis = millis - millis % 1000 + usec / 1000;
    }

    public boolean inClockSkew() {
        return Math.abs(System.currentTimeMillis() - millis) <= CLOCK_SKEW;
    }

    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        return millis - time.millis > CLOCK_SKEW;
    }

    public Date toDate() {
        return new Date(millis);
    }
}
