package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.util.PlatformCharsetCheck;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/*
    This class implements the GSSName interface.
    See org.ietf.jgss.GSSName for more description.
 
    GSSName is an abstract representation of a RFC2743 name.Even though the RFC
    mentions that the internal representation of a principal name is not defined,
    we store a copy of the underlying mechanism representation of the name in
    order to do comparisons.

    @see     GSSNameSpi
 */

public class GSSNameImpl implements GSSName {

    // Private data

    static byte [] header = {(byte)0x04, (byte)0x01}; // token tok_id
    private String nameString = null;
    private Oid nameType = null;
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    private GSSNameSpi nameSpi = null;

    // The parent GSSManager
    private GSSManagerImpl manager = null;
    
    // Private hash table to hold a cache the underlying mechanism 
    // representation of this name.
    private Hashtable mechNames = new Hashtable(4);
    private static Charset charset;
    private Debug debug = new Debug();

    // RFC2743 name 
    public static Oid NT_HOSTBASED_SERVICE_RFC2743;

    private static final String[] strings = { decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")) };

    static {
	try {
	    NT_HOSTBASED_SERVICE_RFC2743 =
		new Oid(strings[10]); 
		
        } catch (Exception e) {
	    Debug debug = new Debug();
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(unmask("")) + e);
        }
    }

    /**
     * Constructor used for importName(String, Oid, Oid)
     *
     * @param manager The GSSManager object of the caller
     * @param nameString The string name
     * @param nameType The oid for the external type of this name
     */
    GSSNameImpl(GSSManagerImpl manager, String nameString, Oid nameType) throws GSSException {
	this (manager, nameString, nameType, null);
    }

    /**
     * Constructor used for importName(byte[], Oid, Oid)
     *
     * @param manager The GSSManager object of this on behalf of this name
     * @param byteName The bytearray that needs to be imported.
     * @param nameType The oid for the external type of this name.
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] byteName, Oid nameType) throws GSSException {
	this (manager, byteName, nameType, null);
    }

    /**
     * Constructor used for importName(String, Oid, Oid) when the 
     * default mechanism for this name is known
     *
     * @param manager The GSSManager object of the caller
     * @param nameString The string name
     * @param nameType The oid for the external type of this name
     * @param mech The mech type of this name.
     */

    GSSNameImpl(GSSManagerImpl manager, String nameString, Oid nameType, Oid mech) throws GSSException {
	super();
	if (nameString == null) 
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3]);
        this.nameType = nameType;
	this.manager = manager;
	this.nameString = nameString;
	if (mech == null) mech = defaultMech;

	canonicalize(mech);
    }

    /**
     * Constructor used for importName(byte[], Oid, Oid) when the 
     * default mechanism for this name is known
     *
     * @param manager The GSSManager object of this on behalf of this name
     * @param byteName The bytearray that needs to be imported.
     * @param nameType The oid for the external type of this name.
     * @param mech The mech type for this name
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] byteName, Oid nameType, Oid mech) throws GSSException {
	super();
	if (byteName == null) 
	   I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3]);
        this.nameType = nameType;
	this.manager = manager;
	
	if ((nameType != null) && nameType.equals(GSSName.NT_EXPORT_NAME)) {
            
	    GSSNameSpi nameElement = importExported(byteName);
	    Oid emech = nameElement.getMechanism();
	    if (mech == null) mech = emech;
	    nameString = nameElement.toString();
	    mechNames.put(emech, nameElement);
	    nameSpi = nameElement;
	} else {
	    try {
		if (PlatformCharsetCheck.useAlternateCharset()) {
		    charset = Charset.forName(strings[5]);
		} else {
		    charset = Charset.forName(strings[4]);
		}
	        nameString = new String(byteName, charset);
	    } catch (Exception e) {
	        // Give it another try
	        nameString = new String(byteName);
	    }
        }
	if (mech == null) mech = defaultMech;
	canonicalize(mech);
    }


    /**
     * Tests if this GSSName object refers to the same entity as another.
     */
    public boolean equals(GSSName another) throws GSSException {
	if (this == another)
	    return true;
	
	if (another == null)
	    return false;
	
	// Anonymous names are not equal
	if (isAnonymous() || another.isAnonymous())
	    return false;
	
	// Canonicalize the passed in object to this mech, leaving its cache as it is
	GSSName that = (another instanceof GSSNameImpl) ? ((GSSNameImpl)another).canonicalCopy(defaultMech) : another.canonicalize(defaultMech);
	
	// Canonicalize myself
	GSSName me = canonicalCopy(defaultMech);

	return me.toString().equals(that.toString());
    }

    // The name canonicalized for mech, without adding to this name's cache
    private GSSName canonicalCopy(Oid mech) throws GSSException {
	GSSNameSpi nameElement = (mech == null) ? null : (GSSNameSpi)mechNames.get(mech);
	return (nameElement != null) ? new GSSNameImpl(manager, nameElement) : new GSSNameImpl(manager, nameString, nameType, mech);
    }
    
    /**
     * Tests if this GSSName object refers to the same entity as another.
     */
    public boolean equals(Object another) {
	try {
	    return this.equals((GSSName)another);
	} catch (Exception e) {
	    return false;
    	}
    }

    public int hashCode() {
	return buildKey().hashCode();
    }

    private String buildKey() {
	String key = ""; 
	int len = mechNames.size();
	if (len > 0) {
	    key += len + "";

	    Vector parts = new Vector(len);

	    for (Enumeration e = mechNames.elements(); e.hasMoreElements();) {
		GSSNameSpi nameElement = (GSSNameSpi)e.nextElement();
		parts.add(nameElement.getMechanism() + "" + nameElement.toString());
	    }
	    String[] sortedParts = (String[]) parts.toArray(new String[0]);
	    Arrays.sort(sortedParts);
	    for (int i = 0; i < sortedParts.length; i++) {
		key += "" + sortedParts[i];
	    }
	} else {
	    if (nameType != null)
		key += "" + nameString;
	    else
		key += "" + nameString;
	}
	return key;
    }

    /**
     * Returns a canonical representation for this GSSName based
     * on the specified mechanism.
     */
    public GSSName canonicalize(Oid mech) throws GSSException {

	if (mech == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[9]);
	}

	GSSNameSpi nameElement = (GSSNameSpi)mechNames.get(mech);
	if (nameElement == null) {
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[8]);
	    nameElement = importName(nameString, nameType, mech);
	    // Caching the resulting name for later reference.
	    mechNames.put(mech, nameElement);		
	    nameSpi = nameElement;
	}

	return  (new GSSNameImpl(manager, nameElement));	
    }

    /**
     * Returns a byte format for this name object that can be
     *  used for faster comparison of GSSName objects.
     */
    public byte[] export() throws GSSException {
	byte [] outToken = null;

	// Only defined for MN
	if (!isMN())
	    I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, strings[7]);
	
	try {
	    GSSNameSpi nameElement = (GSSNameSpi)mechNames.elements().nextElement();
	    
	    byte[] emech = (nameElement.getMechanism()).getDER();
	    
	    // Could result in an exception if the implementation 
	    // doesn't support an exported name type
	    byte[] pname = nameElement.export();


	    ByteArrayOutputStream outStream =  new ByteArrayOutputStream();
	    
	    // write the magic numbers
	    outStream.write(header, 0, header.length);

	    // write out the length of the mech oid
	    outStream.write((emech.length >>> 8) & 0xFF);
	    outStream.write((emech.length >>> 0) & 0xFF);

	    // mechanism oid
	    outStream.write(emech, 0, emech.length);


	    // write out outputToken length
	    outStream.write((pname.length >>> 24) & 0xFF);
	    outStream.write((pname.length >>> 16) & 0xFF);
	    outStream.write((pname.length >>> 8) & 0xFF);
	    outStream.write((pname.length >>> 0) & 0xFF);

	    // outputToken
	    outStream.write(pname, 0, pname.length);

	    outToken = outStream.toByteArray();

	} catch (Exception e) {

	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, 
					    strings[6], 
					    new String[] {e.toString()});
	}

	return outToken;
    }
    
    
    /**
     * Returns an string representation for this name object.
     */
    public String toString() {
	
	if (nameSpi != null) 
	    return nameSpi.toString();
	
	return nameString;
    }

    /**
     * Returns an Oid representing the name type for this name.
     */
    public Oid getStringNameType() throws GSSException {

	// Defer to the mechanism
	if (nameSpi != null) {
	    return nameSpi.getStringNameType();
	}

	return nameType;
    }

    /**
     * Identifies whether this represents an Anonymous name.
     */
    public boolean isAnonymous() {

	if (nameType != null)
	    return nameType.equals(GSSName.NT_ANONYMOUS);
	if (nameSpi != null)
	    return nameSpi.isAnonymousName();
	return false;
    }

    /**
     * Identifies whether this represents only one mechanism
     */
    public boolean isMN() {
      return (mechNames.size() == 1);
    }

    /**
     * Returns the Spi element for this name.
     */
    public GSSNameSpi getMechName(Oid mech) {
	return (GSSNameSpi)mechNames.get(mech);
    }
	 
    // Hides the underlying implementation details. Methods not
    // published in org.ietf.jgss.GSSName interface

    /**
     * Private routine to import an external GSS format 
     * interprocess token.
     */ 
    private GSSNameSpi importExported(byte[] token) throws GSSException {
	
	int index = 0;

	int mech_oid_length = 0; // mech oid length
	byte[] mech_oid = null;  // mechanism oid
	Oid oid = null;

	int name_length = 0; // name length
	byte[] real_token = null; // token

	// check for the length
	if (token.length < 2) 
	  I18NException.throwGSSException(GSSException.BAD_NAME, 
	  				  0, 
					    strings[1],
					  new Integer[] {new Integer(token.length)});	


	// check for the token header bytes
	if ((token[0] != header[0]) || (token[1] != header[1])) {

	  String gotNumString = "";
	  gotNumString += Integer.toHexString(token[0]) + "";
	  gotNumString += Integer.toHexString(token[1]) + "";

	  String expectedNumString = "";
	  expectedNumString += Integer.toHexString(header[0]) + "";
	  expectedNumString += Integer.toHexString(header[1]) + "";

	  I18NException.throwGSSException(GSSException.BAD_NAME,
					    0, 
					    strings[2],
					    new String[] {
						      gotNumString, 
						      expectedNumString});

	}

	index += 2;

	// check for the length
	if (token.length < index + 2) 
	  I18NException.throwGSSException(GSSException.BAD_NAME,
					    0, 
					    strings[1],
					    new Integer[] {new Integer(token.length)});	
	

	// extract the length of mechanism oid
	mech_oid_length = (((token[index] & 0xFF) << 8) +
			   ((token[index + 1] & 0xFF) << 0));

	index += 2;

	// check for the length
	if (token.length < index + mech_oid_length) 
	  I18NException.throwGSSException(GSSException.BAD_NAME,
					    0, 
					    strings[1],
					    new Integer[] {new Integer(token.length)});	
	
	// extract the mechanism oid
	mech_oid = new byte[mech_oid_length];
	System.arraycopy(token, index, mech_oid, 0, mech_oid.length);
	
	index += mech_oid_length;
	
	// construct real oid
	oid = new Oid(mech_oid);

	if (oid==null)
	    I18NException.throwGSSException(GSSException.BAD_MECH,
					    0, 
					    strings[0]);

	// check for the length

	if (token.length < index + 4) 
	  I18NException.throwGSSException(GSSException.BAD_NAME,
					    0, 
					    strings[1],
					    new Integer[] {new Integer(token.length)});

	// extract the length of real token
	
	name_length = (((token[index] & 0xFF) << 24) +
		       ((token[index + 1] & 0xFF) << 16) +
		       ((token[index + 2] & 0xFF) << 8) +
		       ((token[index + 3] & 0xFF) << 0));

	index += 4;

	// check for the length
	if (name_length < 0 || token.length - index < name_length) 
	  I18NException.throwGSSException(GSSException.BAD_NAME,
					    0, 
					    strings[1],
					    new Integer[] {new Integer(token.length)});	

	// extract the real token
	real_token = new byte[name_length];

	System.arraycopy(token, index, real_token, 0, real_token.length);

	// convert the real token to name object
	return importWithMech(real_token, oid);
    }

    private GSSNameSpi importWithMech(byte[] real_token, Oid mech) throws GSSException {
	return manager.createNameElement(real_token, GSSName.NT_EXPORT_NAME,mech);
    }

    private GSSNameSpi importName(String name, Oid nameType, Oid mech) throws GSSException {
	return manager.createNameElement(name,nameType,mech);
    }	
	
    // Special constructor needed for canonicalize
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi nameElement) {
	super();
	this.manager = manager;
	Oid mech = nameElement.getMechanism();

	mechNames.put(mech, nameElement);
	nameSpi = nameElement;
	nameType = nameElement.getStringNameType();
	nameString = nameElement.toString();
    }

    // First step of decoding a masked string constant
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            if (length != 1) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        current[0] ^= 0x30;
        return result;
    }

    // Second step: XORs each char with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] source = chars;
        int check;
        if (length == 1) {
            check = 0;
        } else {
            check = 1;
        }
        while (true) {
            if (check != 0) {
                if (limit <= index) {
                    return new String(source).intern();
                }
                check = 0;
                continue;
            }
            char[] target = source;
            int position = index;
            while (true) {
                char current = target[position];
                int key;
                switch (index % 5) {
                case 0: 
                    key = 71;
                    break;
                case 1: 
                    key = 96;
                    break;
                case 2: 
                    key = 24;
                    break;
                case 3: 
                    key = 63;
                    break;
                default: 
                    key = 48;
                    break;
                }
                target[position] = (char) (current ^ key);
                index++;
                if (limit != 0) {
                    check = 1;
                    break;
                }
                target = source;
                position = limit;
            }
        }
    }
}
