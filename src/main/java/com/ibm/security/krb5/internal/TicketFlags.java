/*
 * Stores ticket flags as one int whose top bit is flag 0.
 */
package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket, bit 0 being the most significant.
 */
public class TicketFlags {

    private final int flags;

    public TicketFlags(int flags) {
        this.flags = flags;
    }

    public TicketFlags(boolean[] bits) {
        int value = 0;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                // For example, {true, false, true} sets flags 0 and 2, giving 0xA0000000.
                value |= 0x80000000 >>> i;
            }
        }
        flags = value;
    }

    public boolean get(int bit) {
        return (flags & (0x80000000 >>> bit)) != 0;
    }
}
