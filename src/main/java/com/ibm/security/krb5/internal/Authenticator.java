/*
 * Decodes a decrypted authenticator in the constructor and gives its fields as this package's
 * types. The client name comes back without a realm, so a full name needs getRealm passed to
 * setRealm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * The decrypted authenticator of an AP-REQ.
 */
public class Authenticator {

    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth;

    public Authenticator(byte[] encoding) throws Asn1Exception {
        auth = KrbTypes.decode(encoding, org.apache.kerby.kerberos.kerb.type.ap.Authenticator.class);
    }

    public EncryptionKey getSubKey() {
        return KrbTypes.key(auth.getSubKey());
    }

    public Checksum getChecksum() {
        // The checksum is optional, and null is returned when it is absent; only its bytes are
        // kept, not its type.
        return auth.getCksum() == null ? null : new Checksum(auth.getCksum().getChecksum());
    }

    public KerberosTime getTime() {
        return KrbTypes.time(auth.getCtime());
    }

    /**
     * Microseconds within the second given by getTime, from 0 to 999999.
     */
    public int getMicroSeconds() {
        return auth.getCusec();
    }

    /**
     * Returns the client's name; its realm is {@link #getRealm()}.
     */
    public PrincipalName getClient() {
        return KrbTypes.principal(auth.getCname(), null);
    }

    public Realm getRealm() {
        return new Realm(auth.getCrealm());
    }
}
