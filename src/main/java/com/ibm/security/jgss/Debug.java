/*
 * Holds one set of enabled trace categories per instance and writes tagged trace lines to standard
 * output for the categories that are on. A debug property is read once in a static initializer;
 * each constructor either turns that property into bits or takes a caller-supplied BitSet. The out
 * methods print a text message or a hex dump only when on(category) holds, and any failure while
 * printing clears every option. Every constant string comes from a table built at class load by
 * running masked literals through unmaskChars and then unmask.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
  /**
   * Categories start at 1, so bit 0 and the first entry of categoryPrefixes are never used by
   * these constants; OPTS_ALL and OPTS_OFF are control values rather than printable categories.
   */
  public static final int OPTS_ALL = 1, OPTS_OFF = 2,
      OPTS_CAT_APPLICATION = 3, OPTS_CAT_CONTEXT = 4, OPTS_CAT_CREDENTIAL = 5,
      OPTS_CAT_MARSHAL = 6, OPTS_CAT_MIC = 7, OPTS_CAT_PROVIDER = 8,
      OPTS_CAT_WRAP = 9, OPTS_CAT_UNMARSHAL = 10, OPTS_CAT_QOP = 11;

  private final int categoryCount = 12;
  private BitSet options = new BitSet(categoryCount);
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String debugProperty;
  private static String exitMessage;

  /**
   * Indexed directly by category number, so its twelve entries cover values 0 to 11.
   */
  private static final String[] categoryPrefixes = { unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")) };

  private static final String[] encodedStrings = {
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
      unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")), 
      unmask(unmaskChars(""))
  };

  // read the debug option string
  static {
    try {
      // If the privileged read fails, the error goes to stderr and the property stays null, which
      // later makes loadOptionsFromProperty fall back to the application category alone.
      debugProperty = AccessController.doPrivileged(new GetDebugPropertyAction());

    } catch (Exception ex) {
      System.err.println(unmask(unmaskChars("")) + ex.toString());
      debugProperty = null;
    }

    exitMessage = unmask(unmaskChars(""));
    if (debugProperty != null) {
      // The whole property must equal this single token, ignoring case, for the version to be
      // printed; a list with further tokens prints nothing here.
      if (encodedStrings[28].equalsIgnoreCase(debugProperty)) {
        System.out
            .println(unmask(unmaskChars("")) + getPackageVersion(unmask(unmaskChars(""))));
      }
    }

  }

  public Debug() {

    try {
      loadOptionsFromProperty();

    } catch (Exception e) {
      System.out.println(encodedStrings[0] + e.toString());
      options = new BitSet(categoryCount);
    }
  }

  public Debug(BitSet options) {

    try {
      if (options != null) {
        // Keeps the caller's BitSet by reference, so the caller's later changes to it, and this
        // object's set and clear calls, affect the same set.
        this.options = options;
      } else {
        loadOptionsFromProperty();
      }

    } catch (Exception e) {
      System.out.println(encodedStrings[0] + e.toString());
      options = new BitSet(categoryCount);
    }
  }

  public void out(int category, String message) {

    // The control values have no prefix of their own and are never printed.
    if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
      return;
    }

    try {
      if (on(category)) {
        // Any exception in the check or the prefix lookup, such as a category number outside 0 to
        // 11, goes to the handler below.
        System.out.println(categoryPrefixes[category] + message);
        System.out.flush();
      }

    } catch (Exception e) {
      System.out.println(encodedStrings[36] + e.toString());
      // After any failure, every category is off for this instance until set is called again.
      options = new BitSet(categoryCount);
    }
  }

  public void out(int category, byte[] bytes) {

    if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
      return;
    }

    try {

      if (!on(category)) {
        return;
      }

      // A null array prints a fixed marker after the prefix instead of a hex dump.
      if (bytes != null) {
        System.out.println(categoryPrefixes[category] + hexEncoder.encodeBuffer(bytes));
        System.out.flush();
      } else {
        System.out
            .println(categoryPrefixes[category] + encodedStrings[13]);
        System.out.flush();
      }

    } catch (Throwable e) {
      // Unlike the text overload, failures here print nothing; only the options are cleared.
      options = new BitSet(categoryCount);
    }
  }

  // the message is ignored; only the bytes are written
  void outBytesTagged(int category, byte[] bytes, String message) {
    out(category, bytes);
  }

  /**
   * The OPTS_OFF bit is not checked, so setting only that bit still counts as off.
   */
  public boolean on() {
    return ((options.get(OPTS_ALL) == true)
        || (options.get(OPTS_CAT_APPLICATION) == true)
        || (options.get(OPTS_CAT_CONTEXT) == true)
        || (options.get(OPTS_CAT_CREDENTIAL) == true)
        || (options.get(OPTS_CAT_MARSHAL) == true)
        || (options.get(OPTS_CAT_MIC) == true)
        || (options.get(OPTS_CAT_PROVIDER) == true)
        || (options.get(OPTS_CAT_WRAP) == true)
        || (options.get(OPTS_CAT_UNMARSHAL) == true)
        || (options.get(OPTS_CAT_QOP) == true));
  }

  public boolean on(int category) {
    // OPTS_ALL turns every category on, so clearing one category while OPTS_ALL is set leaves
    // on(category) true.
    return options.get(category) || options.get(OPTS_ALL);
  }

  public void set(int category) {
    // OPTS_OFF swaps in an empty set instead of setting a bit, which also clears OPTS_ALL.
    if (category == OPTS_OFF) {
      options = new BitSet(categoryCount);
    } else {
      options.set(category);
    }
  }

  public void unset(int category) {
    if (category == OPTS_OFF) {
      /* do nothing */
    } else if (category == OPTS_ALL) {
      // Clearing OPTS_ALL clears every category, not just bit 1.
      options = new BitSet(categoryCount);
    } else {
      options.clear(category);
    }
  }

  @Override
  public String toString() {
    String s = getClass().getName() + "";

    // OPTS_ALL and the all-off case each return a single localized label; otherwise one fixed
    // entry is appended for each enabled category, in constant order from APPLICATION to QOP.
    if (options.get(OPTS_ALL)) {
      PropertyResource gresource = PropertyResource.getGeneralInstance();
      s += gresource.getString(encodedStrings[12]) + "";
      return s;
    }

    if (!on()) {
      PropertyResource gresource = PropertyResource.getGeneralInstance();
      s += gresource.getString(encodedStrings[11]) + "";
      return s;
    }

    if (options.get(OPTS_CAT_APPLICATION) == true) {
      s += encodedStrings[10];
    }

    if (options.get(OPTS_CAT_CONTEXT) == true) {
      s += encodedStrings[9];
    }

    if (options.get(OPTS_CAT_CREDENTIAL) == true) {
      s += encodedStrings[8];
    }

    if (options.get(OPTS_CAT_MARSHAL) == true) {
      s += encodedStrings[7];
    }

    if (options.get(OPTS_CAT_MIC) == true) {
      s += encodedStrings[6];
    }

    if (options.get(OPTS_CAT_PROVIDER) == true) {
      s += encodedStrings[5];
    }

    if (options.get(OPTS_CAT_WRAP) == true) {
      s += encodedStrings[4];
    }

    if (options.get(OPTS_CAT_UNMARSHAL) == true) {
      s += encodedStrings[3];
    }

    if (options.get(OPTS_CAT_QOP) == true) {
      s += encodedStrings[2];
    }

    return s + "";
  }

  /**
   * Extracts the debug options from the debug property string.
   */
  private void loadOptionsFromProperty() {

    // No property at all enables only the application category.
    if (debugProperty == null) {
      options.set(OPTS_CAT_APPLICATION);
      return;
    }

    StringTokenizer tok = new StringTokenizer(debugProperty, encodedStrings[22]);
    while (tok.hasMoreTokens()) {
      String token = tok.nextToken();

      // This token clears everything and returns before the empty-set default below, so the
      // instance ends with every category off.
      if (token.equalsIgnoreCase(encodedStrings[25])) {
        options = new BitSet(categoryCount);
        return;
      } else if (token.equalsIgnoreCase(encodedStrings[28])) {
        // Returns at once: bits set by earlier tokens stay set, and later tokens are never read.
        options.set(OPTS_ALL);
        return;
      } else if (token.equalsIgnoreCase(encodedStrings[31])
          || token.equalsIgnoreCase(encodedStrings[10])) {
        // Several categories accept more than one spelling, and unknown tokens fall through every
        // branch and are skipped.
        options.set(OPTS_CAT_APPLICATION);
      } else if (token.equalsIgnoreCase(encodedStrings[33])
          || token.equalsIgnoreCase(encodedStrings[35])) {
        options.set(OPTS_CAT_CONTEXT);
      } else if (token.equalsIgnoreCase(encodedStrings[15])) {
        options.set(OPTS_CAT_WRAP);
      } else if (token.equalsIgnoreCase(encodedStrings[17])) {
        options.set(OPTS_CAT_MIC);
      } else if (token.equalsIgnoreCase(encodedStrings[19])
          || token.equalsIgnoreCase(encodedStrings[21])) {
        options.set(OPTS_CAT_MARSHAL);
      } else if (token.equalsIgnoreCase(encodedStrings[24])
          || token.equalsIgnoreCase(encodedStrings[27])) {
        options.set(OPTS_CAT_UNMARSHAL);
      } else if (token.equalsIgnoreCase(encodedStrings[30])
          || token.equalsIgnoreCase(encodedStrings[32])
          || token.equalsIgnoreCase(encodedStrings[34])
          || token.equalsIgnoreCase(encodedStrings[14])) {
        options.set(OPTS_CAT_PROVIDER);
      } else if (token.equalsIgnoreCase(encodedStrings[16])
          || token.equalsIgnoreCase(encodedStrings[18])
          || token.equalsIgnoreCase(encodedStrings[20])
          || token.equalsIgnoreCase(encodedStrings[23])) {
        options.set(OPTS_CAT_CREDENTIAL);
      } else if (token.equalsIgnoreCase(encodedStrings[26])) {
        options.set(OPTS_CAT_QOP);
      } else if (token.equalsIgnoreCase(encodedStrings[29])) {
        // This token stops the whole JVM with status 1 as soon as it is reached during parsing.
        System.out.println(exitMessage);
        System.out.flush();
        System.exit(1);
      }
    }

    // A property made only of unknown tokens ends up the same as no property, with the application
    // category on.
    if (options.isEmpty()) {
      options.set(OPTS_CAT_APPLICATION);
    }

  }

  /**
   * get the implementation version of the named class's package
   * 
   * @return a default value if unable to find one.
   */
  private static String getPackageVersion(String className) {
    // Any exception, such as a missing class, package or implementation version, leaves this
    // default as the result.
    String pkgVersion = encodedStrings[1];
    try {
      Class c = Class.forName(className);
      String implVersion = c.getPackage().getImplementationVersion();
      int i = implVersion.indexOf("");
      pkgVersion = implVersion.substring(i + 1);

    } catch (Exception e) {
    }
    return pkgVersion;
  }

  // first step of unmasking a constant string
  private static char[] unmaskChars(String masked) {
    // Only a one-character input is changed here; any other length is returned unchanged.
    char[] buf = masked.toCharArray();
    int length;
    do {
      length = buf.length;
      if (length != 1) {
        return buf;
      }
    } while (length == 0);
    // Combined with unmask, a one-character string is XORed with 8 and then 109 at index 0, an
    // overall XOR with 101.
    buf[0] ^= 8;
    return buf;
  }

  // second step: xor each char with a repeating five-value key
  private static String unmask(char[] buf) {
    // This early return is needed because the do-while body would otherwise read buf[0] of an
    // empty array.
    if (buf.length == 0) return "";
    int i = 0;
    do {
      int key;
      // The key repeats every five characters; for example index 7 gives 7 % 5 = 2, so key 70, and
      // index 5 wraps back to 109.
      switch (i % 5) {
      case 0:
        key = 109;
        break;
      case 1:
        key = 11;
        break;
      case 2:
        key = 70;
        break;
      case 3:
        key = 94;
        break;
      default:
        key = 8;
        break;
      }
      buf[i] = (char) (buf[i] ^ key);
      i++;
    } while (i < buf.length);
    // Interning returns one shared instance for equal results, so table entries with the same
    // value are the same object.
    return (new String(buf)).intern();
  }
}
