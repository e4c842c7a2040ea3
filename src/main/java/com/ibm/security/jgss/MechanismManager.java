/*
 * Keeps an ordered list of MechanismFactory instances for each mechanism OID and answers every
 * lookup with the head of that list. Factories come from a Provider: the class name stored under
 * GSS_PROVIDER_PROPERTY_PREFIX plus the OID is instantiated through its no-argument constructor
 * and put at the front or end of that OID's list. The constructor registers the Kerberos provider,
 * so the Kerberos OID is the first key.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of a GSSManagerImpl: for each mechanism OID its factories,
 * made from the classes that providers name under
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + OID, the first in use.
 */
class MechanismManager {

    /**
     * Keys keep their registration order; a list is created only just before a factory is added to
     * it, so getFirst never meets an empty list.
     */
    private final Map<Oid, LinkedList<MechanismFactory>> factories = new LinkedHashMap<>();

    /**
     * Registers the Kerberos mechanism through its provider.
     *
     * @param c not read: every manager starts with the Kerberos mechanism
     */
    MechanismManager(int c) throws GSSException {
        // A null mech registers every OID the provider names, which for the Kerberos provider is
        // its one entry.
        addProviderAtEnd(Krb5MechFactory.getKrb5Provider(), null);
    }

    Oid[] getMechs() {
        return factories.keySet().toArray(new Oid[0]);
    }

    Oid[] getMechsForName(Oid nameType) {
        List<Oid> mechs = new ArrayList<>();
        for (Map.Entry<Oid, LinkedList<MechanismFactory>> e : factories.entrySet()) {
            // Only the first factory's name types count, so a mechanism matches only if its
            // current factory accepts the name type.
            if (nameType.containedIn(e.getValue().getFirst().getNameTypes())) {
                mechs.add(e.getKey());
            }
        }
        return mechs.toArray(new Oid[0]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            throw new GSSException(GSSException.BAD_MECH, 0, "Unknown mechanism " + mech);
        }
        return factory.getNameTypes();
    }

    MechanismFactory getMechFactory(Oid mech) {
        LinkedList<MechanismFactory> list = factories.get(mech);
        // Null for an unregistered mechanism; getNamesForMech turns that null into BAD_MECH.
        return list == null ? null : list.getFirst();
    }

    void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        addProvider(p, mech, true);
    }

    void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        addProvider(p, mech, false);
    }

    // a null mech: every mechanism the provider names
    private void addProvider(Provider p, Oid mech, boolean atFront) throws GSSException {
        List<Oid> mechs = new ArrayList<>();
        if (mech != null) {
            mechs.add(mech);
        } else {
            // Each key with the prefix is cut after it and parsed, so the prefix followed by
            // 1.2.840.113554.1.2.2 yields that OID; a suffix that is not an OID is skipped.
            for (Object key : p.keySet()) {
                String name = key.toString();
                if (name.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                    try {
                        mechs.add(new Oid(name.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN)));
                    } catch (GSSException e) {
                        // not an OID: the provider's other properties
                    }
                }
            }
            if (mechs.isEmpty()) {
                throw new GSSException(GSSException.BAD_MECH, 0, p.getName() + " names no mechanism");
            }
        }
        for (Oid m : mechs) {
            // For an explicitly given mech the provider must hold this key too, or BAD_MECH is
            // thrown.
            String className = p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + m);
            if (className == null) {
                throw new GSSException(GSSException.BAD_MECH, 0,
                        p.getName() + " names no factory for " + m);
            }
            MechanismFactory factory;
            try {
                // The class needs a no-argument constructor and must implement MechanismFactory,
                // or FAILURE is thrown; factories already added for earlier OIDs of this provider
                // stay registered.
                factory = (MechanismFactory) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new GSSException(GSSException.FAILURE, 0, e.toString());
            }
            LinkedList<MechanismFactory> list = factories.computeIfAbsent(m, k -> new LinkedList<>());
            // At the front, the new factory becomes the one getMechFactory returns; at the end, it
            // only waits behind the others.
            if (atFront) {
                list.addFirst(factory);
            } else {
                list.addLast(factory);
            }
        }
    }
}
