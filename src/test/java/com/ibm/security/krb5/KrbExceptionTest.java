/*
 * Checks KrbException's mapping from Kerberos error codes to messages and KRBError's decoding of a
 * KRB-ERROR message encoded by Kerby, including that an exception built from a decoded error hands
 * back that same object.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    @Test
    void errorCodeGivesItsMessage() {
        KrbException e = new KrbException(6);
        assertEquals(6, e.returnCode());
        assertEquals("Client not found in Kerberos database", e.returnCodeMessage());
        assertEquals("Additional pre-authentication required", KrbException.errorMessage(25));
        // RFC 4120 leaves code 30 unassigned
        assertNull(KrbException.errorMessage(30));
    }

    @Test
    void kdcErrorIsDecodedAndKept() throws Exception {
        KrbError error = new KrbError();
        // Kerby's PREAUTH_REQUIRED decodes to 25 below, the code KrbAsReqTest gets from the KDC
        // for alice.
        error.setErrorCode(KrbErrorCode.KDC_ERR_PREAUTH_REQUIRED);
        error.setEtext("need preauth");
        KRBError decoded = new KRBError(new DerValue(KrbCodec.encode(error)));
        assertEquals(25, decoded.getErrorCode());
        assertEquals("need preauth", decoded.eText);

        // returnCodeMessage gives the standard text for 25, not the e-text need preauth carried in
        // the error.
        KrbException e = new KrbException(decoded.errorCode, decoded);
        assertSame(decoded, e.retrieveKrbError());
        assertEquals("Additional pre-authentication required", e.returnCodeMessage());

        // An empty DER SEQUENCE lacks the required fields, so decoding fails with Asn1Exception.
        assertThrows(Asn1Exception.class, () -> new KRBError(new DerValue(new byte[] { 0x30, 0 })));
    }
}
