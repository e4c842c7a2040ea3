/*
 * Parses and holds a Kerberos principal. The string constructor takes the text after the last '@'
 * as the realm and splits the rest on '/' into components; with no realm it falls back to the
 * configured default realm and marks it deduced. equals and hashCode look only at components and
 * realm, so names that differ only in name type are equal.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.util.Arrays;

/**
 * A Kerberos principal name: its components, name type and realm, in the
 * string form name/instance@REALM. Without a realm in the string, the
 * default realm of the configuration is taken, if there is one.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final int KRB_NT_SRV_HST = 3;

    private final String[] nameStrings;
    private final int nameType;
    private Realm realm;
    private boolean realmDeduced;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws KrbException {
        if (name == null || name.isEmpty()) {
            throw new KrbException(60, "Empty principal name", true);
        }
        int at = name.lastIndexOf('@');
        String realmName = null;
        if (at >= 0) {
            realmName = name.substring(at + 1);
            name = name.substring(0, at);
        }
        // A trailing '@' with nothing after it counts as no realm; when no default_realm is
        // configured, the realm stays null while realmDeduced is still true.
        if (realmName == null || realmName.isEmpty()) {
            realmName = Config.getInstance().getDefaultRealm();
            realmDeduced = true;
        }
        // split drops trailing empty strings, so "host/" gives the one component "host", while
        // "a//b" keeps an empty middle component.
        nameStrings = name.split("/");
        nameType = type;
        realm = realmName == null ? null : new Realm(realmName);
    }

    public PrincipalName(String[] nameStrings, int type, Realm realm) {
        this.nameStrings = nameStrings.clone();
        this.nameType = type;
        this.realm = realm;
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /**
     * Returns the components joined by '/', without the realm.
     */
    public String getNameString() {
        return String.join("/", nameStrings);
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    /**
     * An explicit realm clears realmDeduced; null is refused here, so a null realm comes only from
     * the constructors.
     */
    public void setRealm(Realm realm) throws KrbException {
        if (realm == null) {
            throw new KrbException(60, "Null realm", true);
        }
        this.realm = realm;
        realmDeduced = false;
    }

    public boolean isRealmDeduced() {
        return realmDeduced;
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        PrincipalName that = (PrincipalName) other;
        return Arrays.equals(nameStrings, that.nameStrings)
                && (realm == null ? that.realm == null : realm.equals(that.realm));
    }

    @Override
    public int hashCode() {
        // The string form covers exactly the components and realm that equals compares, so equal
        // names hash alike.
        return toString().hashCode();
    }
}
