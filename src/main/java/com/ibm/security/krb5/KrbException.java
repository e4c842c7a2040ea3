/*
 * Carries a Kerberos return code, a message and a class name used when the exception is printed,
 * plus an optional KRBError. Constructors get the message in one of three ways: they use the text
 * as given when defined is true, they look up a key in the exception resource bundle (formatting
 * it with args if any are passed), or they map the code through Krb5.getErrorMessageKey. The
 * constructors that take a className first delegate to another constructor, then replace the
 * default name only if the given name is non-null. toString and getMessage build the printed text
 * from className, returnCode and message through the general resource bundle.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * Base exception for the Krb5 errors. It records
 * the error code returned from KDC.
 *
 */
public class KrbException extends Exception  {
        private static final long serialVersionUID = 2128533996461728859L;

    private int returnCode;            // Error code returned from KDC.
    private String message;
    /**
     * Defaults to the first entry of the static messages table. Static fields are set before any
     * instance initializer runs, so the table is already filled here even though it is declared
     * below.
     */
    private String className = messages[0];
    // error / KRBError
    private KRBError krbError = null;
    /**
     * Entry 0 is the default class name; entries 1 and 2 are the patterns toString passes to
     * getFormattedString.
     */
    private static final String[] messages = { unscrambleString("".toCharArray()),
                        unscrambleString("".toCharArray()),
                        unscrambleString("".toCharArray())
                        };

    protected KrbException(String className, int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className= className;
        }
    }

    protected KrbException(String className, String s, Object[] args) {
        this(s, args);
        if (className != null) {
            this.className= className;
        }
    }

    protected KrbException(String className, int returnCode, String s, Object[] args) {
        this(returnCode, s, args);
        if (className != null) {
            this.className= className;
        }
    }

    protected KrbException(String className, String s, boolean defined) {
       this(s, defined);
       if (className != null) {
            this.className= className;
       }
    }

    /**
     * If s is null, message stays null and returnCode stays 0, so toString uses the shorter
     * pattern. If args is null, the key is looked up without formatting.
     */
    public KrbException(String s, Object[] args) {
       if (s != null) {
           PropertyResource rb = PropertyResource.getExceptionInstance();
           if (args != null) {
               message = rb.getFormattedString(s, args);
           } else {
               message = rb.getString(s);
           }
       }
    }

    // Looks up the message describing the return code.
    public KrbException(int errorCode) {
        // message stays null when Krb5 has no key for this code.
        returnCode = errorCode;
        message = errorMessage(errorCode);
    }

    public KrbException(int errorCode, KRBError error) {
        returnCode = errorCode;
        message = errorMessage(errorCode);
        krbError = error;
    }

    public KrbException(int errorCode, String s, Object[] args) {
        this(s, args);
        returnCode = errorCode;
    }

    /**
     * When defined is true, s is already final text, such as the KDC's error text; when false, s
     * is a resource key.
     */
    public KrbException(int returnCode, String s, boolean defined) {
       if (defined) {
            message= s;
       } else {
            message= PropertyResource.getExceptionInstance().getString(s);
       }
       this.returnCode = returnCode;
    }

    public KrbException(String s, boolean defined) {
       if (defined) {
            message= s;
       } else {
            message= PropertyResource.getExceptionInstance().getString(s);
       }
    }

    /**
     * If s or rb is null, message stays null.
     */
    public KrbException(String s, Object[] args, I18NResource rb) {
       if (s != null) {
           if(rb != null) {
                if (args != null) {
                    message = rb.getFormattedString(s, args);
                } else {
                    message = rb.getString(s);
                }
           }
       }
    }

    public KrbException(int returnCode, String s, Object[] args, I18NResource rb) {
       this(s, args, rb);
       this.returnCode = returnCode;
    }
    protected KrbException(String className, int returnCode, String s) {
        this(returnCode);
        if (className != null) {
            this.className= className;
        }
        // The final message is the code's message, then a space, then s.
        StringBuffer msg = new StringBuffer();
        msg.append(message);
        msg.append(" ");
        msg.append(s);
        message = msg.toString();
        this.returnCode = returnCode;
    }

    public int returnCode() {
        return returnCode;
    }

    public KRBError retrieveKrbError() {
        return krbError;
    }

    /**
     * Recomputes the text from returnCode alone, so any text set through a string constructor is
     * ignored here.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int errorCode) {
        PropertyResource rb = PropertyResource.getExceptionInstance();;
        String errorKey = Krb5.getErrorMessageKey(errorCode);
        if (errorKey != null) {
            return rb.getString(errorKey);
        } else {
            return null;
        }
    }

    @Override
	public String toString() {
        PropertyResource rb = PropertyResource.getGeneralInstance();
        if (message != null) {
            // Passes three arguments (class name, code, message); the branch below drops the
            // message when it is null.
            return rb.getFormattedString(messages[1], new Object[] {className, new Integer
                        (returnCode),message});
        } else {
            return rb.getFormattedString(messages[2], new Object[] {className, new Integer
                                         (returnCode)});
        }
    }

    @Override
	public String getMessage() {
         // Delegates so that Throwable output shows the same formatted text as toString.
         return toString();
    }

	/**
	 * XORs each char in place with one of five keys, chosen by index mod 5; for example, index 7
	 * uses the key for case 2. The caller's array is changed, and the result is interned.
	 */
	private static String unscrambleString(char[] ch) {
		for (int i = 0; i < ch.length; i++) {
			ch[i] ^= switch (i % 5) {
			case 0 -> (char) ('b');
			case 1 -> (char) ('a');
			case 2 -> (char) ('\u0015');
			case 3 -> (char) ('f');
			default -> (char) ('+');
			};
		}
		return new String(ch).intern();
	}

}
