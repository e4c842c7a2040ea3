/*
 * Sends a prepared request byte array to a Kerberos KDC and stores the reply in the shared
 * response field, which callers read after send returns. send(realm) uses TCP when a positive
 * configured UDP size limit is exceeded. send(realm, useTcp) resolves the realm, walks its KDC
 * list in order and stops at the first KDC that answers. send(realm, kdc, useTcp) parses host and
 * port, picks a timeout and runs a KdcExchange under AccessController.doPrivileged. The static
 * initializer reads the default timeout and UDP limit once, at class load.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcClient {
   /**
    * Timeout for exchanges, set once by the static initializer to a positive configured value or
    * else 30000; realmTimeout may replace it per realm.
    */
   public static int defaultTimeout; 
   private static final int MAX_TRIES = 3;
   protected byte[] request;
   protected byte[] response;
   /**
    * Request size above which send(realm) picks TCP; it stays -1, meaning no limit, when the
    * setting is unset or invalid.
    */
   private static int udpLimit = -1;
   /**
    * Decoded once at class load; index 0 is the configuration key for timeouts, and the others
    * build debug output and error messages.
    */
   private static final String[] encodedStrings = {
      decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
      decodeString(xorToChars("")), decodeString(xorToChars("")),
      decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
      decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
      decodeString(xorToChars("")), decodeString(xorToChars("")),
      decodeString(xorToChars(""))};

   /**
    * For example, with udpLimit 1465 a 1500-byte request goes over TCP and a 1000-byte one starts
    * over UDP; a limit of zero or below never selects TCP here.
    */
   public String send(String realm) throws IOException, KrbException {
      return this.send(realm, udpLimit > 0 && this.request != null && this.request.length > udpLimit);
   }

   /**
    * Returns the KDC that answered, or null when no request has been set.
    */
   public String send(String realm, boolean useTcp) throws IOException, KrbException {
      if (this.request == null) {
         return null;
      } else {
         Config cfg = Config.getInstance();
         Exception lastExc = null;
         if (realm == null) {
            realm = cfg.getDefaultRealm();
            if (realm == null) {
               throw new KrbException(60, encodedStrings[13], false);
            }
         }

         String kdcList = cfg.getKDCList(realm);
         if (kdcList == null) {
            throw new KrbException(60, encodedStrings[12], new String[]{realm});
         } else {
            String kdc = null;

            // Try each KDC of the realm until one of them answers
            for(StringTokenizer st = new StringTokenizer(kdcList); st.hasMoreTokens(); ) {
               kdc = st.nextToken();

               // A failure is remembered and the next KDC is tried; success breaks out, so kdc
               // names the server that answered.
               try {
                  this.send(realm, kdc, useTcp);
               } catch (Exception e) {
                  lastExc = e;
                  continue;
               }
               break;
            }

            // With no response, the last stored exception is rethrown as one of the two checked
            // types the inner send declares; when none was recorded, an IOException is reported
            // through I18NException.
            if (this.response == null) {
               if (lastExc != null) {
                  if (lastExc instanceof IOException) {
                     throw (IOException)lastExc;
                  } else {
                     throw (KrbException)lastExc;
                  }
               } else {
                  I18NException.throwIOException(encodedStrings[11]);
               }
            }

            return kdc;
         }
      }
   }

   /**
    * Port stays 88, the standard Kerberos port, unless the part after ':' parses to a positive
    * number, e.g. "kdc1:750" uses 750 while "kdc1:abc" or "kdc1:0" uses 88.
    */
   public void send(String realm, String kdc, boolean useTcp) throws IOException, KrbException {
      if (this.request == null) {
         return;
      }

      int port = 88;
      int timeout = this.realmTimeout(realm);
      StringTokenizer hostAndPort = new StringTokenizer(kdc, ":");
      String host = hostAndPort.nextToken();
      if (hostAndPort.hasMoreTokens()) {
         int parsedPort = parseNonNegative(hostAndPort.nextToken());
         if (parsedPort > 0) {
            port = parsedPort;
         }
      }

      (new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[1])).out(Krb5Debug.KDC, encodedStrings[10] + host + ((useTcp) ? encodedStrings[9] : encodedStrings[8]) + port + encodedStrings[7] + timeout + encodedStrings[6] + MAX_TRIES + encodedStrings[5] + this.request.length);
      // Running the exchange as a privileged action means socket permissions are checked against
      // this code rather than its callers.
      KdcExchange client = new KdcExchange(host, port, useTcp, timeout, this.request);

      try {
         this.response = (byte[])AccessController.doPrivileged(client);
         (new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[1])).out(Krb5Debug.KDC, encodedStrings[4] + ((this.response != null) ? this.response.length : 0));
      } catch (PrivilegedActionException pae) {
         // Unwraps the exchange's checked exception so callers see the original IOException or
         // KrbException.
         Exception e = pae.getException();
         if (e instanceof IOException) {
            throw (IOException)e;
         }

         throw (KrbException)e;
      }

      Krb5Debug debugger = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[1]);
      debugger.out(Krb5Debug.KDC, encodedStrings[4] + ((this.response != null) ? this.response.length : 0));
      debugger.out(Krb5Debug.KDC, encodedStrings[3] + (new HexDumpEncoder()).encodeBuffer(this.response));
   }

   /**
    * A failed lookup or a value that is not positive falls back to defaultTimeout; e.g. a
    * configured "5000" gives 5000, while "0" gives the default.
    */
   private int realmTimeout(String realm) {
      int timeout = defaultTimeout;
      if (realm == null) {
         return timeout;
      } else {
         int configured = -1;

         try {
            configured = parseNonNegative(Config.getInstance().getDefault(encodedStrings[0], realm));
         } catch (Exception e) {
         }

         if (configured > 0) {
            timeout = configured;
         }

         return timeout;
      }
   }

   /**
    * Null, unparsable text and negatives all give -1, so callers can treat anything not above zero
    * as unset.
    */
   private static int parseNonNegative(String s) {
      if (s == null) {
         return -1;
      } else {
         int result = -1;

         try {
            result = Integer.parseInt(s);
         } catch (Exception e) {
            return -1;
         }

         return result >= 0 ? result : -1;
      }
   }

   static {
      // Configuration errors are ignored so class loading cannot fail; the timeout then falls back
      // to 30000 and udpLimit stays -1.
      int timeout = -1;

      try {
         Config cfg = Config.getInstance();
         timeout = parseNonNegative(cfg.getDefault(encodedStrings[0], decodeString(xorToChars(""))));
         udpLimit = parseNonNegative(cfg.getDefault(decodeString(xorToChars("")), decodeString(xorToChars(""))));
      } catch (Exception e) {
      }

      if (timeout > 0) {
         defaultTimeout = timeout;
      } else {
         defaultTimeout = 30000;
      }

   }

   // First step of string decoding: single characters get an extra XOR
   private static char[] xorToChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 112;
      }

      return chars;
   }

   // Second step of string decoding: XOR with a repeating five-value key
   private static String decodeString(char[] chars) {
      // The key cycles by position: indexes 0, 5, 10 use 5, indexes 1, 6 use 94, and so on;
      // interning lets equal results share one instance.
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 94;
            break;
         case 2:
            key = 70;
            break;
         case 3:
            key = 89;
            break;
         default:
            key = 112;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
