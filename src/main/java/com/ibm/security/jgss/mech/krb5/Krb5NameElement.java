package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.PlatformCharsetCheck;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi
{
	private PrincipalName principal = null;
	private Debug debug = new Debug();
	private Oid nameType = null;
	private static Oid krb5NameTypeOid;
	private static Charset charset;
	private static final Oid supportedNameTypes[];
	private static final String[] strings = {decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars(""))};
	public Provider getProvider()
	{
		return Krb5MechFactory.getKrb5Provider();
	}
	public boolean equals(GSSNameSpi gssnamespi) throws GSSException
	{
		if(gssnamespi == null || !(gssnamespi instanceof Krb5NameElement) || isAnonymousName() || gssnamespi.isAnonymousName())
			return false;
		Krb5NameElement krb5nameelement = (Krb5NameElement)gssnamespi;
		if(principal != null && krb5nameelement.principal != null)
			return principal.equals(krb5nameelement.principal);
		else
			return false;
	}
	public byte[] export() throws GSSException
	{
		if(principal == null)
			return new byte[0];
		try
		{
			String s = principal.toString();
			byte abyte0[];
			if(PlatformCharsetCheck.useAlternateCharset())
			{
				charset = Charset.forName(strings[12]);
				abyte0 = s.getBytes(charset);
			} else
			{
				charset = Charset.forName(strings[11]);
				abyte0 = s.getBytes(charset);
			}
			// 4-byte big-endian length followed by the name bytes
			int i = abyte0.length;
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			bytearrayoutputstream.write(i >>> 24 & 0xff);
			bytearrayoutputstream.write(i >>> 16 & 0xff);
			bytearrayoutputstream.write(i >>> 8 & 0xff);
			bytearrayoutputstream.write(i >>> 0 & 0xff);
			bytearrayoutputstream.write(abyte0, 0, i);
			return bytearrayoutputstream.toByteArray();
		}
		catch(Exception exception)
		{
			I18NException.throwGSSException(3, 0, strings[10], new String[] {
				exception.toString()
			});
		}
		return null;
	}
	public Oid getMechanism()
	{
		return Krb5MechFactory.getKrb5MechOid();
	}
	public String toString()
	{
		if(principal != null)
			return principal.toString();
		else
			return null;
	}
	public boolean isAnonymousName()
	{
		if(nameType != null && nameType.equals(GSSName.NT_ANONYMOUS))
			return true;
		else
			return false;
	}
	static Oid[] getSupportedNameTypes()
	{
		return supportedNameTypes;
	}
	private PrincipalName parseExportedName(byte abyte0[]) throws GSSException
	{
		int i = 0;
		if(abyte0.length < i + 4)
			I18NException.throwGSSException(3, 0, strings[16], new Integer[] {
				new Integer(abyte0.length)
			});
		int j = ((abyte0[i + 0] & 0xff) << 24) + ((abyte0[i + 1] & 0xff) << 16) + ((abyte0[i + 2] & 0xff) << 8) + ((abyte0[i + 3] & 0xff) << 0);
		i += 4;
		if(j < 0 || abyte0.length - i < j)
			I18NException.throwGSSException(3, 0, strings[16], new Integer[] {
				new Integer(abyte0.length)
			});
		byte abyte1[] = new byte[j];
		System.arraycopy(abyte0, i, abyte1, 0, j);
		String s = null;
		try
		{
			if(PlatformCharsetCheck.useAlternateCharset())
				s = new String(abyte1, strings[12]);
			else
				s = new String(abyte1, strings[15]);
		}
		catch(Exception exception)
		{
			s = new String(abyte1);
		}
		debug.out(5, strings[14] + s);
		PrincipalName principalname = null;
		try
		{
			principalname = new PrincipalName(s);
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(3, krbexception.returnCode(), strings[13], new String[] {
				krbexception.toString()
			});
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(3, 0, strings[17], new String[] {
				exception1.toString()
			});
		}
		return principalname;
	}
	private void setNameAndType(String s, Oid oid) throws GSSException
	{
		if(s == null)
			I18NException.throwGSSException(3, 0, strings[0]);
		if(oid == null)
			oid = GSSName.NT_USER_NAME;
		else
		if(!oid.containedIn(getSupportedNameTypes()))
			I18NException.throwGSSException(4, 0, strings[1], new String[] {
				oid.toString()
			});
		nameType = oid;
		resolveName(s, oid);
	}
	Krb5NameElement(String s, Oid oid)
		throws GSSException
	{
		setNameAndType(s, oid);
	}
	Krb5NameElement(byte abyte0[], Oid oid)
		throws GSSException
	{
		if(abyte0 == null)
			I18NException.throwGSSException(3, 0, strings[0]);
		if(oid != null && oid.equals(GSSName.NT_EXPORT_NAME))
		{
			principal = parseExportedName(abyte0);
			return;
		}
		String s = null;
		try
		{
			if(PlatformCharsetCheck.useAlternateCharset())
				s = new String(abyte0, strings[12]);
			else
				s = new String(abyte0, strings[15]);
		}
		catch(UnsupportedEncodingException unsupportedencodingexception)
		{
			s = new String(abyte0);
		}
		setNameAndType(s, oid);
	}
	Krb5NameElement(PrincipalName principalname) throws GSSException
	{
		if(principalname == null)
			I18NException.throwGSSException(3, 0, strings[0]);
		principal = principalname;
		if(principal != null)
			try
			{
				int i = principal.getNameType();
				debug.out(5, strings[19] + i);
				nameType = nameTypeFromKrb5Type(i);
			}
			catch(Exception exception)
			{
				nameType = null;
			}
	}
	private void resolveName(String s, Oid oid)
		throws GSSException
	{
		String s1 = s;
		if(oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
		{
			debug.out(5, strings[24] + s);
			if(isServiceWithRealm(s))
			{
				debug.out(5, s + strings[29]);
			} else
			{
				String s2 = canonicalizeHost(s);
				debug.out(5, strings[28] + s2);
				int i;
				if((i = s2.indexOf('@')) == -1)
				{
					String s3 = strings[27];
					I18NException.throwGSSException(3, 0, strings[26], new String[] {
						s3, s2
					});
				}
				String s4 = s2.replace('@', '/');
				s1 = s4.substring(i + 1);
				int j = s1.lastIndexOf(':');
				if(j > 0)
					s1 = s1.substring(0, j);
				debug.out(5, strings[25] + s1);
				String s5 = resolveRealm(s1);
				if(s5 == null)
					I18NException.throwGSSException(3, 0, strings[23], new String[] {
						s4
					});
				debug.out(5, strings[21] + s5);
				s = s4 + "@" + s5;
				s1 = s4;
			}
		} else
		if(oid.equals(GSSName.NT_USER_NAME))
		{
			Config config = null;
			try
			{
				config = Config.getInstance();
			}
			catch(Exception exception)
			{
				I18NException.throwGSSException(11, 0, strings[4], new String[] {
					exception.toString()
				});
			}
			if(s.indexOf('@') == -1)
			{
				String s6 = strings[2];
				s = s + "" + config.getDefault(s6, strings[6]);
			}
		}
		int k = krb5TypeFromNameType(oid);
		try
		{
			checkRealmPermission(new PrincipalName(s1, k));
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(11, 0, strings[17], new String[] {
				exception1.toString()
			});
		}
		try
		{
			principal = new PrincipalName(s, k);
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(3, krbexception.returnCode(), strings[13], new String[] {
				krbexception.toString()
			});
		}
		catch(Exception exception2)
		{
			I18NException.throwGSSException(3, 0, strings[17], new String[] {
				exception2.toString()
			});
		}
		debug.out(5, strings[22] + principal.toString());
	}
	private void checkRealmPermission(PrincipalName principalname)
		throws GSSException
	{
		if(principalname.isRealmDeduced() && !Realm.AUTODEDUCEREALM)
		{
			SecurityManager securitymanager;
			if((securitymanager = System.getSecurityManager()) != null)
				try
				{
					securitymanager.checkPermission(new ServicePermission("" + principalname.getRealmAsString(), ""));
				}
				catch(SecurityException securityexception)
				{
					throw new GSSException(11);
				}
		}
	}
	public Oid getStringNameType()
	{
		return nameType;
	}
	private static Oid nameTypeFromKrb5Type(int i)
		throws GSSException
	{
		Oid oid = null;
		switch(i)
		{
		case 0:
		case 1:
			oid = GSSName.NT_USER_NAME;
			break;

		case 3:
			oid = GSSName.NT_HOSTBASED_SERVICE;
			break;

		case 2:
		default:
			I18NException.throwGSSException(4, 0, strings[20], new Integer[] {
				new Integer(i)
			});
			break;
		}
		return oid;
	}
	private static int krb5TypeFromNameType(Oid oid)
		throws GSSException
	{
		if(oid.equals(GSSName.NT_USER_NAME) || oid.equals(krb5NameTypeOid))
			return 1;
		if(oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
			return 3;
		else
			return 0;
	}
	private boolean isServiceWithRealm(String s)
	{
		int i = s.indexOf('/');
		if(i <= 0)
			return false;
		if(s.indexOf('@', i) > i)
			return true;
		else
			return false;
	}
	private String resolveRealm(String s)
		throws GSSException
	{
		Config config = null;
		try
		{
			config = Config.getInstance();
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(11, 0, strings[4], new String[] {
				krbexception.toString()
			});
		}
		String s1 = config.getDefault(s, strings[8]);
		if(s1 == null)
			s1 = getDefaultRealm();
		if(s1 == null)
		{
			String s2 = null;
			debug.out(5, strings[7]);
			int i = s.indexOf('.');
			if(i != -1)
				s2 = s.substring(i);
			if(s2 != null)
			{
				debug.out(5, strings[5] + s2);
				s1 = config.getDefault(s2, strings[8]);
				if(s1 == null)
				{
					debug.out(5, strings[3]);
					s1 = s2.substring(1).toUpperCase();
				}
			} else
			{
				debug.out(5, strings[9]);
				s1 = config.getDefault(strings[2], strings[6]);
			}
		}
		return s1;
	}
	private String canonicalizeHost(String s)
		throws GSSException
	{
		try
		{
			String s1 = (new Character('@')).toString();
			int i;
			String s3;
			String s4;
			if((i = s.indexOf('@')) == -1)
			{
				s3 = InetAddress.getLocalHost().getHostName();
				s4 = s;
			} else
			{
				if(s.startsWith(s1) || s.endsWith(s1))
					I18NException.throwGSSException(3, 0, strings[34], new String[] {
						s, s1
					});
				if(s.charAt(i - 1) == '\\')
					I18NException.throwGSSException(3, 0, strings[32], new String[] {
						s, s1
					});
				if(s.indexOf('@', i + 1) != -1)
					I18NException.throwGSSException(3, 0, strings[35], new String[] {
						s, s1
					});
				s3 = s.substring(i + 1);
				s4 = s.substring(0, i);
			}
			String s5 = null;
			if(Config.getInstance().useDNS_Realm())
			{
				try
				{
					InetAddress inetaddress = InetAddress.getByName(s3);
					String s6 = inetaddress.getHostAddress();
					inetaddress = InetAddress.getByName(s6);
					s5 = inetaddress.getHostName();
					debug.out(5, strings[33] + s5);
				}
				catch(Exception exception)
				{
					debug.out(5, strings[31]);
				}
				if(s5 != null)
					s3 = s5;
			}
			return s4 + s1 + s3.toLowerCase();
		}
		catch(GSSException gssexception)
		{
			throw gssexception;
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(11, 0, strings[30], new String[] {
				exception1.toString()
			});
		}
		return null;
	}
	String getRealm()
	{
		String s = null;
		if(principal != null)
			s = principal.getRealmString();
		if(s == null)
			s = getDefaultRealm();
		return s;
	}
	PrincipalName getPrincipalName()
	{
		return principal;
	}
	static String principalStringOf(String s)
		throws GSSException
	{
		return parsePrincipalName(s).toString();
	}
	static PrincipalName parsePrincipalName(String s)
		throws GSSException
	{
		String s1 = s;
		if(s1 == null)
			s1 = strings[18];
		Krb5NameElement krb5nameelement = new Krb5NameElement(s1, GSSName.NT_HOSTBASED_SERVICE);
		return krb5nameelement.getPrincipalName();
	}
	static String getDefaultRealm()
	{
		Config config = null;
		String s = null;
		try
		{
			config = Config.getInstance();
		}
		catch(KrbException krbexception)
		{
			return null;
		}
		try
		{
			s = config.getDefaultRealm();
		}
		catch(KrbException krbexception1) { }
		return s;
	}

	static 
	{
		try 
		{
			krb5NameTypeOid = new Oid(strings[36]);
		} 
		catch(Exception exception) 
		{
			Debug debug;
			(debug = new Debug()).out(5, decodeString(toXorChars("")) + exception);
		}
		supportedNameTypes = (new Oid[] {
			GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5NameTypeOid
		});
	}
	// single-character constants get an extra XOR before decoding
	private static char[] toXorChars(String str) 
	{
		char[] strc, strc1 = strc = str.toCharArray();
		while(strc1.length < 2) 
		{
			if (strc1.length == 0) {
				return strc;
			}
			else {
				strc1[0] ^= 36;
				return strc;
			}
		}
		return strc;
	}

	// XOR-decodes the string constants with a five-value key
	private static String decodeString(char[] chrs) {
		char forMask = 0;
		char[] charsForMask = chrs;
		for(int i=0; i < charsForMask.length; i++) {
			char tempChar = chrs[i];
			
			switch (i%5) {
			case 0:
				forMask = 99;
				break;
			case 1:
				forMask = 93;
				break;
			case 2:
				forMask = 26;
				break;
			case 3:
				forMask = 71;
				break;
			default:
				forMask = 36;
			}
			
			charsForMask[i] = (char) (tempChar ^ forMask);
		}
		
		String result = new String(charsForMask);
		return result.intern();
	}
}
