package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Finds a ticket for a server principal among the private credentials of
 * the consumer's Subject.
 */
class ServiceTicketAction implements PrivilegedExceptionAction<KerberosTicket> {

    private final KerberosTokenConsumer consumer;
    private final String server;

    ServiceTicketAction(KerberosTokenConsumer consumer, String server) {
        this.consumer = consumer;
        this.server = server;
    }

    /**
     * @return the ticket, or null when the Subject holds none for the server
     */
    public KerberosTicket run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        return subject.getPrivateCredentials(KerberosTicket.class).stream()
                .filter(ticket -> ticket.getServer().getName().equals(server))
                .findFirst().orElse(null);
    }
}
