package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism represents it. Its toString() is the name's
 * string form.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi name) throws GSSException;

    /** Returns the mechanism's form of the name for an exported-name token. */
    byte[] export() throws GSSException;

    Oid getMechanism();

    boolean isAnonymousName();

    Oid getStringNameType();
}
