/*
 * Exercises GSSManagerImpl's mechanism registry, provider ordering, Kerberos name creation, import
 * of exported-name tokens, and the lack of context support for Kerberos. useConf writes a
 * krb5.conf into a given directory and points java.security.krb5.conf at it; it is package-visible
 * so GSSCredentialImplTest reuses it, and restore puts back the value seen when this instance was
 * built. major runs a call that must throw GSSException and returns its major status, so tests
 * compare directly against codes such as BAD_MECH and BAD_NAME.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GSSManagerImplTest {

    /**
     * Empty subclass that gives the provider test a class distinct from the default factory, so
     * assertInstanceOf shows the provider's entry was used.
     */
    static class TestFactory extends Krb5MechFactory {
    }

    private final String conf = System.getProperty("java.security.krb5.conf");
    private final Oid krb5 = Krb5MechFactory.getKrb5MechOid();

    @AfterEach
    void restore() {
        if (conf == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", conf);
        }
    }

    static void useConf(Path dir, String text) throws Exception {
        // Always writes a file named krb5.conf in the given directory; createsKerberosNames passes
        // a new subdirectory for its second config so the two files have different paths.
        Path file = Files.writeString(dir.resolve("krb5.conf"), text);
        System.setProperty("java.security.krb5.conf", file.toString());
    }

    /**
     * The local Executable interface lets the lambdas throw checked exceptions; the assertion
     * fails unless a GSSException is thrown.
     */
    private static int major(Executable call) {
        return assertThrows(GSSException.class, call::run).getMajor();
    }

    interface Executable {
        void run() throws Exception;
    }

    @Test
    void listsKerberosMechanismAndItsNameTypes() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        assertTrue(Arrays.asList(manager.getMechs()).contains(krb5));
        // Compared as ordered lists, so the order getNamesForMech returns is part of what is
        // tested.
        assertEquals(Arrays.asList(GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
                GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME,
                GSSName.NT_ANONYMOUS), Arrays.asList(manager.getNamesForMech(krb5)));
        assertArrayEquals(new Oid[] { krb5 }, manager.getMechsForName(GSSName.NT_USER_NAME));
        // An OID the manager does not know gives BAD_MECH rather than an empty array.
        assertEquals(GSSException.BAD_MECH, major(() -> manager.getNamesForMech(new Oid("1.2.3.4"))));
    }

    @Test
    void providerAddedInFrontGivesItsFactory() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        // Anonymous subclass because Provider's constructors are protected.
        Provider p = new Provider("Test", "1.0", "test") {
        };
        // Maps the Kerberos OID string to the factory class name; the next assertion shows this
        // entry wins over the built-in factory once added at the front.
        p.put(krb5.toString(), TestFactory.class.getName());
        manager.addProviderAtFront(p, krb5);
        assertInstanceOf(TestFactory.class, manager.getMechFactory(krb5));
        Oid other = new Oid("1.2.3.4");
        assertThrows(GSSException.class, () -> manager.addProviderAtEnd(p, other));
        assertNull(manager.getMechFactory(other));
    }

    @Test
    void createsKerberosNames(@TempDir Path dir) throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        useConf(dir, "[libdefaults]\n  default_realm = TEST.ORG\n");
        assertEquals("alice@EXAMPLE.COM",
                manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5).toString());
        GSSName service = manager.createName("HTTP@host.example.com", GSSName.NT_HOSTBASED_SERVICE, krb5);
        // The hostbased name has no realm, so it takes default_realm TEST.ORG from the config and
        // its service@host form becomes service/host@REALM.
        assertEquals("HTTP/host.example.com@TEST.ORG", service.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, service.getStringNameType());
        // Created for an explicit mechanism, the name is already a mechanism name.
        assertTrue(service.isMN());

        // A second config without default_realm; the same name now resolves with realm
        // EXAMPLE.COM, so the TEST.ORG config is no longer in effect.
        useConf(Files.createDirectory(dir.resolve("none")), "[libdefaults]\n");
        assertEquals("HTTP/host.example.com@EXAMPLE.COM", manager.createName("HTTP@host.example.com",
                GSSName.NT_HOSTBASED_SERVICE, krb5).toString());
    }

    @Test
    void importsExportedName() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        byte[] der = krb5.getDER();
        byte[] name = "bob@EXAMPLE.COM".getBytes("US-ASCII");
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // Exported-name header: token id 04 01, a two-byte mechanism OID length whose high byte is
        // 0, then the OID's DER encoding.
        token.write(new byte[] { 4, 1, 0, (byte) der.length });
        token.write(der);
        // the name as Krb5NameElement.export() gives it: 4-byte length, name
        token.write(new byte[] { 0, 0, 0, (byte) (name.length + 4), 0, 0, 0, (byte) name.length });
        token.write(name);
        byte[] bytes = token.toByteArray();
        assertEquals("bob@EXAMPLE.COM", manager.createName(bytes, GSSName.NT_EXPORT_NAME, krb5).toString());
        // without a mechanism: the token's own
        GSSName imported = manager.createName(bytes, GSSName.NT_EXPORT_NAME);
        assertEquals("bob@EXAMPLE.COM", imported.toString());
        assertTrue(imported.isMN());

        byte[] negative = bytes.clone();
        // Index 4 + der.length is the first byte of the outer 4-byte name length; setting its top
        // bit makes that length negative as a signed int, which must give BAD_NAME.
        negative[4 + der.length] = (byte) 0x80;
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(negative, GSSName.NT_EXPORT_NAME, krb5)));

        // Changes the token id from 04 01 to 04 02; this mutates bytes after the earlier asserts,
        // which is why the negative case worked on a clone.
        bytes[1] = 2;
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(bytes, GSSName.NT_EXPORT_NAME, krb5)));
        // The cast selects the String overload of createName; a null string name is also reported
        // as BAD_NAME.
        assertEquals(GSSException.BAD_NAME,
                major(() -> manager.createName((String) null, GSSName.NT_USER_NAME, krb5)));
    }

    @Test
    void kerberosHasNoContext() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        GSSName peer = manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5);
        // Context creation for Kerberos fails with UNAVAILABLE even for a valid peer name.
        assertEquals(GSSException.UNAVAILABLE, major(() -> manager.createContext(peer, krb5, null, 0)));
    }
}
