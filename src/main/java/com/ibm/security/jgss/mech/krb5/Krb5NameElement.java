/*
 * Represents a Kerberos V5 GSS name as a PrincipalName paired with the GSS name-type Oid it was
 * created under. The string and raw-byte constructors both go through setNameAndType, which checks
 * the type and then calls resolveName. resolveName rewrites host-based service names into
 * service/host@realm form or adds a configured default to user names, checks realm permission, and
 * builds the principal. export and parseExportedName write and read a 4-byte big-endian length
 * followed by the encoded principal text. The supported types and the Kerberos name-type Oid are
 * static, shared state set up once in the static initializer.
 */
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
	/**
	 * Null only until a constructor assigns it; export returns an empty array and toString returns
	 * null while it is null.
	 */
	private PrincipalName principal = null;
	private Debug debug = new Debug();
	/**
	 * Left null for exported names and for principals whose Kerberos type has no GSS mapping, so
	 * isAnonymousName is false for them.
	 */
	private Oid nameType = null;
	private static Oid krb5NameTypeOid;
	/**
	 * Static and shared by all instances; export overwrites it on every call and nothing else in
	 * this class reads it.
	 */
	private static Charset charset;
	private static final Oid supportedNameTypes[];
	/**
	 * Message texts, charset names and configuration keys, referred to by position throughout the
	 * class, so the order of entries matters.
	 */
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
	public boolean equals(GSSNameSpi other) throws GSSException
	{
		// An anonymous name is never equal to any name, including itself; a null principal on
		// either side also gives false.
		if(other == null || !(other instanceof Krb5NameElement) || isAnonymousName() || other.isAnonymousName())
			return false;
		Krb5NameElement otherElement = (Krb5NameElement)other;
		if(principal != null && otherElement.principal != null)
			return principal.equals(otherElement.principal);
		else
			return false;
	}
	/**
	 * Returns an empty array when there is no principal; any encoding or stream failure is
	 * reported as BAD_NAME.
	 */
	public byte[] export() throws GSSException
	{
		if(principal == null)
			return new byte[0];
		try
		{
			String principalString = principal.toString();
			byte nameBytes[];
			if(PlatformCharsetCheck.useAlternateCharset())
			{
				charset = Charset.forName(strings[12]);
				nameBytes = principalString.getBytes(charset);
			} else
			{
				charset = Charset.forName(strings[11]);
				nameBytes = principalString.getBytes(charset);
			}
			// 4-byte big-endian length followed by the name bytes
			int nameLength = nameBytes.length;
			ByteArrayOutputStream exported = new ByteArrayOutputStream();
			exported.write(nameLength >>> 24 & 0xff);
			exported.write(nameLength >>> 16 & 0xff);
			exported.write(nameLength >>> 8 & 0xff);
			exported.write(nameLength >>> 0 & 0xff);
			exported.write(nameBytes, 0, nameLength);
			return exported.toByteArray();
		}
		catch(Exception exception)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[10], new String[] {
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
	/**
	 * Reverses export: reads the length prefix, copies that many bytes, decodes them and lets
	 * PrincipalName parse the text.
	 */
	private PrincipalName parseExportedName(byte exportedName[]) throws GSSException
	{
		int offset = 0;
		// At least the 4 prefix bytes must be present, otherwise the length cannot be read.
		if(exportedName.length < offset + 4)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[16], new Integer[] {
				new Integer(exportedName.length)
			});
		// Example: bytes 00 00 01 02 give (1 << 8) + 2 = 258.
		int nameLength = ((exportedName[offset + 0] & 0xff) << 24) + ((exportedName[offset + 1] & 0xff) << 16) + ((exportedName[offset + 2] & 0xff) << 8) + ((exportedName[offset + 3] & 0xff) << 0);
		offset += 4;
		// A first byte of 0x80 or more makes the int negative, and that is rejected here; bytes
		// after the stated length are ignored.
		if(nameLength < 0 || exportedName.length - offset < nameLength)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[16], new Integer[] {
				new Integer(exportedName.length)
			});
		byte nameBytes[] = new byte[nameLength];
		System.arraycopy(exportedName, offset, nameBytes, 0, nameLength);
		String principalString = null;
		try
		{
			if(PlatformCharsetCheck.useAlternateCharset())
				principalString = new String(nameBytes, strings[12]);
			else
				principalString = new String(nameBytes, strings[15]);
		}
		catch(Exception exception)
		{
			// If the named charset cannot be used, the bytes are decoded with the platform default
			// instead of failing.
			principalString = new String(nameBytes);
		}
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[14] + principalString);
		PrincipalName parsedName = null;
		try
		{
			parsedName = new PrincipalName(principalString);
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, krbexception.returnCode(), strings[13], new String[] {
				krbexception.toString()
			});
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[17], new String[] {
				exception1.toString()
			});
		}
		return parsedName;
	}
	/**
	 * A null name is rejected, a null type defaults to NT_USER_NAME, and any type outside
	 * supportedNameTypes is BAD_NAMETYPE.
	 */
	private void setNameAndType(String name, Oid oid) throws GSSException
	{
		if(name == null)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]);
		if(oid == null)
			oid = GSSName.NT_USER_NAME;
		else
		if(!oid.containedIn(getSupportedNameTypes()))
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[1], new String[] {
				oid.toString()
			});
		nameType = oid;
		resolveName(name, oid);
	}
	Krb5NameElement(String name, Oid oid)
		throws GSSException
	{
		setNameAndType(name, oid);
	}
	Krb5NameElement(byte nameBytes[], Oid oid)
		throws GSSException
	{
		if(nameBytes == null)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]);
		// Exported names skip setNameAndType, so nameType is not set and no realm rewriting or
		// permission check takes place.
		if(oid != null && oid.equals(GSSName.NT_EXPORT_NAME))
		{
			principal = parseExportedName(nameBytes);
			return;
		}
		String name = null;
		try
		{
			if(PlatformCharsetCheck.useAlternateCharset())
				name = new String(nameBytes, strings[12]);
			else
				name = new String(nameBytes, strings[15]);
		}
		catch(UnsupportedEncodingException unsupportedencodingexception)
		{
			name = new String(nameBytes);
		}
		// Raw bytes of any other type are decoded to text and then handled the same way as the
		// string constructor.
		setNameAndType(name, oid);
	}
	Krb5NameElement(PrincipalName principalName) throws GSSException
	{
		if(principalName == null)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]);
		principal = principalName;
		if(principal != null)
			try
			{
				int krb5NameType = principal.getNameType();
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19] + krb5NameType);
				// Kerberos types with no GSS mapping throw; the catch below turns that into a null
				// nameType rather than a failed construction.
				nameType = nameTypeFromKrb5Type(krb5NameType);
			}
			catch(Exception exception)
			{
				nameType = null;
			}
	}
	private void resolveName(String name, Oid oid)
		throws GSSException
	{
		String nameToCheck = name;
		if(oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
		{
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[24] + name);
			// Names already in service/host@realm form are used exactly as given, without
			// canonicalization.
			if(isServiceWithRealm(name))
			{
				debug.out(Debug.OPTS_CAT_CREDENTIAL, name + strings[29]);
			} else
			{
				String canonicalName = canonicalizeHost(name);
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[28] + canonicalName);
				int atIndex;
				if((atIndex = canonicalName.indexOf('@')) == -1)
				{
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[26], new String[] {
						strings[27], canonicalName
					});
				}
				// Replacing a single character keeps every index the same, so atIndex found in
				// canonicalName still points just before the host here.
				String serviceAndHost = canonicalName.replace('@', '/');
				String host = serviceAndHost.substring(atIndex + 1);
				int portIndex = host.lastIndexOf(':');
				// portIndex > 0 strips only a trailing ":port"; a colon in the first position is
				// left alone.
				if(portIndex > 0)
					host = host.substring(0, portIndex);
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + host);
				String realm = resolveRealm(host);
				if(realm == null)
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[23], new String[] {
						serviceAndHost
					});
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + realm);
				name = serviceAndHost + "@" + realm;
				// The permission check uses the realm-free service/host form, while the principal
				// is built with the resolved realm added.
				nameToCheck = serviceAndHost;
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
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[] {
					exception.toString()
				});
			}
			// User names that lack '@' get the configured default value appended; other supported
			// types skip both branches and are parsed as given.
			if(name.indexOf('@') == -1)
			{
				name = name + "" + config.getDefault(strings[2], strings[6]);
			}
		}
		int krb5NameType = krb5TypeFromNameType(oid);
		try
		{
			// Permission is checked before the principal is built, so a denied realm leaves
			// principal unset and fails with FAILURE.
			checkRealmPermission(new PrincipalName(nameToCheck, krb5NameType));
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17], new String[] {
				exception1.toString()
			});
		}
		try
		{
			principal = new PrincipalName(name, krb5NameType);
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, krbexception.returnCode(), strings[13], new String[] {
				krbexception.toString()
			});
		}
		catch(Exception exception2)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[17], new String[] {
				exception2.toString()
			});
		}
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22] + principal.toString());
	}
	private void checkRealmPermission(PrincipalName principalName)
		throws GSSException
	{
		// Checks only when the realm was deduced, automatic deduction is off and a security
		// manager is installed; a denial is turned into GSSException FAILURE.
		if(principalName.isRealmDeduced() && !Realm.AUTODEDUCEREALM)
		{
			SecurityManager securityManager;
			if((securityManager = System.getSecurityManager()) != null)
				try
				{
					securityManager.checkPermission(new ServicePermission("" + principalName.getRealmAsString(), ""));
				}
				catch(SecurityException securityexception)
				{
					throw new GSSException(GSSException.FAILURE);
				}
		}
	}
	public Oid getStringNameType()
	{
		return nameType;
	}
	private static Oid nameTypeFromKrb5Type(int krb5NameType)
		throws GSSException
	{
		Oid oid = null;
		switch(krb5NameType)
		{
		// UNKNOWN and PRINCIPAL both map to user names; SRV_HST maps to host-based service;
		// SRV_INST and any other value throw BAD_NAMETYPE.
		case PrincipalName.KRB_NT_UNKNOWN:
		case PrincipalName.KRB_NT_PRINCIPAL:
			oid = GSSName.NT_USER_NAME;
			break;

		case PrincipalName.KRB_NT_SRV_HST:
			oid = GSSName.NT_HOSTBASED_SERVICE;
			break;

		case PrincipalName.KRB_NT_SRV_INST:
		default:
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[20], new Integer[] {
				new Integer(krb5NameType)
			});
			break;
		}
		return oid;
	}
	private static int krb5TypeFromNameType(Oid oid)
		throws GSSException
	{
		// Types with no mapping here, such as export, anonymous or UID names, fall back to
		// KRB_NT_UNKNOWN.
		if(oid.equals(GSSName.NT_USER_NAME) || oid.equals(krb5NameTypeOid))
			return PrincipalName.KRB_NT_PRINCIPAL;
		if(oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
			return PrincipalName.KRB_NT_SRV_HST;
		else
			return PrincipalName.KRB_NT_UNKNOWN;
	}
	/**
	 * "host/a.b@R" gives true; "/a@R" (slash at 0) and "svc@host" (no slash) give false; an '@'
	 * before the slash is not counted.
	 */
	private boolean isServiceWithRealm(String name)
	{
		int slashIndex = name.indexOf('/');
		if(slashIndex <= 0)
			return false;
		if(name.indexOf('@', slashIndex) > slashIndex)
			return true;
		else
			return false;
	}
	/**
	 * Tries in order: the host's entry in configuration, the default realm, the host's domain
	 * entry, then the domain itself uppercased. Example: "web.example.com" with none configured
	 * looks up ".example.com" and then yields "EXAMPLE.COM".
	 */
	private String resolveRealm(String host)
		throws GSSException
	{
		Config config = null;
		try
		{
			config = Config.getInstance();
		}
		catch(KrbException krbexception)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[] {
				krbexception.toString()
			});
		}
		String realm = config.getDefault(host, strings[8]);
		if(realm == null)
			realm = getDefaultRealm();
		if(realm == null)
		{
			String domain = null;
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
			int dotIndex = host.indexOf('.');
			if(dotIndex != -1)
				domain = host.substring(dotIndex);
			if(domain != null)
			{
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[5] + domain);
				realm = config.getDefault(domain, strings[8]);
				if(realm == null)
				{
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[3]);
					realm = domain.substring(1).toUpperCase();
				}
			} else
			{
				// A host without a dot has no domain, so the configured default value is used,
				// which may still be null.
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9]);
				realm = config.getDefault(strings[2], strings[6]);
			}
		}
		return realm;
	}
	private String canonicalizeHost(String name)
		throws GSSException
	{
		try
		{
			String separator = (new Character('@')).toString();
			int atIndex;
			String host;
			String service;
			// With no '@', the whole name is the service and the local machine's host name is used
			// as the host.
			if((atIndex = name.indexOf('@')) == -1)
			{
				host = InetAddress.getLocalHost().getHostName();
				service = name;
			} else
			{
				if(name.startsWith(separator) || name.endsWith(separator))
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[34], new String[] {
						name, separator
					});
				// atIndex is at least 1 here because a leading '@' was already rejected, so this
				// reads the character just before it.
				if(name.charAt(atIndex - 1) == '\\')
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[32], new String[] {
						name, separator
					});
				if(name.indexOf('@', atIndex + 1) != -1)
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[35], new String[] {
						name, separator
					});
				host = name.substring(atIndex + 1);
				service = name.substring(0, atIndex);
			}
			String canonicalHost = null;
			// When DNS use is configured, looks up the address and then its name again; any lookup
			// failure keeps the host as written.
			if(Config.getInstance().useDNS_Realm())
			{
				try
				{
					InetAddress address = InetAddress.getByName(host);
					String hostAddress = address.getHostAddress();
					address = InetAddress.getByName(hostAddress);
					canonicalHost = address.getHostName();
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[33] + canonicalHost);
				}
				catch(Exception exception)
				{
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31]);
				}
				if(canonicalHost != null)
					host = canonicalHost;
			}
			return service + separator + host.toLowerCase();
		}
		catch(GSSException gssexception)
		{
			// Rethrown unchanged so the BAD_NAME codes above are not wrapped as FAILURE by the
			// catch below.
			throw gssexception;
		}
		catch(Exception exception1)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[30], new String[] {
				exception1.toString()
			});
		}
		return null;
	}
	/**
	 * Uses the principal's realm when present, otherwise the configured default realm, which may
	 * be null.
	 */
	String getRealm()
	{
		String realm = null;
		if(principal != null)
			realm = principal.getRealmString();
		if(realm == null)
			realm = getDefaultRealm();
		return realm;
	}
	PrincipalName getPrincipalName()
	{
		return principal;
	}
	static String principalStringOf(String name)
		throws GSSException
	{
		return parsePrincipalName(name).toString();
	}
	/**
	 * A null name is replaced by a fixed default and parsed as a host-based service; construction
	 * errors propagate as GSSException.
	 */
	static PrincipalName parsePrincipalName(String name)
		throws GSSException
	{
		String hostBasedName = name;
		if(hostBasedName == null)
			hostBasedName = strings[18];
		return new Krb5NameElement(hostBasedName, GSSName.NT_HOSTBASED_SERVICE).getPrincipalName();
	}
	/**
	 * Returns null if the configuration cannot be loaded or it has no default realm, instead of
	 * throwing.
	 */
	static String getDefaultRealm()
	{
		Config config = null;
		String realm = null;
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
			realm = config.getDefaultRealm();
		}
		catch(KrbException krbexception1) { }
		return realm;
	}

	/**
	 * Runs after the strings initializer, because static initializers run in textual order, so
	 * strings[36] is available here. If the Oid cannot be built, krb5NameTypeOid stays null and
	 * the supported list holds a null entry.
	 */
	static 
	{
		try 
		{
			krb5NameTypeOid = new Oid(strings[36]);
		} 
		catch(Exception exception) 
		{
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(toXorChars("")) + exception);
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
		// The mask repeats every five positions, so it depends only on i % 5; the array passed in
		// is changed in place.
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
