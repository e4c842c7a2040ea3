package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Token that unwraps a Kerberos V5 wrap token whose data is read from an
 * InputStream.
 */
class Krb5InputStreamToken extends Krb5Token {

	private InputStream input;

	private static final String[] messages = {decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray())};

	/**
	 * Constructs a token that reads the data to unwrap from the given stream.
	 * 
	 * @param tokenId
	 *            the token type.
	 * @param token
	 *            the token bytes.
	 * @param is
	 *            the stream holding the data; must not be null.
	 * @param prop
	 *            the message properties.
	 * @exception GSSException
	 *                If the stream is null.
	 * @see GSSException
	 * @see MessageProp
	 */
	protected Krb5InputStreamToken(int tokenId, byte token[],
			InputStream is, MessageProp prop, int mech, boolean master,
			EncryptionKey key) throws GSSException {
		super(tokenId, token, prop, mech, master, key);
		if (is == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[2]);
		} else
			input = is;

	}

	/**
	 * Unwraps the data read from the input stream up to its end.
	 * 
	 * @return the unwrapped result.
	 * @exception GSSException
	 *                If this is not a wrap token or the stream cannot be read.
	 * @see GSSException
	 * @see UnwrapResult
	 */
	@Override
	UnwrapResult unwrapInput() throws GSSException {
		// only wrap tokens can be unwrapped
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0], new Integer[] { new Integer(tokenType) });
		byte data[] = null;
		try {
			data = input.readAllBytes();
		} catch (IOException ie) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[1]);
		}
		return unwrapBytes(data);
	}

	// XOR-decodes the string constants with a five-value key
	private static String decodeString(char[] chrs) {
		char forMask = 0;
		char[] charsForMask = chrs;
		for(int i=0; i < charsForMask.length; i++) {
			char tempChar = chrs[i];
			
			switch (i%5) {
			case 0:
				forMask = 57;
				break;
			case 1:
				forMask = 125;
				break;
			case 2:
				forMask = 78;
				break;
			case 3:
				forMask = 86;
				break;
			default:
				forMask = 37;
			}
			
			charsForMask[i] = (char) (tempChar ^ forMask);
		}
		
		String result = new String(charsForMask);
		return result.intern();
	}
}
