package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCharsetCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {

    //------------------------------Constants--------------------------------//

    // Key usage values.
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;

    // Key derivation labels.
    public static final byte KD_CHECKSUM      = (byte) 0x99;
    public static final byte KD_ENCRYPTION    = (byte) 0xAA;
    public static final byte KD_INTEGRITY     = (byte) 0x55;
    
    public static final int KEY_SIZE      = 24;  // In octets.
    public static final int NFOLD_SIZE    = 21;  // In octets, 168 bits.
    public static final int BLOCK_SIZE    =  8;  // In octets, 64 bits.
    public static final int SHA1_DIGEST_SIZE = 20;  // In octets, 160 bits.

    private static final byte [] KERBEROS = {};
    
    private static final byte [] ZERO_IV = {     // In octets, 64 bits.
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    };

    private static String DES3 = decodeString(decodeChars(""));

	//----------------------------Member Variables---------------------------//
	//temporarily holds decrypted data
	private byte[] decrypted = null;

     /**
     * Returns the etype for this crypto system.
	 * @return etype 
     */
    public int eType() {
        return 16;
    }

    public final byte[] decryptedData(byte [] cipher) {
        return decrypted;
    }

    public int confounderSize() {
        return BLOCK_SIZE;
    }

    public int minimumPadSize() {
	return 0;
    }

    public int blockSize() {
        return BLOCK_SIZE;
    }
    
    public byte[] calculateChecksum(byte[] baseKey, int usage)
    throws KrbCryptoException
    {
    	return null;    
    }

	public int checksumSize() {
	        return -1;
	}

	public int checksumType() {
	        return -1;
	}

	public int keyType() {
	        return 16;
	}

	public int keySize() {
	        return KEY_SIZE;
	}

    //-----------------------------Operations--------------------------------//

    /**
     * Not supported by this encryption type.
     *
     * @param plain the plain-text data.
     * @param key the secret key.
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                if an error occurs.
     * @return nothing; an exception is always thrown.
     */
    public final byte[] encrypt(byte[] plain, byte[] key) throws KrbCryptoException { 
	I18NException.throwUnsupportedOperationException(strings[0]);
	return null;
    }

    /** 
     * Not supported by this encryption type.
     *
     * @param plain the plain-text data.
     * @param key the secret key.
     * @param ivec the initialization vector.
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                 if an error occurs.
     */
    public final byte[] encrypt(byte[] plain, byte[] key, byte [] ivec) throws KrbCryptoException { 
	I18NException.throwUnsupportedOperationException(strings[0]);
	return null;
    }

    /**
     * Not supported by this encryption type.
     *
     * @param cipher the cipher data.
     * @param key the secret key.
     * @exception com.ibm.security.krb5.internal.KrbApErrException
     *                if the checksum does not match the expected value.
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                 if another error occurs.
     */
    public final void decrypt(byte[] cipher, byte[] key)
				throws KrbApErrException, KrbCryptoException {
	I18NException.throwUnsupportedOperationException(strings[0]);
	
    }

    /** 
     * Not supported by this encryption type.
     *
     * @param cipher the cipher data.
     * @param key the secret key.
     * @param ivec the initialization vector.
     * @exception com.ibm.security.krb5.internal.KrbApErrException
     *                if the checksum does not match the expected value
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                if another error occurs.
     */
    public final void decrypt(byte[] cipher, byte[] key, byte [] ivec)
	throws KrbApErrException, KrbCryptoException {
	I18NException.throwUnsupportedOperationException(strings[0]);

    }

	/**
     * Encrypt the specified data using the specified key and a zero
     * initialization vector.
     *
     * @param data the plain-text data to encrypt.
     * @param key the secret key used for encryption.
	 * @param usage see definitions above starting with KD_*.
     * @exception KrbCryptoException if an error occurs.
     * @return the cipher-text data.
     */
    public final byte[] encrypt(byte[] data, byte [] key, int usage )
		throws KrbCryptoException {
	return encrypt(data, key, null, usage);
    }

	/**
     * Encrypt the specified data using the specified key and the optionally
     * specified initialization vector.
     *
     * @param data the plain-text data to encrypt.
     * @param key the secret key used for encryption.
     * @param ivec the initialization vector; if null, a vector of zeros is used.
	 * @param usage see definitions above starting with KD_*.
     * @exception KrbCryptoException if an error occurs.
     * @return the cipher-text data followed by its HMAC.
     */
    public final byte[] encrypt(byte[] data, byte [] key, byte [] ivec, int usage )
		throws KrbCryptoException {
  
        if (Krb5Debug.on(7))
            (new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1])).out(
                7, (DES3 + strings[4] + usage));
	    
	    checkInputs(data, key, ivec, usage);

        if (ivec == null)
            ivec = ZERO_IV;

        byte [] ki = null;
        byte [] ke = null;
        try {
            byte [] kausage = new byte[5];
            byte [] paddedData = null;
            byte [] ai, ci, output;

            intToBytesMSBF(usage, kausage);
            kausage[4] = KD_ENCRYPTION;
            ke = deriveKey(key, kausage);
            kausage[4] = KD_INTEGRITY;
            ki = deriveKey(key, kausage);
            
            // pad the data up to a multiple of the block size
            int remainder = data.length % BLOCK_SIZE;
            int paddedsize = 0;
            if (remainder != 0) {
            	paddedsize = BLOCK_SIZE - remainder;
            }
            
           byte [] confounder = Confounder.bytes(BLOCK_SIZE); 
           paddedData = new byte[confounder.length+data.length+paddedsize];
                
           System.arraycopy(confounder, 0, paddedData, 0, confounder.length);
           System.arraycopy(data, 0, paddedData, confounder.length, data.length);
           if (paddedsize != 0) {
           	Arrays.fill(paddedData, confounder.length+data.length, 
           		paddedData.length, (byte)0);
           }                 
            
            //Perform the encryption
           ci = des3encrypt(paddedData, ivec, ke, Cipher.ENCRYPT_MODE);
           //perform the hash
           ai = hmacSha1 (paddedData, ki);
            //concatentate the outputs
            output = new byte[ci.length+ai.length];
            System.arraycopy(ci, 0, output, 0, ci.length);
            System.arraycopy(ai, 0, output, ci.length, ai.length);
	
            if (Krb5Debug.on(7)) {
               	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
               	debug.out(7, (DES3 + strings[2]));
               	debug.out(7, output);
            }
            return output;
        }
		catch(KrbCryptoException e){
			throw e;
		}
		catch(Exception ex) {
			throw new KrbCryptoException( ex.toString(),true);
		}
		finally{
			if(ke != null)	
				Arrays.fill(ke, (byte) 0);
			if(ki != null)
				Arrays.fill(ki, (byte) 0);
		}	
    }

    /** 
     * Decrypt cipher-text using the specified key and a zero
     * initialization vector.
     *
     * @param cipher the cipher data to decrypt.
     * @param key the secret key to use for decryption.
	 * @param usage see definitions above starting with KD_*.
     * @exception com.ibm.security.krb5.internal.KrbApErrException
     *                if the checksum does not match the expected value
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                if another error occurs.
     */
    public final void decrypt(byte[] cipher, byte[] key, int usage)
	throws KrbApErrException, KrbCryptoException {
	decrypt(cipher, key, null, usage);
    }
    
    
    /** 
     * Decrypt cipher-text using the specified key and
     * initialization vector. The result is available from decryptedData.
     *
     * @param cipher the cipher data to decrypt.
     * @param key the secret key to use for decryption.
     * @param ivec the initialization vector to use for decryption. If null,
     *             a vector of zeros is used.
	 * @param usage see definitions above starting with KD_*.
     * @exception com.ibm.security.krb5.internal.KrbApErrException
     *                if the checksum does not match the expected value
     * @exception com.ibm.security.krb5.internal.crypto.KrbCryptoException
     *                if another error occurs.
     */
    public final void decrypt(byte[] cipher, byte[] key, byte [] ivec, int usage)
	throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            (new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1])).out(
                7, (DES3 + strings[23] + usage));
	    }
	    checkInputs(cipher, key, ivec, usage);
	    
        byte [] kausage = new byte[5];
    	byte [] ki = null;
    	byte [] ke =null;
    	byte [] ai, ci,message;
    	//check the length of the cipher
    	if(cipher.length < SHA1_DIGEST_SIZE) 
    		{
    			I18NException.throwIllegalArgumentException(strings[21]); 
    		}
    		
    	if (ivec == null)
        	ivec = ZERO_IV;

        try {            
      	   	intToBytesMSBF(usage, kausage);
	    	kausage[4] = KD_ENCRYPTION;
	    	ke = deriveKey(key, kausage);
          	int cipherLength = cipher.length-SHA1_DIGEST_SIZE;
    		
          	ci = new byte[cipherLength];
          	System.arraycopy(cipher, 0, ci, 0, cipherLength);
          	
	   		message = des3encrypt(ci, ivec, ke, Cipher.DECRYPT_MODE);
            kausage[4] = KD_INTEGRITY;
            ki = deriveKey(key, kausage);
            ai = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, cipherLength, ai, 0, SHA1_DIGEST_SIZE);
            byte [] hmac =  hmacSha1(message, ki);
		    if(MessageDigest.isEqual(hmac, ai) == false)
			    {
				    if (Krb5Debug.on(7)) {
				    	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
				    	debug.out(7, (DES3 + strings[20]));
				    	debug.out(7,(DES3 + strings[19] + 
				    	new HexDumpEncoder().encodeBuffer(ai)));
				    }
				
				    throw new KrbApErrException(31);
			    }
			    
	    	//remove the confounder
	    	if( message.length < BLOCK_SIZE)
	    	{
	    		throw new KrbApErrException(31, 
	    				strings[18], null);
	    	}
	    	byte [] new_message = new byte[message.length - BLOCK_SIZE];
	        System.arraycopy(message, BLOCK_SIZE, new_message, 0, new_message.length);
	        decrypted = new_message;
		    if (Krb5Debug.on(7)) {
		    	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
		    	debug.out(7, (DES3 + strings[22]));
		    }
		}
		catch(KrbCryptoException | KrbApErrException e){
			throw e;
		}
		catch(Exception ex) {
			throw new KrbCryptoException( ex.toString(),true);
		}
		finally{
			if(ke != null)	
				Arrays.fill(ke, (byte) 0);
			if(ki != null)
				Arrays.fill(ki, (byte) 0);
		}	
    }
    
    
    /**
     * Checks the correctness of the inputs to the encryption and decryption functions.
     * 
     * @param data encrypted data or plain text data
     * @param key session key or derived key 
     * @param ivec initial vector
     * @param usage key usage value
     */
    private void checkInputs(byte[] data, byte[] key, byte[]ivec, int usage ) {
        if( data == null ) {
            I18NException.throwIllegalArgumentException(strings[24]);
        }
        
        if( key == null ) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }

        if(key.length != KEY_SIZE) {
        	I18NException.throwIllegalArgumentException(strings[13], new Integer[] 
        	  { new Integer(KEY_SIZE), new Integer(key.length) } ); 
        }
        if(ivec != null) {
        	if(ivec.length != BLOCK_SIZE) {
        		I18NException.throwIllegalArgumentException(strings[25], new Integer[] 
        			{ new Integer(BLOCK_SIZE), new Integer(ivec.length) } ); 
        	}
        }
    }
    

    //----------------------DES encryption wrapper method---------------------------//

    /**
     * Performs triple-DES CBC encryption or decryption.
     * 
     * @param data Text to encrypt or decrypt
     * @param ivec Initial vector for CBC; if null, a vector of zeros is used
     * @param key the triple-DES key
     * @param mode the cipher mode, Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    public static final byte[] des3encrypt(byte[] data, byte[] ivec,
			byte[] key, int mode) throws KrbCryptoException {
      	try {
			Cipher cipher = Cipher.getInstance(strings[16]);
			
	    	SecretKeySpec skeySpec = new SecretKeySpec(key, strings[15]);
			if(ivec == null) ivec = ZERO_IV;
    		cipher.init(mode, skeySpec,
    					new IvParameterSpec(ivec), new SecureRandom());
    	
    		byte[] encrypted = cipher.doFinal(data);
            if (Krb5Debug.on(7)) {
            	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
            	debug.out(7, (DES3 + strings[17]));
        	}
		return encrypted;
		}
		catch(Exception  ex) {        	  
			throw new KrbCryptoException( ex.toString(),true);
		}
	}


    /**
     * Performs a one-way hash using HMAC-SHA1.
     * @param data Plain text to hash
     * @param key The checksum key, in this case, K sub i 
     * @return The hashed text
     */
    static final byte [] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {

	    byte[] hmacSha1 = null;
	    try {
	    	// initialise
		    Mac mac = Mac.getInstance(strings[7]);
		    mac.init(new SecretKeySpec(key, strings[6]));
		    mac.update(data);
		    hmacSha1 = mac.doFinal();
		} 
		catch(Exception  ex) {        	  
			throw new KrbCryptoException( ex.toString(),true);
		}
	    if(hmacSha1.length != SHA1_DIGEST_SIZE){
	    	//if the digest size is not what is expected, throw an error
            throw new KrbCryptoException(strings[5],
                    new Integer[] { new Integer(hmacSha1.length), 
                        new Integer(SHA1_DIGEST_SIZE) });
		}
	    if (Krb5Debug.on(7)) {
		  	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
		  	debug.out(7, (DES3 + strings[8]));
		  	debug.out(7, hmacSha1);
			
		}

		return hmacSha1;
	}


    /**
     * Converts an integer to bytes, most significant bits first.
     * @param integer The integer to decompose.
     * @param bytes The byte array to copy to
     */
    static final void intToBytesMSBF(int integer, byte [] bytes) {
        bytes[0] = (byte) (integer >>> 24);
        bytes[1] = (byte) (integer >>> 16);
        bytes[2] = (byte) (integer >>> 8);
        bytes[3] = (byte) integer;
    }

    private static final byte [] intToBytesMSBF(int integer) {
        byte [] bytes = new byte[4];
        bytes[0] = (byte) (integer >>> 24);
        bytes[1] = (byte) (integer >>> 16);
        bytes[2] = (byte) (integer >>> 8);
        bytes[3] = (byte) integer;
        return bytes;
    }

	/**
     * Converts a password to a triple-DES key.
     * @param password Used to create a key
     * @return Returns a key which has been converted from the password
     */
    public static final byte [] stringToKey(String password) 
           throws KrbCryptoException {
        
        if(password == null) {
            I18NException.throwIllegalArgumentException(strings[26]);
        }
        	byte [] folded = new NFold(password).fold(NFOLD_SIZE);
			return deriveKey(makeKey(folded), KERBEROS);
    }
    
    /**
     * Converts a password and an optional salt to a triple-DES key.
     * @param password Used to create a key
     * @param salt The salt appended to the password, may be null
     * @return A key which has been converted from the password
     */
    public static final byte [] stringToKey(String password, String salt) 
           throws KrbCryptoException {
        if (salt == null) {
            return stringToKey(password);
        }
        return stringToKey(password + salt);
    }

	/**
     * Derives a key from the given key and a string label, encoded with
     * a charset chosen for the platform.
     */
    public static final byte [] deriveKey(byte [] key, String label)
       throws KrbCryptoException
       {
       	if (label == null) {
            I18NException.throwIllegalArgumentException(strings[11]);
        }
        byte [] labelBytes = null;
        try {
            if (PlatformCharsetCheck.useAlternateCharset())
            {
                labelBytes = label.getBytes(strings[10]);
            } else {
                labelBytes = label.getBytes(strings[9]);
            }
        } catch (Exception e) {     
        	//if the encoding is not supported then use the platform default
            labelBytes = label.getBytes();
        }
       	return deriveKey(key, labelBytes);
       
       }

	/**
     * Derives a key for the given key usage value.
     * @param key the base key
     * @param usage The key usage value used for the derivation.
     */
    public static final byte [] deriveKey(byte [] key, int usage)
       throws KrbCryptoException 
       {
       	return deriveKey(key, intToBytesMSBF(usage));
       }


    /**
     * Derives a key from the given base key and derivation constant.
     * @param protocolKey the base key
	 * @param usage the derivation constant, for example a 4 octet usage value
	 * followed by a 1 octet label
     */
    public static final byte [] deriveKey(byte [] protocolKey, byte[] usage) throws KrbCryptoException 
    { 
	if (protocolKey == null) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }
        if (usage == null) {
            I18NException.throwIllegalArgumentException(strings[11]);
        }
        if (protocolKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[13],
                    new Integer[] { new Integer(KEY_SIZE), 
                    new Integer(protocolKey.length) });
        }
        byte [] seed = null;
        byte [] block = null;
        byte [] key = new byte[NFOLD_SIZE];
        if (usage.length == BLOCK_SIZE) {
            seed = new byte[BLOCK_SIZE];
            System.arraycopy(usage, 0, seed, 0, BLOCK_SIZE);
        } else {
            NFold nf = new NFold(usage);
        	seed = nf.fold(BLOCK_SIZE);
        	nf = null;
        }
        for(int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            block = des3encrypt(seed, null, protocolKey, Cipher.ENCRYPT_MODE);
            if ((NFOLD_SIZE - i) <= BLOCK_SIZE) {
                System.arraycopy(block, 0, key, i, NFOLD_SIZE - i);
                break;
            } 
            System.arraycopy(block, 0, key, i, BLOCK_SIZE);
            System.arraycopy(block, 0, seed, 0, BLOCK_SIZE);
        }
        Arrays.fill(seed, (byte) 0);
        Arrays.fill(block, (byte) 0);
        block = null;
        seed = null;
        byte [] derivedKey = makeKey(key);
        if (Krb5Debug.on(7)) {
	    	Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
	    	debug.out(7, (DES3 + strings[12]));
		}
		return derivedKey;
    }
 
    /**
     * Changes the size of the key from 21 bytes to a DES3 key of 24 bytes
     * by inserting the parity bytes.
     * @param bytes21 The NFOLD_SIZE byte array to transform
     */
    private static final byte [] makeKey(byte [] bytes21) { 
        
        if( bytes21 == null ) {
            I18NException.throwIllegalArgumentException(strings[28]);
        }
        if( bytes21.length != NFOLD_SIZE ) {
            I18NException.throwIllegalArgumentException(strings[27], new Integer[] 
		                { new Integer(bytes21.length), new Integer(NFOLD_SIZE) } );
        }
        byte [] key = new byte[KEY_SIZE];
        //a DES key is 8 bytes, 7 are used, 1 for parity
        for(int i = 0; i < 3; i++) {
            System.arraycopy(bytes21, i * 7, key, i * 8, 7);
            key[7 + i * 8] = (byte)((key[0 + i * 8] & 0xFF & 1) << 1 |
                                    (key[1 + i * 8] & 0xFF & 1) << 2 |
                                    (key[2 + i * 8] & 0xFF & 1) << 3 |
                                    (key[3 + i * 8] & 0xFF & 1) << 4 |
                                    (key[4 + i * 8] & 0xFF & 1) << 5 |
                                    (key[5 + i * 8] & 0xFF & 1) << 6 |
                                    (key[6 + i * 8] & 0xFF & 1) << 7);
            DesKeyParity.adjust(key, i * 8);
        }
        return key;
    }

	// First step of decoding the obfuscated string constants.
	private static char [] decodeChars(String s) {
		char [] c = s.toCharArray();
		int len;
		do {
			len = c.length;
			if (len != 1) {
				return c;
			}
		} while (len == 0);
		c[0] ^= 105;
		return c;
	}

	// Second step of decoding the obfuscated string constants.
	private static String decodeString(char [] x) {
		char c;
		int len = x.length;
		char [] xs = x;
		
		if ( len != 1) for(int i = 0;; i++) {
            if (i < len) {
                switch(i % 5) {
            	case 0:
                	c = 120;
                	break;
            	case 1:
                	c = 119;
                	break;
            	case 2:
                	c = 61;
                	break;
            	case 3:
                	c = 11;
                	break;
            	default:
                	c = 105;
                	break;
                }
                xs[i] ^= c;
            }
            else return new String(xs).intern();
		}
        else {
            x[0] ^= 120;
            return new String(xs).intern();
        }
	}
    
    private static final String strings[] = {
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
       decodeString(decodeChars("")),
    };    

}
