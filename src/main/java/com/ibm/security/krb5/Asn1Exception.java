package com.ibm.security.krb5;

/**
 * Thrown when an encoding is not the ASN.1 message that was expected.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message, true);
    }
}
