/*
 * Computes a system property name once, when the class initializes, by XOR-ing each character of a
 * stored string with a key chosen by its position, and run then returns that property's value, so
 * the read can be handed over as a PrivilegedAction.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

final class PropertyLookupOne implements PrivilegedAction {
    private static final String propertyName;
    
    static {
        // decode the obfuscated property name
        char[] chars0 = "".toCharArray();

		char[] chars = chars0;
		int len = chars.length;

        if (len <= 1) {
            chars[0] ^= 57;
        } else {
            for(int i = 0; i < len; i++) {
                // Keys repeat every five characters: index 7 gives 7 % 5 == 2, so that character
                // is XOR-ed with 98.
                switch(i % 5) {
                case 0:
                	chars[i] = (char) (57^chars[i]);
                	break;
                case 1:
                	chars[i] = (char) (63^chars[i]);
                	break;
                case 2:
                	chars[i] = (char) (98^chars[i]);
                	break;
                case 3:
                	chars[i] = (char) (45^chars[i]); 
                	break;
                default:
                	chars[i] = (char) (93^chars[i]); 
                }//end switch
            }//end for
        }
		
		propertyName = new String(chars).intern();
    } //end static
    
	public Object run() {
        return System.getProperty(propertyName);
    }
}
