/*
 * Carries one request to one KDC host and port as a privileged action whose run() returns the
 * reply bytes. Over UDP it makes up to three attempts, each with a fresh UDPClient, then falls
 * back to up to three TCP attempts if none replied; with useTcp set it goes straight to TCP. Every
 * client is closed in a finally block, and only the third TCP IOException reaches the caller.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Performs UDP/TCP exchanges
 */
class KdcExchange implements PrivilegedExceptionAction {
   private String host;
   private int port;
   private boolean useTcp;
   private int timeout;
   private byte[] request;
   private static final String[] encodedStrings;

   public KdcExchange(String host, int port, boolean useTcp, int timeout, byte[] request) {
      this.host = host;
      this.port = port;
      this.useTcp = useTcp;
      this.timeout = timeout;
      this.request = request;
   }

   /**
    * The returned Object is the reply byte array, which KdcClient casts back to byte[].
    */
   public Object run() throws IOException, KrbException {
      byte[] reply = null;
      TCPClient tcpClient;
      if (!this.useTcp) {
         for(int attempt = 1; attempt <= 3; ++attempt) {
            UDPClient udpClient = new UDPClient(this.host, this.port, this.timeout);

            // Sending sits outside the try, so an IOException from send leaves run() at once
            // without retry or TCP fallback.
            udpClient.send(this.request);

            try {
               reply = udpClient.receive();
               break;
            } catch (IOException e) {
               // Failed receives are swallowed; after the third one reply is null, which triggers
               // the TCP fallback below.
               if (attempt == 3) {
                  reply = null;
               }
            } finally {
               if (udpClient != null) {
                  udpClient.close();
               }

            }
         }

         // No answer over UDP: fall back to TCP
         if (reply == null) {
            (new Krb5Debug(encodedStrings[0] + Thread.currentThread().getName() + encodedStrings[2])).out(Krb5Debug.KDC, encodedStrings[1]);

            for(int attempt = 1; attempt <= 3; ++attempt) {
               // Reset each attempt so the finally block closes only a client created in this
               // attempt; if construction throws there is nothing to close.
               tcpClient = null;

               try {
                  tcpClient = new TCPClient(this.host, this.port, this.timeout);
                  tcpClient.send(this.request);
                  reply = tcpClient.receive();
                  break;
               } catch (IOException e) {
                  if (attempt == 3) {
                     throw e;
                  }
               } finally {
                  if (tcpClient != null) {
                     tcpClient.close();
                  }

               }
            }
         }
      } else {
         for(int attempt = 1; attempt <= 3; ++attempt) {
            tcpClient = null;

            try {
               tcpClient = new TCPClient(this.host, this.port, this.timeout);
               tcpClient.send(this.request);
               reply = tcpClient.receive();
               break;
            } catch (IOException e) {
               // Earlier failures are retried; e.g. two failed connects followed by a good one
               // still return that reply.
               if (attempt == 3) {
                  throw e;
               }
            } finally {
               if (tcpClient != null) {
                  tcpClient.close();
               }

            }
         }
      }

      return reply;
   }

   // Decodes a string by XOR with a repeating five-value key
   private static String decodeString(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 91;
            break;
         case 1:
            key = 126;
            break;
         case 2:
            key = 44;
            break;
         case 3:
            key = 44;
            break;
         default:
            key = 27;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Decoded once: indexes 0 and 2 wrap the thread name in debug output, and index 1 is the
      // fallback message.
      String[] strings = new String[3];
      strings[0] = decodeString("".toCharArray());
      strings[1] = decodeString("".toCharArray());
      strings[2] = decodeString("".toCharArray());
      encodedStrings = strings;
   }
}
