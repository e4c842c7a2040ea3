package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction {
	final Class targetClass;
	private final static String methodName = decodeString("".toCharArray());

	/**
	 * GetMethodAction(Class targetClass) Get the method from a class.
	 * 
	 */
	GetMethodAction(Class targetClass) {
		this.targetClass = targetClass;
	}

	/**
	 * Looks up the public no-argument method of the target class.
	 * 
	 */
	public Object run() throws NoSuchMethodException {
		return targetClass.getMethod(methodName);
	}
	
	// XOR-decodes the string constant with a five-value key
	private static String decodeString(char[] chrs) {
		char forMask = 0;
		char[] charsForMask = chrs;
		for(int i=0; i < charsForMask.length; i++) {
			char tempChar = chrs[i];
			
			switch (i%5) {
			case 0:
				forMask = 82;
				break;
			case 1:
				forMask = 77;
				break;
			case 2:
				forMask = 20;
				break;
			case 3:
				forMask = 81;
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
