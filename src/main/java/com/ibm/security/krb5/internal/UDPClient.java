package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a Kerberos message to a KDC over UDP and reads its reply. The socket
 * is connected to the KDC, so a port that no one listens on fails at once
 * (PortUnreachableException) where the host reports it.
 */
public class UDPClient {

    // The largest payload of a UDP datagram
    private static final int MAX_DATAGRAM = 65507;

    private final DatagramSocket socket;

    public UDPClient(String host, int port, int timeout) throws IOException {
        socket = new DatagramSocket();
        socket.connect(InetAddress.getByName(host), port);
        socket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    public byte[] receive() throws IOException {
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return Arrays.copyOf(buffer, packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
