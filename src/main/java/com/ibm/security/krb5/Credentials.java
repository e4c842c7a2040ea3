package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.HostAddresses;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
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
    private Ticket ticket;
    private PrincipalName client;
    private TicketFlags flags;
    private KerberosTime authTime;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses cAddr;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
            EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
            HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    /**
     * Credentials from the parts of a ticket as a Subject holds it; the
     * times, flags and addresses may be null.
     *
     * @exception KrbException if the ticket or a name cannot be read
     */
    public Credentials(byte[] ticket, String client, String server, byte[] sessionKey,
            int keyType, boolean[] flags, Date authTime, Date startTime, Date endTime,
            Date renewTill, InetAddress[] cAddr) throws KrbException {
        this(new Ticket(ticket), new PrincipalName(client), new PrincipalName(server),
                new EncryptionKey(sessionKey, keyType, null),
                flags == null ? null : new TicketFlags(flags),
                time(authTime), time(startTime), time(endTime), time(renewTill),
                cAddr == null ? null : new HostAddresses(cAddr));
    }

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

    private static KerberosTime time(Date date) {
        return date == null ? null : new KerberosTime(date.getTime());
    }
}
