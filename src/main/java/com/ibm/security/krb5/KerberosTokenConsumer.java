/*
 * Accepts a Kerberos AP-REQ supplied in a parameter map and turns it into the service-side keys
 * and context data a caller needs. Call init first: it stores the token (base64 bytes, raw AP-REQ
 * bytes or a base64 string) and the optional login settings. invoke then reuses a Subject or
 * performs a JAAS login, parses a bare or GSS-wrapped AP-REQ, finds the service credentials,
 * decrypts the ticket and then the authenticator, validates the authenticator against the ticket
 * and parses the GSS checksum. populateMap writes the resulting keys, key types, Subject and token
 * kind back into the map invoke was given. One instance keeps all of this as fields between the
 * two calls, so it is not meant for concurrent invocations.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class KerberosTokenConsumer {
   /**
    * Joins a name to a realm when principal strings are built in invoke and buildKerberosKey; it
    * is initialised before stringTable because static initialisers run in textual order.
    */
   private static final String realmSeparator = xorCharsToString(xorStringToChars(""));
   /**
    * Set by invoke from the first token byte; populateMap reports it as the integer 1 or 0.
    */
   private boolean usingGssToken = false;
   private String keytabPath;
   private String serverName;
   private String realm;
   private String charsetName;
   private Subject subject;
   /**
    * True only when invoke should first try to take service credentials from the Subject; a failed
    * JAAS login sets it to false.
    */
   private boolean useSubjectCreds;
   /**
    * Encoded bytes of the authenticator sub-key, or null when the authenticator carried none;
    * populateMap adds the map entry only when non-null.
    */
   private byte[] subKeyBytes;
   private byte[] sessionKeyBytes;
   /**
    * Optional extension bytes from a GSS checksum longer than the 24-byte minimum; reset to null
    * at the start of each decryption pass.
    */
   private byte[] checksumExtension;
   private EncryptionKey sessionKey;
   private EncryptionKey subKey;
   /**
    * Key taken from the credentials that matches the ticket's encryption type; buildKerberosKey
    * wraps it for the output map.
    */
   private EncryptionKey serviceKey;
   private Authenticator authenticator = null;
   private Credentials credentials = null;
   private Debug debug = new Debug();
   private String base64Token;
   private String userName;
   private String password;
   private String userRealm;
   private String loginConfigName;
   private byte[] tokenBytes;
   private byte[] apReqBytes;
   /**
    * Map keys, message texts and the mechanism OID, all looked up by fixed index: init reads keys
    * from indices 25 to 35, populateMap writes keys from 10 to 24, and index 67 feeds the static
    * block, so the order of entries must not change.
    */
   private static final String[] stringTable = new String[]{
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars("")),
      xorCharsToString(xorStringToChars(""))
   };
   /**
    * Kerberos GSS token ID for an AP-REQ; the first two bytes of the inner mechanism token must
    * equal it.
    */
   private static final byte[] tokenPrefix = new byte[]{1, 0};
   /**
    * Kerberos key usage 2 applies to the ticket's encrypted part, which is decrypted with the
    * service key.
    */
   private static final int ticketKeyUsage = 2;
   private static final int constantOne = 1;
   private static final int constantZero = 0;
   /**
    * Length of the channel-binding field in a GSS checksum; the 4-byte length prefix read from the
    * checksum must equal it.
    */
   public static final int CB_SIZE = 16;
   public static final int CKSUMTYPE_KRB = 32771;
   /**
    * 4-byte binding length plus 16 binding bytes plus 4 flag bytes; a checksum of exactly this
    * size has no extension.
    */
   public static final int CKSUM_SIZE_MIN = 24;
   private static final int ctxKeyUsage = 2;
   private static final int sessionKeyUsage = 2;
   private static final int apRepUsage = 2;
   private static final int subkeyUsage = 2;
   /**
    * Kerberos key usage 11 applies to the AP-REQ authenticator, which is decrypted with the
    * session key.
    */
   private static final int checksumKeyUsage = 11;
   private static final int authenticatorUsage = 11;
   private static final int acceptorUsage = 11;
   private static final int initiatorUsage = 11;
   /**
    * Second key usage tried on the ticket when decrypting with usage 2 throws KrbException for a
    * non-DES, non-AES encryption type.
    */
   private static final int fallbackKeyUsage = 8;
   /**
    * Assigned in the static block from stringTable[67]; if Oid construction fails it stays null.
    */
   public static Oid MECH_TYPE_KRB5;

   /**
    * Reads configuration from the map, storing it in fields for invoke. Only the token-source keys
    * are checked here; the login keys are read only when some token source exists.
    */
   public void init(Map map) throws Exception {
      this.keytabPath = (String)map.get(stringTable[35]);
      this.subject = (Subject)map.get(stringTable[34]);
      this.charsetName = (String)map.get(stringTable[33]);
      this.tokenBytes = (byte[])map.get(stringTable[32]);
      // apReqBytes is consulted only when tokenBytes is absent, and base64Token only when
      // apReqBytes is null, so tokenBytes, then apReqBytes, then base64Token wins; invoke applies
      // the same order.
      this.apReqBytes = null;
      if (this.tokenBytes == null) {
         this.apReqBytes = (byte[])map.get(stringTable[31]);
      }

      this.base64Token = null;
      if (this.apReqBytes == null) {
         this.base64Token = (String)map.get(stringTable[30]);
      }

      // With no token in any of the three forms, init throws at once and never reads the login
      // settings.
      if (this.tokenBytes != null || this.apReqBytes != null || this.base64Token != null) {
         this.userName = (String)map.get(stringTable[28]);
         this.password = (String)map.get(stringTable[27]);
         this.userRealm = (String)map.get(stringTable[26]);
         this.loginConfigName = (String)map.get(stringTable[25]);
      } else {
         throw new RuntimeException(stringTable[29]);
      }
   }

   /**
    * Decodes and verifies the stored token, then fills the given map; a null map is rejected
    * before any work is done. Every failure inside the token-processing block is rethrown wrapped
    * in RuntimeException, so populateMap runs only after the full chain of parsing, decryption and
    * checks has succeeded.
    */
   public void invoke(Map<String, Object> map) throws Exception {
      if (map == null) {
         throw new RuntimeException(stringTable[48]);
      } else {
         // Built only when both user name and realm are present; without it no JAAS login is
         // attempted.
         String principal = null;
         if (this.userName != null && this.userRealm != null) {
            principal = this.userName + realmSeparator + this.userRealm;
         }

         // A login happens only when no Subject was supplied; a supplied Subject always takes
         // precedence over name and password.
         if (this.subject == null && this.loginConfigName != null && principal != null && this.password != null) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[53] + principal);

            try {
               LoginContext loginContext = new LoginContext(this.loginConfigName, new PasswordCallbackHandler(this, principal, this.password.toCharArray()));
               loginContext.login();
               this.subject = loginContext.getSubject();
               this.setUseSubjectCreds(true);
            } catch (Exception e) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[56] + principal);
               this.setUseSubjectCreds(false);
            }
         } else if (this.subject != null) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[59]);
            this.setUseSubjectCreds(true);
         }

         try {
            byte[] token = null;
            // The stored bytes are treated as base64 text, converted to a String with charsetName
            // or the default charset entry before decoding. An empty decoded token fails on
            // token[0] and surfaces as the wrapped RuntimeException.
            if (this.tokenBytes != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[62]);
               String encodedToken;
               if (this.charsetName != null) {
                  encodedToken = new String(this.tokenBytes, this.charsetName);
               } else {
                  encodedToken = new String(this.tokenBytes, stringTable[38]);
               }

               BASE64Decoder decoder = new BASE64Decoder();
               token = decoder.decodeBuffer(encodedToken);
            } else if (this.apReqBytes != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[41]);
               token = this.apReqBytes;
            } else if (this.base64Token != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[44]);
               BASE64Decoder decoder = new BASE64Decoder();
               token = decoder.decodeBuffer(this.base64Token);
            }

            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[47] + new HexDumpEncoder().encodeBuffer(token));
            APReq apReq;
            // 0x6E is a bare AP-REQ, 0x60 a GSS-API wrapped token
            if (token[0] == 110) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[50]);
               this.usingGssToken = false;
               apReq = new APReq(token);
            } else {
               // Any first byte other than the two accepted tags is rejected before further
               // parsing.
               if (token[0] != 96) {
                  throw new RuntimeException(stringTable[37]);
               }

               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[52]);
               this.usingGssToken = true;
               ByteArrayInputStream stream = new ByteArrayInputStream(token);
               // TokenHeader consumes the GSS header from the stream, leaving it positioned at the
               // mechanism token, so readFully must read from the same stream instance.
               TokenHeader header = new TokenHeader(stream);
               Oid mechanism = header.getMechanism();
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[55] + mechanism.toString());
               if (!mechanism.equals(MECH_TYPE_KRB5)) {
                  I18NException.throwGSSException(GSSException.BAD_MECH, 0, stringTable[58], new String[]{mechanism.toString(), MECH_TYPE_KRB5.toString()});
               }

               // Inner token layout is two bytes of token ID followed by the AP-REQ itself; for
               // example a 300-byte inner token yields a 298-byte AP-REQ copied from offset 2.
               int mechTokenLen = header.getMechTokenLen();
               byte[] innerToken = this.readFully(stream, mechTokenLen);
               byte[] tokenId = new byte[2];
               System.arraycopy(innerToken, 0, tokenId, 0, 2);
               int apReqLength = innerToken.length - 2;
               byte[] apReqData = new byte[apReqLength];
               System.arraycopy(innerToken, 2, apReqData, 0, apReqLength);
               if (!Arrays.equals(tokenId, tokenPrefix)) {
                  throw new RuntimeException(stringTable[61]);
               }

               apReq = new APReq(apReqData);
            }

            Ticket ticket = apReq.getTicket();
            APOptions options = apReq.getOptions();
            EncryptedData encryptedPart = ticket.getEncryptedPart();
            this.realm = ticket.getRealm().toString();
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[40] + this.realm);
            this.serverName = ticket.getServer().getNameString();
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[43] + this.serverName);
            // The service principal is taken from the ticket itself, so which credentials are
            // loaded depends on the incoming token, not on init settings.
            String servicePrincipal = this.serverName + realmSeparator + this.realm;

            // Any error while reading credentials from the Subject is printed and cleared, so the
            // keytab or default lookup below still gets a chance.
            try {
               if (this.isUsingSubjectCreds()) {
                  this.credentials = this.lookupCredentials(servicePrincipal);
                  if (this.credentials != null) {
                     this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[46] + servicePrincipal);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[49]);
               this.credentials = null;
            }

            // A keytab path takes priority; otherwise getServiceCreds is called with a null file.
            if (this.credentials == null && this.keytabPath != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[51]);
               this.credentials = Credentials.getServiceCreds(servicePrincipal, new File(this.keytabPath));
            } else if (this.credentials == null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[54]);
               this.credentials = Credentials.getServiceCreds(servicePrincipal, (File)null);
            }

            // The service key is selected by the ticket's encryption type, so the credentials must
            // hold a key of that type.
            this.serviceKey = this.credentials.getServiceKey(encryptedPart.getEType());
            byte[] decryptedTicket = null;
            // For DES and AES types the decrypted bytes also pass through reset before parsing;
            // every other type is decrypted directly.
            if (encryptedPart.isDesEncType()) {
               decryptedTicket = encryptedPart.reset(encryptedPart.decrypt(this.serviceKey, ticketKeyUsage), true);
            } else if (encryptedPart.isAES128EncType()) {
               decryptedTicket = encryptedPart.reset(encryptedPart.decrypt(this.serviceKey, ticketKeyUsage), true);
            } else if (encryptedPart.isAES256EncType()) {
               decryptedTicket = encryptedPart.reset(encryptedPart.decrypt(this.serviceKey, ticketKeyUsage), true);
            } else {
               // Only this branch has a fallback: a KrbException with key usage 2 triggers a
               // second attempt with usage 8, and a failure there propagates.
               try {
                  decryptedTicket = encryptedPart.decrypt(this.serviceKey, ticketKeyUsage);
               } catch (KrbException e) {
                  decryptedTicket = encryptedPart.decrypt(this.serviceKey, fallbackKeyUsage);
               }
            }

            EncTicketPart ticketPart = new EncTicketPart(decryptedTicket);
            this.sessionKey = ticketPart.getEncryptionKey();
            // Kerberos AP option bit 1 is use-session-key; when set, the key that decrypts the
            // authenticator comes from the credentials rather than from the decrypted ticket.
            if (options.get(1)) {
               this.sessionKey = this.credentials.getSessionKey();
            }

            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[57] + this.sessionKey.getEType());
            EncryptedData encryptedAuthenticator = apReq.getEncryptedAuthenticator();
            byte[] decryptedAuthenticator = null;
            // Cleared so that values from an earlier invoke never leak into this result when the
            // new authenticator lacks them.
            this.subKey = null;
            this.checksumExtension = null;
            // The authenticator follows the same DES/AES reset rule as the ticket, chosen here by
            // the session key's type, without a fallback key usage.
            if (EncryptedData.isDesEncType(this.sessionKey.getEType())) {
               decryptedAuthenticator = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(this.sessionKey, authenticatorUsage), true);
            } else if (EncryptedData.isAES128EncType(this.sessionKey.getEType())) {
               decryptedAuthenticator = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(this.sessionKey, authenticatorUsage), true);
            } else if (EncryptedData.isAES256EncType(this.sessionKey.getEType())) {
               decryptedAuthenticator = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(this.sessionKey, authenticatorUsage), true);
            } else {
               decryptedAuthenticator = encryptedAuthenticator.decrypt(this.sessionKey, authenticatorUsage);
            }

            this.authenticator = new Authenticator(decryptedAuthenticator);
            this.subKey = this.authenticator.getSubKey();
            // Validation runs only after the sub-key is captured, but a failed check still aborts
            // before populateMap writes anything.
            this.checkAuthenticator(this.authenticator, ticketPart);
            int bindingLength;
            int offset;
            // GSS checksum: binding length, channel binding, flags, then optional extension
            if (this.authenticator.getChecksum() != null) {
               try {
                  offset = 0;
                  byte[] checksumBytes = this.authenticator.getChecksum().getBytes();
                  // The first four checksum bytes are little-endian, so bytes {16,0,0,0} give 16,
                  // the only accepted value.
                  bindingLength = readIntLE(checksumBytes);
                  if (bindingLength != CB_SIZE) {
                     throw new RuntimeException(stringTable[60] + bindingLength + stringTable[36] + CB_SIZE);
                  }

                  offset += 4;
                  byte[] channelBinding = new byte[bindingLength];
                  System.arraycopy(checksumBytes, offset, channelBinding, 0, channelBinding.length);
                  offset += bindingLength;
                  byte[] flags = new byte[4];
                  System.arraycopy(checksumBytes, offset, flags, 0, flags.length);
                  offset += 4;
                  // Sizes 25 to 27 are rejected because an extension needs at least two skipped
                  // bytes plus a two-byte length after the 24-byte minimum.
                  if (checksumBytes.length != CKSUM_SIZE_MIN) {
                     if (checksumBytes.length < 28) {
                        throw new RuntimeException(stringTable[39]);
                     }

                     // Skips two bytes after the flags, then reads a little-endian length at
                     // offsets 26 and 27, so the extension starts at offset 28.
                     offset += 2;
                     byte[] extensionLengthBytes = new byte[2];
                     System.arraycopy(checksumBytes, offset, extensionLengthBytes, 0, extensionLengthBytes.length);
                     int extensionLength = readLittleEndian(extensionLengthBytes, 2);
                     offset += 2;
                     // The declared length must cover exactly the rest of the checksum; for a
                     // 40-byte checksum it must be 12, and bytes 28 to 39 are copied.
                     if (extensionLength != checksumBytes.length - CKSUM_SIZE_MIN - 4) {
                        throw new RuntimeException(stringTable[42]);
                     }

                     this.checksumExtension = new byte[extensionLength];
                     System.arraycopy(checksumBytes, offset, this.checksumExtension, 0, this.checksumExtension.length);
                  }
               } catch (Exception e) {
                  throw e;
               }
            }

            // Raw key bytes are captured only after every check has passed, so the map never
            // receives keys from a token that failed validation.
            this.sessionKeyBytes = this.sessionKey.getBytes();
            this.subKeyBytes = null;
            if (this.subKey != null) {
               this.subKeyBytes = this.subKey.getBytes();
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[45] + this.subKey.getEType());
            }
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
         }

         // Reached only when no exception escaped the token processing above.
         this.populateMap(map);
      }
   }

   /**
    * Copies results into the caller's map. Most values are paired with an entry holding the
    * value's class name, except the checksum extension. The GSS flag is always written; the other
    * entries appear only when their value exists.
    */
   private void populateMap(Map<String, Object> map) {
      Integer gssTokenFlag;
      if (this.isUsingGssToken()) {
         gssTokenFlag = new Integer(1);
         map.put(stringTable[17], gssTokenFlag);
         map.put(stringTable[16], new String(gssTokenFlag.getClass().getName()));
      } else {
         gssTokenFlag = new Integer(0);
         map.put(stringTable[17], gssTokenFlag);
         map.put(stringTable[16], new String(gssTokenFlag.getClass().getName()));
      }

      if (this.sessionKeyBytes != null) {
         map.put(stringTable[15], this.sessionKeyBytes);
         map.put(stringTable[14], new String(this.sessionKeyBytes.getClass().getName()));
      }

      if (this.subKeyBytes != null) {
         map.put(stringTable[13], this.subKeyBytes);
         map.put(stringTable[12], new String(this.subKeyBytes.getClass().getName()));
      }

      if (this.checksumExtension != null) {
         map.put(stringTable[11], this.checksumExtension);
      }

      // A null result from buildKerberosKey, including one caused by an exception there, simply
      // omits both entries.
      KerberosKey kerberosKey = this.buildKerberosKey();
      if (kerberosKey != null) {
         map.put(stringTable[10], kerberosKey);
         map.put(stringTable[24], new String(kerberosKey.getClass().getName()));
      }

      if (this.sessionKey != null) {
         Integer sessionKeyType = new Integer(this.getSessionKeyType());
         map.put(stringTable[23], sessionKeyType);
         map.put(stringTable[22], new String(sessionKeyType.getClass().getName()));
      }

      if (this.subKey != null) {
         Integer subKeyType = new Integer(this.getSubKeyType());
         map.put(stringTable[21], subKeyType);
         map.put(stringTable[20], new String(subKeyType.getClass().getName()));
      }

      if (this.subject != null) {
         map.put(stringTable[19], this.subject);
         map.put(stringTable[18], new String(this.subject.getClass().getName()));
      }

   }

   public void setUseSubjectCreds(boolean useSubjectCreds) {
      this.useSubjectCreds = useSubjectCreds;
   }

   private boolean isUsingSubjectCreds() {
      return this.useSubjectCreds;
   }

   private boolean isUsingGssToken() {
      return this.usingGssToken;
   }

   /**
    * Reads exactly the first four bytes as a little-endian int: starting at index 3, each step
    * shifts left by 8 and ORs in the next lower byte. For {0x10,0x00,0x00,0x00} the result is 16;
    * the array must hold at least four bytes.
    */
   static int readIntLE(byte[] bytes) {
      int value = 0;
      int index = 4;

      while(--index >= 0) {
         value <<= 8;
         value |= 255 & bytes[index];
      }

      return value;
   }

   /**
    * Same little-endian read as readIntLE but over a given length, capped at four bytes; a
    * negative length yields 0 and length 0 also yields 0. For {0x0C,0x00} with length 2 the result
    * is 12.
    */
   static int readLittleEndian(byte[] bytes, int length) {
      int index = length;
      if (length > 4) {
         index = 4;
      } else if (length < 0) {
         return 0;
      }

      int value = 0;

      while(--index >= 0) {
         value <<= 8;
         value |= 255 & bytes[index];
      }

      return value;
   }

   /**
    * Wraps the service key selected during invoke into a KerberosKey named after the ticket's
    * server and realm, returning null before invoke has set serviceKey.
    */
   private KerberosKey buildKerberosKey() {
      KerberosKey key = null;

      try {
         if (this.serviceKey != null) {
            // A missing key version number is reported as version 0.
            Integer keyVersionNumber = this.serviceKey.getKeyVersionNumber();
            key = new KerberosKey(new KerberosPrincipal(this.serverName + realmSeparator + this.realm), this.serviceKey.getBytes(), this.serviceKey.getEType(), keyVersionNumber != null ? keyVersionNumber.intValue() : 0);
         }

         return key;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private int getSessionKeyType() {
      return this.sessionKey != null ? this.sessionKey.getEType() : 0;
   }

   private int getSubKeyType() {
      return this.subKey != null ? this.subKey.getEType() : 0;
   }

   /**
    * Validates the decrypted authenticator against the decrypted ticket and throws GSSException on
    * the first failure. The order is: realms filled in, client names compared, authenticator time
    * checked against clock skew, ticket start and end times checked against now, then the invalid
    * flag.
    */
   private void checkAuthenticator(Authenticator authenticator, EncTicketPart ticketPart) throws GSSException {
      KerberosTime authenticatorTime = authenticator.getTime();
      PrincipalName authenticatorClient = authenticator.getClient();
      PrincipalName ticketClient = ticketPart.getClient();

      // The authenticator time gains its microseconds, and either client name lacking a realm
      // takes it from its own structure, so the equality test below compares full principals.
      try {
         authenticatorTime.setMicroSeconds(authenticator.getMicroSeconds());
         if (authenticatorClient.getRealm() == null) {
            authenticatorClient.setRealm(authenticator.getRealm());
         }

         if (ticketClient.getRealm() == null) {
            ticketClient.setRealm(ticketPart.getClientRealm());
         }
      } catch (KrbException e) {
         I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), stringTable[4], new String[]{e.toString()});
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[2], new String[]{e.toString()});
      }

      // Mismatched clients use Kerberos error 36, with a message naming both principals when the
      // ticket client has a printable name.
      if (!authenticatorClient.equals(ticketClient)) {
         String ticketClientName = null;
         if (ticketClient != null) {
            ticketClientName = ticketClient.toString();
         }

         if (ticketClientName != null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, stringTable[0], new String[]{authenticatorClient.toString(), ticketClientName});
         } else {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, stringTable[6], new String[]{authenticatorClient.toString()});
         }
      }

      // Kerberos error 37 signals that the authenticator time lies outside the allowed clock skew
      // of now.
      if (!authenticatorTime.inClockSkew()) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 37, stringTable[5], new Date[]{authenticatorTime.toDate()});
      }

      // A ticket without a start time is treated as starting at its auth time.
      KerberosTime startTime = ticketPart.getStartTime();
      if (startTime == null) {
         startTime = ticketPart.getAuthTime();
      }

      KerberosTime now = new KerberosTime(true);
      // Kerberos error 33 means the ticket is not yet valid, even allowing for clock skew.
      if (startTime.greaterThanWRTClockSkew(now)) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, stringTable[3], new Date[]{startTime.toDate(), now.toDate()});
      }

      // Kerberos error 32 means the ticket has expired, beyond clock skew.
      if (now.greaterThanWRTClockSkew(ticketPart.getEndTime())) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 32, stringTable[1], new Date[]{now.toDate(), ticketPart.getEndTime().toDate()});
      }

      // Ticket flag 7 is the Kerberos invalid flag, reported with error code 33 like a ticket that
      // is not yet valid.
      TicketFlags ticketFlags = ticketPart.getTicketFlags();
      if (ticketFlags != null && ticketFlags.get(7)) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, stringTable[7]);
      }

   }

   /**
    * Reads exactly length bytes with a single read call, turning an I/O error or a short read into
    * DEFECTIVE_TOKEN with the expected and actual counts.
    */
   private byte[] readFully(InputStream stream, int length) throws GSSException {
      byte[] buffer = new byte[length];
      int bytesRead = 0;

      try {
         bytesRead = stream.read(buffer, 0, length);
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[9], new String[]{e.toString()});
      }

      if (bytesRead != length) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[8], new Integer[]{new Integer(length), new Integer(bytesRead)});
      }

      return buffer;
   }

   /**
    * Builds Credentials for the given service principal from the Subject, using the privileged
    * actions to fetch its keys and its ticket. With a ticket, the ticket supplies the Credentials
    * and any keys are attached; without one, the first key's principal and all keys are used.
    * Finding neither throws NO_CRED.
    */
   private Credentials lookupCredentials(String principal) throws GSSException {
      Credentials result = null;
      KerberosKey[] kerberosKeys = null;
      KerberosTicket ticket = null;
      EncryptionKey[] encryptionKeys = null;

      try {
         // The actions report failure through PrivilegedActionException, whose cause is cast to
         // GSSException and rethrown.
         kerberosKeys = AccessController.doPrivileged(new ServiceKeysAction(this, principal));
      } catch (PrivilegedActionException e) {
         throw (GSSException)e.getException();
      }

      try {
         ticket = AccessController.doPrivileged(new ServiceTicketAction(this, principal));
      } catch (PrivilegedActionException e) {
         throw (GSSException)e.getException();
      }

      int index;
      if (ticket != null) {
         if (kerberosKeys != null) {
            encryptionKeys = new EncryptionKey[kerberosKeys.length];

            for(index = 0; index < kerberosKeys.length; ++index) {
               // Each KerberosKey becomes an EncryptionKey carrying its bytes, key type and
               // version number.
               encryptionKeys[index] = new EncryptionKey(kerberosKeys[index].getEncoded(), kerberosKeys[index].getKeyType(), new Integer(kerberosKeys[index].getVersionNumber()));
            }
         }

         try {
            result = new Credentials(ticket.getEncoded(), ticket.getClient().getName(), ticket.getServer().getName(), ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(), ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket.getRenewTill(), ticket.getClientAddresses());
         } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[63], new String[]{e.toString()});
         } catch (Exception e) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[66], new String[]{e.toString()});
         }

         // Keys are attached only after the ticket-based Credentials were created successfully.
         if (result != null && encryptionKeys != null) {
            try {
               result.setServiceKeys(encryptionKeys);
            } catch (Exception e) {
               I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[65], new String[]{e.toString()});
            }
         }
      } else if (kerberosKeys != null) {
         encryptionKeys = new EncryptionKey[kerberosKeys.length];

         for(index = 0; index < kerberosKeys.length; ++index) {
            encryptionKeys[index] = new EncryptionKey(kerberosKeys[index].getEncoded(), kerberosKeys[index].getKeyType(), new Integer(kerberosKeys[index].getVersionNumber()));
         }

         try {
            result = new Credentials(kerberosKeys[0].getPrincipal().getName(), encryptionKeys);
         } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[63], new String[]{e.toString()});
         }
      }

      // Reached with null when neither a ticket nor any keys were found for the principal.
      if (result == null) {
         I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[64], new String[]{principal});
      }

      return result;
   }

   // Accessors used by the privileged actions and the callback handler
   static Subject getSubject(KerberosTokenConsumer consumer) {
      return consumer.subject;
   }

   static boolean getUseSubjectCreds(KerberosTokenConsumer consumer) {
      return consumer.useSubjectCreds;
   }

   static Subject setSubject(KerberosTokenConsumer consumer, Subject subject) {
      // Returns the value just assigned, allowing the assignment to be used inline.
      return consumer.subject = subject;
   }

   static Debug getDebug(KerberosTokenConsumer consumer) {
      return consumer.debug;
   }

   // First stage of the string decoding: a single-character string has its char XORed
   private static char[] xorStringToChars(String value) {
      // Only a one-character array has its single char changed; arrays of any other length,
      // including empty, are returned unchanged.
      char[] chars = value.toCharArray();

      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while(length == 0);

      chars[0] ^= 110;
      return chars;
   }

   // Second stage of the string decoding: XOR every char with a five-value key cycle
   private static String xorCharsToString(char[] chars) {
      // An empty array returns an empty string before the loop, since the do-while would otherwise
      // touch index 0.
      int length = chars.length;
      if (length == 0) return "";
      int index = 0;

      do {
         int key;
         switch(index % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 44;
            break;
         case 2:
            key = 16;
            break;
         case 3:
            key = 19;
            break;
         default:
            key = 110;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while(index < length);

      // interned, so equal decoded texts share one String instance.
      return (new String(chars)).intern();
   }

   static {
      // Runs after stringTable is initialised because it appears later in the class; on failure
      // the exception is only logged.
      try {
         MECH_TYPE_KRB5 = new Oid(stringTable[67]);
      } catch (Exception e) {
         (new Debug()).out(Debug.OPTS_CAT_CREDENTIAL, xorCharsToString(xorStringToChars("")) + e);
      }

   }
}
