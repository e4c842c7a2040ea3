package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {
  // Mechanism OIDs
  public static Oid MECH_TYPE_KRB5;
  public static Oid MECH_TYPE_KRB5_RFC1510;
  public static Oid MECH_TYPE_SPKM1;
  public static Oid MECH_TYPE_SPKM2;
  public static Oid MECH_TYPE_SPNEGO;

  // Property name prefix for mechanism providers.
  public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

  // Property prefix length
  public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX
      .length();

  private MechanismManager mechanismManager = null;
  private static final String[] encodedStrings = {
    unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")), 
    unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
    unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars(""))
  };

  // Creation of the mechanism OIDs
  static {
    try {
      MECH_TYPE_KRB5 = new Oid(encodedStrings[4]);

      MECH_TYPE_KRB5_RFC1510 = new Oid(encodedStrings[8]);

      MECH_TYPE_SPKM1 = new Oid(encodedStrings[7]);

      MECH_TYPE_SPKM2 = new Oid(encodedStrings[6]);

      MECH_TYPE_SPNEGO = new Oid(encodedStrings[5]);

    } catch (Exception e) {
      new Debug().out(Debug.OPTS_CAT_CREDENTIAL,
          unmask(unmaskChars("")) + e);
    }
  }

  /**
   * Constructor.
   * 
   * @exception GSSException
   *              Thrown if the mechanism manager cannot be created.
   * 
   * @see getMechs
   */
  public GSSManagerImpl(int c) throws GSSException {
    mechanismManager = new MechanismManager(c);
  }

  public GSSManagerImpl() throws GSSException {
    mechanismManager = new MechanismManager(-1);
  }

  /**
   * Used to find out which mechanisms are available for use.
   * 
   * @return an array of Oid objects corresponding to the mechanisms that are
   *         available.
   * @exception none
   * 
   * @see Oid
   */
  @Override
  public Oid[] getMechs() {
    return mechanismManager.getMechs();
  }

  /**
   * Returns an array of mechanisms that support names of the specified type.
   * 
   * @param nameType
   *          the Oid for name type for which mechanism has to be found.
   * @return an array of Oid objects corresponding to the mechanisms that support
   *         the specified nameType.
   * @exception none
   * 
   * @see getMechs
   */
  @Override
  public Oid[] getMechsForName(Oid nameType) {
    return mechanismManager.getMechsForName(nameType);
  }
  
  /**
   * Returns an array of name type of the specified mechanism
   * that can be used.
   * 
   * @param mech
   *          Oid of the mechanism for which name types have to be found.
   * @return an array of Oid objects corresponding to the name types supported
   *         by the specified mechanism.
   */
  @Override
  public Oid[] getNamesForMech(Oid mech) throws GSSException {
    return mechanismManager.getNamesForMech(mech);
  }

  
  /* Creates a GSSName from a String form name.
   * 
   * @param nameStr
   *          string naming the principal to be represented by the GSSName..
   * @param nameType
   *          the Oid for name type of the representation.
   * @return a GSSName object.
   * @exception GSSException
   *              Thrown in the case of other mechanism specific failures.
   * 
   * @see GSSName
   */
  @Override
  public GSSName createName(String nameStr, Oid nameType)
      throws GSSException {
    return new GSSNameImpl(this, nameStr, nameType);
  }

  /* Creates a GSSName from an external name.
   * 
   * @param externalName
   *          byte[] representing the name.
   * @param nameType
   *          the Oid for name type of the representation.
   * @return a GSSName object.
   * @exception GSSException
   *              Thrown in the case of mechanism specific failures.
   * 
   * @see GSSName
   */
  @Override
  public GSSName createName(byte[] externalName, Oid nameType)
      throws GSSException {
    return new GSSNameImpl(this, externalName, nameType);
  }

  /* Creates a GSSName from the specified name for the specified mechanism.
   * 
   * @param nameStr
   *          string naming the principal to be represented by the GSSName.
   * @param nameType
   *          the Oid for name type of the representation.
   * @param mech
   *          Oid of the mechanism for which the name has to be handled.
   * @return a GSSName object.
   * @exception GSSException
   *              Thrown in the case of other mechanism specific failures.
   * 
   * @see GSSName
   */
  @Override
  public GSSName createName(String nameStr, Oid nameType, Oid mech)
      throws GSSException {
    return new GSSNameImpl(this, nameStr, nameType, mech);
  }

  /* Creates a GSSName from an external name for the specified mechanism.
   *
   * @param externalName
   *          byte[] representing the name.
   * @param nameType
   *          the Oid for name type of the representation.
   * @param mech
   *          Oid of the mechanism for which the name has to be handled.
   * @return a GSSName object.
   * @exception GSSException
   *              Thrown in the case of mechanism specific failures.
   *
   * @see GSSName
   */
  @Override
  public GSSName createName(byte[] externalName, Oid nameType, Oid mech)
      throws GSSException {
    return new GSSNameImpl(this, externalName, nameType, mech);
  }

  /* Creates a GSSCredential with default values for all fields
   *
   * @param usage
   *          used to indicate the usage of the credential, can be
   *          GSSCredential.ACCEPT_ONLY, GSSCredential.INITIATE_ONLY
   *          or GSSCredential.INITIATE_AND_ACCEPT.
   * @return a GSSCredential object.
   * @exception GSSException
   *              Thrown if GSSCredential cannot be created.
   */
  @Override
  public GSSCredential createCredential(int usage) throws GSSException {
    return new GSSCredentialImpl(this, usage);
  }

  /* Creates a GSSCredential for the specified mechanism.
   *
   * @param name
   *          a GSSName of the principal for the requested credentials, or
   *          null to request the credentials for the default principal.
   * @param lifetime
   *          requested lifetime for the credentials, or GSSCredential.DEFAULT_LIFETIME.
   * @param mech
   *          Oid of the mechanism for which the credential is to be acquired.
   * @param usage
   *          used to indicate the usage of the credential, can be
   *          GSSCredential.ACCEPT_ONLY, GSSCredential.INITIATE_ONLY
   *          or GSSCredential.INITIATE_AND_ACCEPT.
   * @return a GSSCredential object.
   * @exception GSSException
   *              If the credential cannot be created.
   *
   * @see GSSCredential
   */
  @Override
  public GSSCredential createCredential(GSSName name, int lifetime,
      Oid mech, int usage) throws GSSException {
    return new GSSCredentialImpl(this, name, lifetime, mech, usage);
  }

  /* Acquire desired credentials for the specified mechanisms.
   *
   * @param name
   *          a GSSName of the principal for the requested credentials, or
   *          null to request the credentials for the default principal.
   * @param lifetime
   *          requested lifetime for the credentials, or GSSCredential.DEFAULT_LIFETIME.
   * @param mechs
   *          Oid's of the mechanism for which the credential is to be acquired.
   * @param usage
   *          used to indicate the usage of the credential, can be
   *          GSSCredential.ACCEPT_ONLY, GSSCredential.INITIATE_ONLY
   *          or GSSCredential.INITIATE_AND_ACCEPT.
   * @return a GSSCredential object.
   * @exception GSSException
   *              If the credential cannot be created.
   *
   * @see GSSCredential
   */
  @Override
  public GSSCredential createCredential(GSSName name, int lifetime,
      Oid[] mechs, int usage) throws GSSException {
    return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
  }


  /* Creates a context on the initiator's side.
   *
   * @param peerName
   *          a GSSName of the target peer for which the context has to be
   *          acquired.
   * @param mech
   *          Oid of the mechanism using which the context has to be established.
   * @param myCred
   *          the GSSCredential of the client. This parameter may be null, which
   *          indicates that the default principal should be used.
   * @param lifetime
   *          the desired lifetime for the context, or GSSContext.DEFAULT_LIFETIME.
   * @return a GSSContext object.
   * @exception GSSException
   *              If the context cannot be created.
   *
   * @see GSSContext
   */
  @Override
  public GSSContext createContext(GSSName peerName, Oid mech,
      GSSCredential myCred, int lifetime) throws GSSException {
    return new GSSContextImpl(this, peerName, mech, myCred, lifetime);
  }

  /* Creates a context to be used by the server by passing it a server credential.
   *
   * @param myCred
   *          the GSSCredential of the server. This parameter may be null, which
   *          indicates that the default principal should be used.
   * @return a GSSContext object.
   * @exception GSSException
   *              If the context cannot be created.
   *
   * @see GSSContext
   */
  @Override
  public GSSContext createContext(GSSCredential myCred)
      throws GSSException {
    return new GSSContextImpl(this, myCred);
  }

  /* Creates a context from an inter-process token.
   *
   * @param interProcessToken
   *          the token that holds the context.
   * @return a GSSContext object.
   * @exception GSSException
   *              The details of failure can be obtained using getMajor and
   *              getMinor methods of GSSException.
   *
   * @see GSSContext
   */
  @Override
  public GSSContext createContext(byte[] interProcessToken)
      throws GSSException {
    return new GSSContextImpl(this, interProcessToken);
  }

  /* Indicates to the GSSManager that it should call on the specified Provider p
   * to fulfill mechanism requests for the specified Oid o.
   *
   * @param p
   *          Provider to be called for the provided mechanism Oid.
   * @param o
   *          Oid of the mechanism for which the Provider has to be called.
   * @exception GSSException
   *              If there is failure in getting the mechanism.
   *
   * @see Provider
   */
  @Override
  public void addProviderAtFront(Provider p, Oid o)
      throws GSSException {
    mechanismManager.addProviderAtFront(p, o);
  }

  /* Indicates to the GSSManager that it should call on the specified Provider p
   * to fulfill mechanism requests for the specified Oid o.
   *
   * @param p
   *          Provider to be called for the provided mechanism Oid.
   * @param o
   *          Oid of the mechanism for which the Provider has to be called.
   * @exception GSSException
   *              If there is failure in getting the mechanism.
   *
   * @see Provider
   */
  @Override
  public void addProviderAtEnd(Provider p, Oid o) throws GSSException {
    mechanismManager.addProviderAtEnd(p, o);
  }

  /**
   * Indicates whether only the credentials of the caller's subject are to be used.
   *
   * @return <code>true</code> if no value is configured, otherwise the configured
   *          value read as a boolean
   */
  public static boolean useSubjectCredsOnly() {
    String value = AccessController.doPrivileged(new GetUseSubjectCredsOnlyAction());
    // default value is Boolean.TRUE
    return value == null ? true : new Boolean(value).booleanValue();
  }

  /*
   * Returns the Kerberos V5 mechanism type.
   * 
   * @return MECH_TYPE_KRB5 OID
   */
  static final Oid getKrb5MechType() {
    return MECH_TYPE_KRB5;
  }

  MechanismFactory getMechFactory(Oid mech) {
    return mechanismManager.getMechFactory(mech);
  }

  GSSNameSpi createNameElement(String nameStr, Oid nameType, Oid mech) throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
		I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[3], new String[] { mech.toString() });
	}
    return mechfactory.getNameElement(nameStr, nameType);
  }

  GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid mech)
      throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[3],
          new String[] { mech.toString() });
    }
    return mechfactory.getNameElement(name, nameType);
  }

  public GSSCredentialSpi createMechCredential(GSSNameSpi name,
      int initLifetime, int acceptLifetime, int usage, Oid mech) throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[0],
          new String[] { mech.toString() });
    }
    return mechfactory.getCredentialElement(name, initLifetime, acceptLifetime, usage);
  }

  public GSSContextSpi createMechContext(GSSNameSpi peerName,
      GSSCredentialSpi creds, int lifetime, Oid mech) throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[1],
          new String[] { mech.toString() });
    }
    return mechfactory.getMechanismContext(peerName, creds, lifetime);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi creds, Oid mech)
      throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[1],
          new String[] { mech.toString() });
    }
    return mechfactory.getMechanismContext(creds);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi creds, Oid mech,
      GSSContext context) throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[1],
          new String[] { mech.toString() });
    }
    return mechfactory.getMechanismContext(creds, context);
  }

  public GSSContextSpi createMechContext(byte[] exportedContext, Oid mech)
      throws GSSException {
    MechanismFactory mechfactory = getMechFactory(mech);
    if (mechfactory == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH,
          0, encodedStrings[1],
          new String[] { mech.toString() });
    }
    return mechfactory.getMechanismContext(exportedContext);
  }

  public GSSNameImpl createName(GSSNameSpi nameElement)
      throws GSSException {
    return new GSSNameImpl(this, nameElement);
  }

  GSSCredentialImpl createCredentialImpl(GSSCredentialSpi credElement)
      throws GSSException {
    return new GSSCredentialImpl(this, credElement);
  }

  /**
   * Returns true if the configured use-all-credentials value matches the
   * enabling value (case-insensitive), false otherwise or when no value is set.
   *
   * @return boolean, true all credentials in a Subject should be used, false otherwise
   */
  public static boolean useAllCreds() {
    boolean result = false;
    String value = AccessController.doPrivileged(new GetUseAllCredsAction());
    if ((value != null) && encodedStrings[2].equalsIgnoreCase(value)) {
      result = true;
    }
    return result;
  }

  // first step of unmasking a constant string
  private static char[] unmaskChars(String masked) {
    char[] buf = masked.toCharArray();
    int length;
    do {
      length = buf.length;
      if (length != 1) {
        return buf;
      }
    } while (length == 0);
    buf[0] ^= 0xa;
    return buf;
  }

  // second step: xor each char with a repeating five-value key
  private static String unmask(char[] buf) {
    if (buf.length == 0) return "";
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 11;
        break;
      case 1:
        key = 80;
        break;
      case 2:
        key = 34;
        break;
      case 3:
        key = 35;
        break;
      default:
        key = 10;
        break;
      }
      buf[i] = (char) (buf[i] ^ key);
      i++;
    } while (i < buf.length);
    return (new String(buf)).intern();
  }

}
