package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential as one mechanism holds it.
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    Oid getMechanism();

    /** Returns GSSCredential.INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT. */
    int getUsage();

    /** Returns the seconds left for initiating contexts. */
    int getInitLifetime() throws GSSException;

    /** Returns the seconds left for accepting contexts. */
    int getAcceptLifetime() throws GSSException;

    void dispose() throws GSSException;
}
