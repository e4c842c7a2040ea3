/*
 * Implements GSSCredential as an ordered map from mechanism OID to that mechanism's credential
 * element, each made by manager.createMechCredential. The constructors either fill the map through
 * add, for each listed mechanism or for every mechanism of the manager when the list is null, or
 * they wrap a single element that a context hands back. Queries for one mechanism go through
 * getElement, so a mechanism without an element gives BAD_MECH. The overall usage is fixed at
 * construction and is not recomputed from the elements.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSSCredential interface: one credential element
 * for each mechanism, made by the mechanism's factory.
 */
public class GSSCredentialImpl implements GSSCredential {

    private final GSSManagerImpl manager;
    private final int usage;
    /**
     * Insertion order decides the order getMechs returns and which element getName() without a
     * mechanism uses.
     */
    private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<>();

    /** The default principal's credential for every mechanism of the manager. */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // A null name leaves the choice of principal to each mechanism's credential factory.
        this(manager, null, GSSCredential.DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
            throws GSSException {
        // A null mech becomes a null array, which means every mechanism of the manager.
        this(manager, name, lifetime, mech == null ? null : new Oid[] { mech }, usage);
    }

    /** A null mechs: every mechanism of the manager. */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        this.usage = usage;
        for (Oid mech : mechs == null ? manager.getMechs() : mechs) {
            // The one lifetime is used for both initiating and accepting; a mechanism listed twice
            // makes add throw DUPLICATE_ELEMENT and construction fails.
            add(name, lifetime, lifetime, mech, usage);
        }
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
        this.manager = manager;
        // Usage and mechanism are taken from the element itself.
        this.usage = element.getUsage();
        elements.put(element.getMechanism(), element);
    }

    /** Returns the element of the mechanism; GSSException BAD_MECH when there is none. */
    GSSCredentialSpi getElement(Oid mech) throws GSSException {
        GSSCredentialSpi element = elements.get(mech);
        if (element == null) {
            throw new GSSException(GSSException.BAD_MECH, 0, "No credential for " + mech);
        }
        return element;
    }

    public void dispose() throws GSSException {
        for (GSSCredentialSpi element : elements.values()) {
            element.dispose();
        }
        // Clearing the map after disposing each element makes later getElement calls give BAD_MECH
        // and getName() give NO_CRED.
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        if (elements.isEmpty()) {
            throw new GSSException(GSSException.NO_CRED);
        }
        // The first element in insertion order supplies the name.
        return manager.createName(elements.values().iterator().next().getName());
    }

    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(getElement(mech).getName());
    }

    /** Returns the least lifetime left of the elements, for their usage. */
    public int getRemainingLifetime() throws GSSException {
        // The result starts at INDEFINITE_LIFETIME and can only drop, so an empty credential
        // reports it. For example, an element used for both directions with a ticket that has 3600
        // s left and keys reported as indefinite gives min(INDEFINITE, 3600) = 3600, then
        // min(3600, INDEFINITE) = 3600.
        int lifetime = GSSCredential.INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements.values()) {
            if (element.getUsage() != GSSCredential.ACCEPT_ONLY) {
                lifetime = Math.min(lifetime, element.getInitLifetime());
            }
            if (element.getUsage() != GSSCredential.INITIATE_ONLY) {
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
            }
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return getElement(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return getElement(mech).getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        return usage;
    }

    public int getUsage(Oid mech) throws GSSException {
        return getElement(mech).getUsage();
    }

    public Oid[] getMechs() throws GSSException {
        return elements.keySet().toArray(new Oid[0]);
    }

    /** Adds the element of a mechanism; GSSException DUPLICATE_ELEMENT when there is one. */
    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
            throws GSSException {
        // The check comes before the element is made, so no mechanism credential is created only
        // to be thrown away.
        if (elements.containsKey(mech)) {
            throw new GSSException(GSSException.DUPLICATE_ELEMENT, 0, "Credential for " + mech);
        }
        GSSNameSpi nameElement = null;
        if (name != null) {
            // Canonicalizing to mech gives the mechanism's own form of the name, which its factory
            // expects.
            nameElement = ((GSSNameImpl) name.canonicalize(mech)).getMechName(mech);
        }
        // This usage applies to the new element only and may differ from the usage fixed at
        // construction.
        elements.put(mech, manager.createMechCredential(nameElement, initLifetime, acceptLifetime,
                usage, mech));
    }
}
