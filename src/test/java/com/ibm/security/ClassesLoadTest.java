/*
 * Checks that each listed library class can be found and initialized by name, with one test case
 * per class.
 */
package com.ibm.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ClassesLoadTest {

    @ParameterizedTest
    @ValueSource(strings = {
        "jgss.GSSManagerImpl", "jgss.GSSNameImpl", "jgss.mech.krb5.Krb5NameElement",
        "jgss.Debug", "krb5.Krb5Debug", "krb5.KrbException", "krb5.KdcClient",
        "krb5.KdcExchange", "krb5.KrbAsRep", "krb5.KrbTgsRep", "krb5.KerberosTokenConsumer",
        "jgss.mech.krb5.Krb5InputStreamToken", "krb5.internal.crypto.Des3EType",
        "krb5.internal.crypto.AesCtsHmacSha1Etype", "krb5.internal.crypto.Aes256CtsHmacSha1" })
    void classLoads(String name) {
        // Class.forName with one argument also runs static initializers, so a failing static setup
        // fails the case too. The names are relative to com.ibm.security.
        assertDoesNotThrow(() -> Class.forName("com.ibm.security." + name));
    }
}
