package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AS exchange against an in-process KDC on loopback that answers UDP on
 * one port and TCP on another, so a KDC given by its TCP port has no UDP
 * listener.
 */
class KrbAsReqTest {

    private static final String REALM = "EXAMPLE.COM";
    /**
     * A 16-byte key of etype 17 passed to getReply; no assertion depends on its bytes.
     */
    private static final EncryptionKey KEY = new EncryptionKey(new byte[16], 17, null);

    @TempDir
    static Path dir;
    private static SimpleKdcServer kdc;
    private static int tcpPort;
    private static int udpPort;
    private static String savedConf;

    @BeforeAll
    static void startKdc() throws Exception {
        savedConf = System.getProperty("java.security.krb5.conf");
        // freePort binds port 0, reads the port chosen and closes the socket, so each port is free
        // at that moment but not reserved.
        tcpPort = freePort();
        udpPort = freePort();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcTcpPort(tcpPort);
        kdc.setKdcUdpPort(udpPort);
        // Turns on the UDP listener alongside TCP, giving the two distinct ports the tests rely
        // on.
        kdc.setAllowUdp(true);
        kdc.init();
        // alice is the only principal in the KDC database, so any other client name is unknown.
        kdc.createPrincipal("alice@" + REALM, "secret");
        kdc.start();
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    @AfterEach
    void restoreConf() {
        if (savedConf == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", savedConf);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // A krb5.conf of its own for each test (Config reads a file once per name)
    private static void conf(String... kdcs) throws IOException {
        StringBuilder sb = new StringBuilder("[realms]\n" + REALM + " = {\n");
        for (String k : kdcs) {
            sb.append("  kdc = ").append(k).append('\n');
        }
        // createTempFile picks a new name on every call, so each test's config is read fresh.
        File file = Files.createTempFile(dir, "krb5", ".conf").toFile();
        Files.writeString(file.toPath(), sb.append("}\n").toString());
        System.setProperty("java.security.krb5.conf", file.getPath());
    }

    private static KrbException asExchange(String client) throws Exception {
        // Sends the request for client@REALM and requires getReply to fail, returning the
        // exception so callers can check the KDC's error code.
        KrbAsReq req = new KrbAsReq(new PrincipalName(client + "@" + REALM));
        req.send();
        return assertThrows(KrbException.class, () -> req.getReply(KEY));
    }

    @Test
    void unknownClientGetsKdcError() throws Exception {
        conf("127.0.0.1:" + udpPort);
        KrbException e = asExchange("nobody");
        // Code 6 with its standard message, since nobody is not in the database.
        assertEquals(6, e.returnCode());
        assertEquals("Client not found in Kerberos database", e.returnCodeMessage());
    }

    @Test
    void nextKdcAnswersWhenFirstDoesNot() throws Exception {
        // The first listed KDC is a closed port, so the reply only arrives by moving on to the UDP
        // KDC; code 25 shows alice was found and pre-authentication was asked for.
        conf("127.0.0.1:" + freePort(), "127.0.0.1:" + udpPort);
        assertEquals(25, asExchange("alice").returnCode());
    }

    @Test
    void tcpAnswersWithoutUdpListener() throws Exception {
        conf("127.0.0.1:" + tcpPort);
        // Only the TCP port is listed, so the code-25 reply shows the client reached the KDC over
        // TCP.
        assertEquals(25, asExchange("alice").returnCode());
    }

    @Test
    void noKdcAnswering() throws Exception {
        conf("127.0.0.1:" + freePort());
        KrbAsReq req = new KrbAsReq(new PrincipalName("alice@" + REALM));
        // With the only KDC on a closed port, send itself fails with IOException before any reply
        // exists.
        assertThrows(IOException.class, req::send);
    }

    @Test
    void realmWithoutKdc() throws Exception {
        conf("127.0.0.1:" + udpPort);
        KrbAsReq req = new KrbAsReq(new PrincipalName("alice@OTHER.ORG"));
        // The config lists a KDC only for EXAMPLE.COM, so a request for OTHER.ORG fails in send
        // with return code 60.
        assertEquals(60, assertThrows(KrbException.class, req::send).returnCode());
    }

    @Test
    void nullKey() throws Exception {
        KrbAsReq req = new KrbAsReq(new PrincipalName("alice@" + REALM));
        // A null key gives return code 400 even though the request was never sent and this test
        // writes no config.
        assertEquals(400, assertThrows(KrbException.class, () -> req.getReply(null)).returnCode());
    }
}
