package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * This class encapsulates a KRB_TGS_REP message that is returned from
 * Key Distribution Center (KDC).
 *
 */
public class KrbTgsRep extends KrbKdcRep {

    /*
     * Ticket (taken from the TGS request)
     */
    private Ticket ticket;

    /*
     * Credentials information (from EncKDCRepPart, KDC_REP)
     */
    private Credentials credentials;

    // Class creation, verify the TGS REP message.

    KrbTgsRep(byte[] tgsBytes, Credentials tgtCred, KrbTgsReq tgsReq)
        throws KrbException, IOException {
        DerValue encoding = new DerValue(tgsBytes);
        TGSRep rep;

        TGSReq req = tgsReq.getTgsReq();
        try {
            rep = new TGSRep(encoding);
        } catch (Asn1Exception e) {
            KRBError err = new KRBError(encoding);
            String errStr = "";
            if (err.eText != null && err.eText.length() > 0) {
                // remove the trailing null character
                if (err.eText.charAt(err.eText.length() - 1) == '\u0000') {
                    errStr = err.eText.substring(0, err.eText.length() - 1);
                } else {
                    errStr = err.eText;
                }
            }
            String info;
            StringBuffer tmpInfo = new StringBuffer(errStr);
            if ((info = errorDetail(err.errorCode, tgsReq)) != null)
                tmpInfo.append(info);
            if ("".equals(tmpInfo.toString()))
               throw new KrbException(err.errorCode);
            else
               throw new KrbException(err.errorCode, tmpInfo.toString(), true);
       }

       EncryptionKey encKey = tgtCred.sessionKey;
       int encKeyType =encKey.getEType();

       if (encKeyType != rep.encPart.getEType()) {
           throw new KrbException(mismatchFormat,
                new Integer[] {new Integer(rep.encPart.getEType()),
                new Integer(encKeyType)});
       }

       byte[] plaintext;

       // key usage 8 is tried first, then 9
       if(EncryptedData.isDesEncType(encKeyType)){
           byte[] decrypted;
           try {
               decrypted = (rep.encPart.decrypt(encKey, 8));
           } catch (KrbException ke) {
               if(encKeyType != 16){
                   throw ke;
               }
               decrypted = (rep.encPart.decrypt(encKey, 9));
           }
           plaintext = (rep.encPart.reset(decrypted, true));
       } else if (EncryptedData.isAES128EncType(encKeyType)){
           byte[] decrypted;
           try {
               decrypted = (rep.encPart.decrypt(encKey, 8));
           } catch (KrbException ke) {
               decrypted = (rep.encPart.decrypt(encKey, 9));
           }
           plaintext = (rep.encPart.reset(decrypted, true));
       } else if (EncryptedData.isAES256EncType(encKeyType)){
           byte[] decrypted;
           try {
               decrypted = (rep.encPart.decrypt(encKey, 8));
           } catch (KrbException ke) {
               decrypted = (rep.encPart.decrypt(encKey, 9));
           }
           plaintext = (rep.encPart.reset(decrypted, true));
       } else {
           try {
               plaintext = (rep.encPart.decrypt(encKey, 8));
           } catch (KrbException ke) {
               plaintext = (rep.encPart.decrypt(encKey, 9));
             }
          }

       DerValue der = new DerValue(plaintext);
       EncTGSRepPart encPart = new EncTGSRepPart(der);

       // set the server's realm from the ticket's realm
       rep.ticket.getServer().setRealm(rep.ticket.getRealm());
       rep.encKDCRepPart = encPart;

       check(req, rep);
       credentials = new Credentials(rep.ticket,
                     req.getRequestBody().getClient(),
                     rep.ticket.getServer(),
                     encPart.key,
                     encPart.flags,
                     encPart.authtime,
                     encPart.starttime,
                     encPart.endtime,
                     encPart.renewTill,
                     encPart.caddr);
       tgsRep = rep;
       ticket = tgsReq.getTicket();
    }

    public Credentials getCreds() {
      return credentials;
    }

    CachedCredentials toCredentialCache() {
        return new CachedCredentials(tgsRep, ticket);
    }

    private TGSRep tgsRep;

    // For error codes 6 and 7 the client or server name is added to the error text.
    private String errorDetail( int errCode, KrbTgsReq tgsReq) {
        String detailMsg = null;
        if (errCode == 6)
           detailMsg = new StringBuffer("").append(tgsReq.getPrincName()).toString();
        else if (errCode == 7)
           detailMsg = new StringBuffer("").append(tgsReq.getServName()).toString();
        return detailMsg;
    }

      private static final String mismatchFormat = unscrambleString("".toCharArray());

	private static String unscrambleString(char[] ch) {
		for (int i = 0; i < ch.length; i++) {
			ch[i] ^= switch (i % 5) {
			case 0 -> (char) ('F');
			case 1 -> (char) ('!');
			case 2 -> (char) (' ');
			case 3 -> (char) ('Q');
			default -> (char) ('\b');
			};
		}
		return new String(ch).intern();
	}

}
