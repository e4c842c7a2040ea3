/*
 * Tests that GSSManagerImpl builds Kerberos credentials from a JAAS Subject's private credentials
 * or, once subject-only lookup is switched off, from the default keytab named in a krb5.conf
 * written to a per-test temporary directory. setUp gives each test a fresh manager and config, and
 * restore puts back the two system properties captured when the test instance was built, so
 * settings do not leak between tests. Acceptor credentials go through acceptor, which runs
 * createCredential under Subject.doAs by way of as; the initiator test calls as directly with its
 * own action.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GSSCredentialImplTest {

    private static final String SERVICE = "HTTP/host.example.com@EXAMPLE.COM";

    /**
     * Values in force before the test, read when JUnit creates the instance (one per test method
     * by default), so restore can put them back; null means the property was unset.
     */
    private final String conf = System.getProperty("java.security.krb5.conf");
    private final String subjectOnly = System.getProperty("javax.security.auth.useSubjectCredsOnly");
    private final Oid krb5 = Krb5MechFactory.getKrb5MechOid();
    private GSSManagerImpl manager;

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        manager = new GSSManagerImpl();
        // The keytab path points into the same temporary directory, and only
        // acceptorFromDefaultKeytab writes a file there.
        GSSManagerImplTest.useConf(dir, "[libdefaults]\n  default_realm = EXAMPLE.COM\n"
                + "  default_keytab_name = FILE:" + dir.resolve("krb5.keytab") + "\n");
    }

    @AfterEach
    void restore() {
        set("java.security.krb5.conf", conf);
        set("javax.security.auth.useSubjectCredsOnly", subjectOnly);
    }

    /**
     * Clears the property when the saved value is null, because System.setProperty rejects a null
     * value.
     */
    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Builds an accept-only Kerberos credential for the hostbased service name while running as
     * the given Subject, so the lookup sees that Subject's private credentials.
     */
    private GSSCredential acceptor(Subject subject) throws Exception {
        GSSName name = manager.createName("HTTP@host.example.com", GSSName.NT_HOSTBASED_SERVICE, krb5);
        return as(subject, () -> manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME, krb5,
                GSSCredential.ACCEPT_ONLY));
    }

    /**
     * Unwraps PrivilegedActionException and rethrows its cause, so callers see the GSSException
     * itself; acceptorFromDefaultKeytab relies on this to read the major code.
     */
    private static GSSCredential as(Subject subject, PrivilegedExceptionAction<GSSCredential> action)
            throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    @Test
    void acceptorFromSubjectKey() throws Exception {
        Subject subject = new Subject();
        // A 16-byte key of etype 17, version 1, for SERVICE; the test asserts only on name, usage
        // and mechanisms, never on the key bytes.
        subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal(SERVICE), new byte[16], 17, 1));
        GSSCredential cred = acceptor(subject);
        assertEquals(SERVICE, cred.getName().toString());
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage());
        assertArrayEquals(new Oid[] { krb5 }, cred.getMechs());
    }

    @Test
    void acceptorFromDefaultKeytab() throws Exception {
        Keytab keytab = new Keytab();
        keytab.addEntry(new KeytabEntry(new PrincipalName(SERVICE), new KerberosTime(), 1,
                new EncryptionKey(17, new byte[16])));
        keytab.store(dir.resolve("krb5.keytab").toFile());
        // Even with the keytab on disk, an empty Subject gives NO_CRED while useSubjectCredsOnly
        // still has its earlier value.
        assertEquals(GSSException.NO_CRED,
                assertThrows(GSSException.class, () -> acceptor(new Subject())).getMajor());
        // Setting the property to false lets the same lookup use the default keytab from krb5.conf
        // and yield SERVICE; restore undoes this after the test.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        assertEquals(SERVICE, acceptor(new Subject()).getName().toString());
    }

    @Test
    void initiatorFromSubjectTicket() throws Exception {
        long now = System.currentTimeMillis();
        Subject subject = new Subject();
        // A TGT for alice with auth and start time both now and end time one hour later (3,600,000
        // ms); flags, renew-till and client addresses are null.
        subject.getPrivateCredentials().add(new KerberosTicket(new byte[1],
                new KerberosPrincipal("alice@EXAMPLE.COM"), new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM"),
                new byte[16], 17, null, new Date(now), new Date(now), new Date(now + 3600_000), null, null));
        GSSCredential cred = as(subject, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        assertEquals("alice@EXAMPLE.COM", cred.getName().toString());
        // Remaining lifetime is in seconds: the ticket ends 3600 s after now and a little time
        // passes before the check, hence the window above 3590 and up to 3600.
        assertTrue(cred.getRemainingLifetime() > 3590 && cred.getRemainingLifetime() <= 3600);
    }
}
