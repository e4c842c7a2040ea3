package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the names, credentials and contexts of one mechanism. A provider
 * names the factory class of a mechanism under
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's OID; the
 * class has a public constructor without arguments.
 */
public interface MechanismFactory {

    /** Returns the name types the mechanism supports. */
    Oid[] getNameTypes();

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    /** Returns an initiator's context for the peer. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
            int lifetime) throws GSSException;

    /** Returns an acceptor's context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context)
            throws GSSException;

    /** Returns the context an export token holds. */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
