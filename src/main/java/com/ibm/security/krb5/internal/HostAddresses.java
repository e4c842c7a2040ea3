/*
 * Wraps a kerb-core list of host addresses. The list is either taken as given or built from Java
 * addresses, with one entry per InetAddress in array order.
 */
package com.ibm.security.krb5.internal;

import java.net.InetAddress;

import org.apache.kerby.kerberos.kerb.type.base.HostAddress;

/**
 * The client addresses of a ticket.
 */
public class HostAddresses {

    private final org.apache.kerby.kerberos.kerb.type.base.HostAddresses addresses;

    public HostAddresses(org.apache.kerby.kerberos.kerb.type.base.HostAddresses addresses) {
        this.addresses = addresses;
    }

    /**
     * An empty array gives an empty list.
     */
    public HostAddresses(InetAddress[] addresses) {
        this.addresses = new org.apache.kerby.kerberos.kerb.type.base.HostAddresses();
        for (InetAddress address : addresses) {
            this.addresses.add(new HostAddress(address));
        }
    }
}
