package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.Ticket;

/**
 * Credentials as kept in a cache: the KDC reply they came in and the ticket
 * that was used to ask for them, if any.
 */
public class CachedCredentials {

    private final KDCRep rep;
    private final Ticket ticket;

    public CachedCredentials(ASRep rep) {
        this.rep = rep;
        this.ticket = null;
    }

    public CachedCredentials(TGSRep rep, Ticket ticket) {
        this.rep = rep;
        this.ticket = ticket;
    }
}
