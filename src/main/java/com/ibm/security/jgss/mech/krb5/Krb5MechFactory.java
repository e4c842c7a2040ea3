package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory of the Kerberos V5 mechanism (OID 1.2.840.113554.1.2.2): its
 * names and credentials. It has no contexts: every step of a Kerberos
 * context needs the etype ciphers, which are not available.
 */
public class Krb5MechFactory implements MechanismFactory {

    private static final Oid krb5MechOid;
    private static final Provider krb5Provider;

    static {
        try {
            krb5MechOid = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
        krb5Provider = new Provider("Krb5GSS", "1.0", "Kerberos V5 GSS-API mechanism") {
            private static final long serialVersionUID = 1L;
        };
        krb5Provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + krb5MechOid,
                Krb5MechFactory.class.getName());
    }

    /** Returns the provider that names this factory for the Kerberos mechanism. */
    public static Provider getKrb5Provider() {
        return krb5Provider;
    }

    public static Oid getKrb5MechOid() {
        return krb5MechOid;
    }

    /** Returns the supported name types that exist (the hidden ones are null). */
    public Oid[] getNameTypes() {
        List<Oid> types = new ArrayList<>();
        for (Oid type : Krb5NameElement.getSupportedNameTypes()) {
            if (type != null) {
                types.add(type);
            }
        }
        return types.toArray(new Oid[0]);
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    /** The lifetimes asked for are not read: a credential lives as long as its ticket. */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException {
        return new Krb5CredElement((Krb5NameElement) name, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
            throws GSSException {
        throw noContext();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
        throw noContext();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context)
            throws GSSException {
        throw noContext();
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        throw noContext();
    }

    private static GSSException noContext() {
        return new GSSException(GSSException.UNAVAILABLE, 0,
                "Kerberos contexts need the etype ciphers, which are not available");
    }
}
