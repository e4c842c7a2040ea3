package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: the krb5.conf file named by the
 * java.security.krb5.conf property, else /etc/krb5.conf. A file that does not
 * exist is an empty configuration.
 *
 * Keys are read from [libdefaults] (default_realm, default_keytab_name,
 * dns_lookup_realm), from [realms] (a block for each realm, with its kdc =
 * host[:port] entries) and, through getDefault, from any section or realm.
 */
public class Config {

    private static Config instance;

    private final String path;
    // section or realm name -> key -> values in file order
    private final Map<String, Map<String, List<String>>> sections = new HashMap<>();

    private Config(String path) throws KrbException {
        this.path = path;
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new KrbException(60, e.toString(), true);
        }
        String section = null;
        String block = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                block = null;
            } else if (line.startsWith("}")) {
                block = null;
            } else if (line.endsWith("{")) {
                block = line.substring(0, line.indexOf('=')).trim();
            } else if (line.contains("=") && section != null) {
                int eq = line.indexOf('=');
                sections.computeIfAbsent(block != null ? block : section, k -> new HashMap<>())
                        .computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<>())
                        .add(line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Returns the configuration of the file the java.security.krb5.conf
     * property names now, read anew when the property names another file.
     */
    public static synchronized Config getInstance() throws KrbException {
        String path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        if (instance == null || !instance.path.equals(path)) {
            instance = new Config(path);
        }
        return instance;
    }

    /**
     * Returns the first value of a key in a section, or in the block of a
     * realm; null where there is none.
     */
    public String getDefault(String name, String section) {
        List<String> values = sections.getOrDefault(section, Map.of()).get(name);
        return values == null ? null : values.get(0);
    }

    public String getDefaultRealm() throws KrbException {
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * Returns the realm's KDCs, separated by spaces, or null where the realm
     * has none.
     */
    public String getKDCList(String realm) {
        List<String> kdcs = sections.getOrDefault(realm, Map.of()).get("kdc");
        return kdcs == null ? null : String.join(" ", kdcs);
    }

    public boolean useDNS_Realm() {
        return Boolean.parseBoolean(getDefault("dns_lookup_realm", "libdefaults"));
    }
}
