/*
 * Checked exception for a problem with a group id. Its constructors are package-private, so only
 * classes in this package can create one. Callers must catch or declare it.
 */
package com.ibm.tiam.middleware.policymanager;

class GroupIdException extends Exception {

	private static final long serialVersionUID = 4716063248468030100L;

	static final String COPYRIGHT =
		"\n" + 
		"Licensed Materials - Property of Acme\n" + 
		"5608-IAF - Acme Information Archive (IIA)\n" + 
		"\n" + 
		"Copyright Acme Holdings 2008\n" + 
		"\n" + 
		"All Rights Reserved.\n" + 
		"US Government Users Restricted Rights - Use, duplication, or disclosure\n" + 
		"restricted by GSA ADP Schedule Contract with Acme Holdings.\n";


	
		GroupIdException() { super(); }
		
		/**
		 * The message passes straight to Exception, so getMessage returns it unchanged.
		 */
		GroupIdException(String msg) { super(msg); }
}
