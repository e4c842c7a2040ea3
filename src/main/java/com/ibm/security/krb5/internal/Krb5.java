/*
 * Maps RFC 4120 error codes to the names used as keys for their messages. The table is an
 * immutable map built once when the class loads. Map.ofEntries rejects duplicate keys at that
 * point, so adding an entry with a code already present makes class initialization fail. The codes
 * are not contiguous: 30, 43 and 53 to 59 have no entry.
 */
package com.ibm.security.krb5.internal;

import static java.util.Map.entry;

import java.util.Map;

/**
 * Kerberos protocol constants.
 */
public class Krb5 {

    // RFC 4120 error codes and the names that key their messages
    private static final Map<Integer, String> errorMessageKeys = Map.ofEntries(
        entry(0, "KDC_ERR_NONE"),
        entry(1, "KDC_ERR_NAME_EXP"),
        entry(2, "KDC_ERR_SERVICE_EXP"),
        entry(3, "KDC_ERR_BAD_PVNO"),
        entry(4, "KDC_ERR_C_OLD_MAST_KVNO"),
        entry(5, "KDC_ERR_S_OLD_MAST_KVNO"),
        entry(6, "KDC_ERR_C_PRINCIPAL_UNKNOWN"),
        entry(7, "KDC_ERR_S_PRINCIPAL_UNKNOWN"),
        entry(8, "KDC_ERR_PRINCIPAL_NOT_UNIQUE"),
        entry(9, "KDC_ERR_NULL_KEY"),
        entry(10, "KDC_ERR_CANNOT_POSTDATE"),
        entry(11, "KDC_ERR_NEVER_VALID"),
        entry(12, "KDC_ERR_POLICY"),
        entry(13, "KDC_ERR_BADOPTION"),
        entry(14, "KDC_ERR_ETYPE_NOSUPP"),
        entry(15, "KDC_ERR_SUMTYPE_NOSUPP"),
        entry(16, "KDC_ERR_PADATA_TYPE_NOSUPP"),
        entry(17, "KDC_ERR_TRTYPE_NOSUPP"),
        entry(18, "KDC_ERR_CLIENT_REVOKED"),
        entry(19, "KDC_ERR_SERVICE_REVOKED"),
        entry(20, "KDC_ERR_TGT_REVOKED"),
        entry(21, "KDC_ERR_CLIENT_NOTYET"),
        entry(22, "KDC_ERR_SERVICE_NOTYET"),
        entry(23, "KDC_ERR_KEY_EXPIRED"),
        entry(24, "KDC_ERR_PREAUTH_FAILED"),
        entry(25, "KDC_ERR_PREAUTH_REQUIRED"),
        entry(26, "KDC_ERR_SERVER_NOMATCH"),
        entry(27, "KDC_ERR_MUST_USE_USER2USER"),
        entry(28, "KDC_ERR_PATH_NOT_ACCEPTED"),
        entry(29, "KDC_ERR_SVC_UNAVAILABLE"),
        entry(31, "KRB_AP_ERR_BAD_INTEGRITY"),
        entry(32, "KRB_AP_ERR_TKT_EXPIRED"),
        entry(33, "KRB_AP_ERR_TKT_NYV"),
        entry(34, "KRB_AP_ERR_REPEAT"),
        entry(35, "KRB_AP_ERR_NOT_US"),
        entry(36, "KRB_AP_ERR_BADMATCH"),
        entry(37, "KRB_AP_ERR_SKEW"),
        entry(38, "KRB_AP_ERR_BADADDR"),
        entry(39, "KRB_AP_ERR_BADVERSION"),
        entry(40, "KRB_AP_ERR_MSG_TYPE"),
        entry(41, "KRB_AP_ERR_MODIFIED"),
        entry(42, "KRB_AP_ERR_BADORDER"),
        entry(44, "KRB_AP_ERR_BADKEYVER"),
        entry(45, "KRB_AP_ERR_NOKEY"),
        entry(46, "KRB_AP_ERR_MUT_FAIL"),
        entry(47, "KRB_AP_ERR_BADDIRECTION"),
        entry(48, "KRB_AP_ERR_METHOD"),
        entry(49, "KRB_AP_ERR_BADSEQ"),
        entry(50, "KRB_AP_ERR_INAPP_CKSUM"),
        entry(51, "KRB_AP_PATH_NOT_ACCEPTED"),
        entry(52, "KRB_ERR_RESPONSE_TOO_BIG"),
        entry(60, "KRB_ERR_GENERIC"),
        entry(61, "KRB_ERR_FIELD_TOOLONG"),
        entry(62, "KDC_ERROR_CLIENT_NOT_TRUSTED"),
        entry(63, "KDC_ERROR_KDC_NOT_TRUSTED"),
        entry(64, "KDC_ERROR_INVALID_SIG"),
        entry(65, "KDC_ERR_KEY_TOO_WEAK"),
        entry(66, "KDC_ERR_CERTIFICATE_MISMATCH"),
        entry(67, "KRB_AP_ERR_NO_TGT"),
        entry(68, "KDC_ERR_WRONG_REALM"),
        entry(69, "KRB_AP_ERR_USER_TO_USER_REQUIRED"));

    /**
     * Returns the key of the message for a Kerberos error code, or null for
     * a code that has none.
     */
    public static String getErrorMessageKey(int code) {
        // The int is boxed to an Integer for the lookup. Any code outside the table, such as 30,
        // 70 or a negative number, gives null, so callers need their own text for that case. For
        // example, 24 gives KDC_ERR_PREAUTH_FAILED and 25 gives KDC_ERR_PREAUTH_REQUIRED.
        return errorMessageKeys.get(code);
    }
}
