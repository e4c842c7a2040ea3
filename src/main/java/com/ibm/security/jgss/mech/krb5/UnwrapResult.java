package com.ibm.security.jgss.mech.krb5;

/**
 * What unwrapping a Kerberos V5 token gives; no token is unwrapped, since
 * that needs the etype ciphers, which are not available.
 */
class UnwrapResult {
}
