package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This class encapsulates a KRB_AS_REP message that is returned from
 * Key Distribution Center (KDC).
 *
 */
public class KrbAsRep extends KrbKdcRep {

    private Credentials credentials;
    private ASRep asRep;
    private boolean initialized = false;


    // Constructor for AS-REP.
    KrbAsRep(byte[] asrepMessage, EncryptionKey key, KrbAsReq asReq, String encoding)
        throws KrbException, Asn1Exception, IOException {
        if (key == null) {
            throw new KrbException(400);
        }

        DerValue der = new DerValue(asrepMessage);
        ASRep rep;
        ASReq req = asReq.getAsReq();

        try {
            rep = new ASRep(der);
        } catch (Asn1Exception e) {
            KRBError err = new KRBError(der);
            String errStr = "";
            if (err.getErrorCode() == 24 || err.getErrorCode() == 25) {
                throw new KrbException(err.errorCode, err);
            }
            if (err.eText != null && err.eText.length() > 0) {
                if (err.eText.charAt(err.eText.length() - 1) == '\u0000') {
                    errStr = err.eText.substring(0, err.eText.length() - 1);
                } else {
                    errStr = err.eText;
                }
            }
            if (errStr.equals("")) {
               throw new KrbException(err.errorCode);
            } else {
               throw new KrbException(err.errorCode, errStr, true);
            }
       }

       Krb5Debug debug = new Krb5Debug(strings[2]+ Thread.currentThread().getName()+strings[0]);

       int keyType = key.getEType();

       // etypes 1 and 3 are accepted in place of each other
       if (keyType != rep.encPart.getEType()) {
            int asrepType = rep.encPart.getEType();
            if (!((keyType == 1 || keyType == 3)
                    && (asrepType == 1 || asrepType == 3))) {
            throw new KrbException(strings[5], true);
            }
        }

        byte[] plaintext;

        if(EncryptedData.isDesEncType(keyType)){
            try {
                byte[] asrepBytes = (rep.encPart.decrypt(key, 3));
                plaintext = (rep.encPart.reset(asrepBytes, true));
            } catch (KrbException ke) {
                throw ke;
            }
        } else if (EncryptedData.isAES128EncType(keyType)){
            try {
                byte[] asrepBytes = (rep.encPart.decrypt(key, 3));
                plaintext = (rep.encPart.reset(asrepBytes, true));
            } catch (KrbException ke) {
                throw ke;
            }
        } else if (EncryptedData.isAES256EncType(keyType)){
            try {
                byte[] asrepBytes = (rep.encPart.decrypt(key, 3));
                plaintext = (rep.encPart.reset(asrepBytes, true));
            } catch (KrbException ke) {
                throw ke;
            }
        } else {
                plaintext = (rep.encPart.decrypt(key, 8));
        }

        der = new DerValue(plaintext);
        EncASRepPart encPart = new EncASRepPart(der);

        // copy the ticket's realm to its server name
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());

        rep.encKDCRepPart = encPart;

        // check rep before credentials
        check(req, rep);

        credentials = new Credentials(rep.ticket,
                req.getRequestBody().getClient(), rep.ticket.getServer(),
                encPart.key, encPart.flags,
                encPart.authtime,
                encPart.starttime,
                encPart.endtime,
                encPart.renewTill,
                encPart.caddr);

        if (Krb5Debug.on(Krb5Debug.AS)) {
            debug.out(Krb5Debug.AS, strings[3] + req.getRequestBody().getClient().getNameString());
            debug.out(Krb5Debug.AS,strings[1] + EncryptedData.encTypeToString(encPart.key.getEType()));
        }

        this.asRep = rep;
    }

    public Credentials getCreds() {
        return credentials;
    }

    public CachedCredentials setCredentials() {
        return new CachedCredentials(asRep);
    }

    private static final String[] strings = { unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")) };

    // Only a single-character string gets its character masked here.
    private static char[] scrambleChars(String s) {
		char[] ch = s.toCharArray();
		if (ch.length == 1) {
			ch[0] ^= 'Y';
		}
		return ch;
	}

	private static String unscrambleString(char[] ch) {
		for (int i = 0; i < ch.length; i++) {
			ch[i] ^= switch (i % 5) {
			case 0 -> (char) ('/');
			case 1 -> (char) ('}');
			case 2 -> (char) ('{');
			case 3 -> (char) ('p');
			default -> (char) ('Y');
			};
		}
		return new String(ch).intern();
	}

}
