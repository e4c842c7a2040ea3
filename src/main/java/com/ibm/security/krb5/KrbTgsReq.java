package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;

/**
 * A TGS request as its reply is checked against it: the message, the client
 * and server names, and the ticket it was sent with.
 */
public class KrbTgsReq {

    private final TGSReq tgsReq;
    private final PrincipalName princName;
    private final PrincipalName servName;
    private final Ticket ticket;

    public KrbTgsReq(TGSReq tgsReq, PrincipalName princName, PrincipalName servName, Ticket ticket) {
        this.tgsReq = tgsReq;
        this.princName = princName;
        this.servName = servName;
        this.ticket = ticket;
    }

    TGSReq getTgsReq() {
        return tgsReq;
    }

    PrincipalName getPrincName() {
        return princName;
    }

    PrincipalName getServName() {
        return servName;
    }

    Ticket getTicket() {
        return ticket;
    }
}
