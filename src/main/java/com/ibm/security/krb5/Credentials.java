package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;

/**
 * Kerberos credentials: a ticket with its session key, or the keys of a
 * service.
 */
public class Credentials {

    EncryptionKey sessionKey;
    private PrincipalName server;
    private EncryptionKey[] serviceKeys;

    public Credentials(String server, EncryptionKey[] serviceKeys) throws KrbException {
        this.server = new PrincipalName(server);
        this.serviceKeys = serviceKeys;
    }

    /**
     * Reads the keys of a service principal from a keytab: the given file,
     * or, when it is null, the default_keytab_name of krb5.conf.
     *
     * @return the service's credentials, or null when the keytab holds no
     *         key for it
     * @exception KrbException if the keytab cannot be read
     */
    public static Credentials getServiceCreds(String service, File keytab) throws KrbException {
        if (keytab == null) {
            String name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            if (name == null) {
                return null;
            }
            keytab = new File(name.startsWith("FILE:") ? name.substring(5) : name);
        }
        List<EncryptionKey> keys = new ArrayList<>();
        try {
            Keytab kt = Keytab.loadKeytab(keytab);
            for (org.apache.kerby.kerberos.kerb.type.base.PrincipalName p : kt.getPrincipals()) {
                if (p.getName().equals(service)) {
                    for (KeytabEntry entry : kt.getKeytabEntries(p)) {
                        keys.add(new EncryptionKey(entry.getKey().getKeyData(),
                                entry.getKey().getKeyType().getValue(), entry.getKvno()));
                    }
                }
            }
        } catch (IOException e) {
            throw new KrbException(60, e.toString(), true);
        }
        return keys.isEmpty() ? null : new Credentials(service, keys.toArray(new EncryptionKey[0]));
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }

    /**
     * Returns the service key of the etype.
     *
     * @exception KrbException KRB_AP_ERR_NOKEY (45) when there is none
     */
    public EncryptionKey getServiceKey(int etype) throws KrbException {
        if (serviceKeys != null) {
            for (EncryptionKey key : serviceKeys) {
                if (key.getEType() == etype) {
                    return key;
                }
            }
        }
        throw new KrbException(45);
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
