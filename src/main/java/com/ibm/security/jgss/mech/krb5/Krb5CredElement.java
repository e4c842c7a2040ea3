/*
 * Builds a Kerberos credential element by searching the Subject bound to the current access
 * control context. An initiator part needs a ticket-granting ticket and an acceptor part needs
 * keys; the constructor throws NO_CRED when a needed part is missing. When name is null, the first
 * matching ticket or key fixes it, and every later search uses that name. Lifetimes come from the
 * ticket's end time and from whether keys were found, and dispose drops both.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A Kerberos credential: an acceptor's keys and an initiator's
 * ticket-granting ticket, from the caller's Subject (KerberosKey or KeyTab,
 * KerberosTicket). When javax.security.auth.useSubjectCredsOnly is false and
 * the Subject has no keys, an acceptor's keys come from the keytab that
 * krb5.conf names as default_keytab_name. Without a name, the credential is
 * the one of the first principal found.
 */
class Krb5CredElement implements GSSCredentialSpi {

    /**
     * Not final because findTgt or findKeys fills it in when the caller gave no name.
     */
    private Krb5NameElement name;
    private final int usage;
    private EncryptionKey[] keys;
    private KerberosTicket tgt;

    Krb5CredElement(Krb5NameElement name, int usage) throws GSSException {
        this.name = name;
        this.usage = usage;
        // With no Subject bound this is null; both finders treat null as having nothing and fall
        // through.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (usage != GSSCredential.ACCEPT_ONLY) {
            // The ticket search runs first, so with both usages and no name, the ticket's client
            // becomes the principal whose keys are searched next.
            tgt = findTgt(subject);
            if (tgt == null) {
                throw new GSSException(GSSException.NO_CRED, 0, "No ticket-granting ticket for " + name);
            }
        }
        if (usage != GSSCredential.INITIATE_ONLY) {
            keys = findKeys(subject);
            if (keys == null) {
                throw new GSSException(GSSException.NO_CRED, 0, "No keys for " + name);
            }
        }
    }

    private KerberosTicket findTgt(Subject subject) throws GSSException {
        if (subject != null) {
            for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
                // A server name beginning with krbtgt/ marks a ticket-granting ticket; when a name
                // is set, the client must match its string form exactly.
                if (t.getServer().getName().startsWith("krbtgt/")
                        && (name == null || t.getClient().getName().equals(name.toString()))) {
                    if (name == null) {
                        name = element(t.getClient().getName());
                    }
                    return t;
                }
            }
        }
        return null;
    }

    private EncryptionKey[] findKeys(Subject subject) throws GSSException {
        List<EncryptionKey> found = new ArrayList<>();
        if (subject != null) {
            for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                // Without a name, the first key's principal becomes the name, and only keys of
                // that principal are kept from then on.
                if (name == null) {
                    name = element(key.getPrincipal().getName());
                }
                if (key.getPrincipal().getName().equals(name.toString())) {
                    found.add(new EncryptionKey(key.getEncoded(), key.getKeyType(), key.getVersionNumber()));
                }
            }
            // Keytab keys can be fetched only for a known principal, so an unnamed Subject without
            // KerberosKeys skips the keytabs.
            if (name != null) {
                for (KeyTab keytab : subject.getPrivateCredentials(KeyTab.class)) {
                    for (KerberosKey key : keytab.getKeys(new KerberosPrincipal(name.toString()))) {
                        found.add(new EncryptionKey(key.getEncoded(), key.getKeyType(), key.getVersionNumber()));
                    }
                }
            }
        }
        // Fallback only when nothing was found, a principal is known and the Subject is not
        // required; a null result and a KrbException, mapped to FAILURE with its return code as
        // minor code, are the failure cases.
        if (found.isEmpty() && name != null && !GSSManagerImpl.useSubjectCredsOnly()) {
            try {
                Credentials creds = Credentials.getServiceCreds(name.toString(), null);
                return creds == null ? null : creds.getServiceKeys();
            } catch (KrbException e) {
                throw new GSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
            }
        }
        // An empty result becomes null so the constructor reports NO_CRED.
        return found.isEmpty() ? null : found.toArray(new EncryptionKey[0]);
    }

    private static Krb5NameElement element(String principal) throws GSSException {
        try {
            return new Krb5NameElement(new PrincipalName(principal));
        } catch (KrbException e) {
            // A principal string that cannot be parsed becomes BAD_NAME carrying the Kerberos
            // return code.
            throw new GSSException(GSSException.BAD_NAME, e.returnCode(), e.getMessage());
        }
    }

    public GSSNameSpi getName() {
        return name;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }

    public int getUsage() {
        return usage;
    }

    /** Returns the seconds left until the ticket's end time. */
    public int getInitLifetime() {
        if (tgt == null) {
            return 0;
        }
        // Milliseconds to end time are divided down to whole seconds and floored at 0, so a ticket
        // ending 90,500 ms from now gives 90, and an expired one gives 0.
        return (int) Math.max(0, (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000);
    }

    /** Keys do not expire. */
    public int getAcceptLifetime() {
        // 0 for an initiate-only element or after dispose, when keys is null.
        return keys == null ? 0 : GSSCredential.INDEFINITE_LIFETIME;
    }

    public void dispose() {
        // Once both references are dropped, both lifetime methods report 0.
        keys = null;
        tgt = null;
    }
}
