/*
 * Recovers a system property name at class initialization by XOR-ing each stored character with a
 * key based on its index; run then returns that property's value, so the read can serve as a
 * PrivilegedAction.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

final class PropertyLookupTwo implements PrivilegedAction {
    private static final String propertyName;
    static {
        // decode the obfuscated property name
        char[] chars0 = "".toCharArray();
        
		char[] chars = chars0;
		int len = chars.length;

        if (len <= 1) {
            chars[0] ^= 1;
        } else {
            for(int i = 0; i < len; i++) {
                // Five keys repeat by position: index 6 gives 6 % 5 == 1, so that character is
                // XOR-ed with 92.
                switch(i % 5) {
                case 0:
                	chars[i] = (char) (1^chars[i]);
                	break;
                case 1:
                	chars[i] = (char) (92^chars[i]);
                	break;
                case 2:
                	chars[i] = (char) (59^chars[i]);
                	break;
                case 3:
                	chars[i] = (char) (6^chars[i]); 
                	break;
                default:
                	chars[i] = (char) (108^chars[i]); 
                }//end switch
            }//end for
        }
		
		propertyName = new String(chars).intern();
    } //end static
    
	public Object run() {
        return System.getProperty(propertyName);
    }
}
