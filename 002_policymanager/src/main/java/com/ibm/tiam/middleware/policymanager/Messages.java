/*
 * Looks up localized message strings by key from the package's messages resource bundle. It never
 * returns null for a missing key.
 */
package com.ibm.tiam.middleware.policymanager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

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

	   
	   
	   private static final String BUNDLE_NAME = "com.ibm.tiam.middleware.policymanager.messages"; //$NON-NLS-1$

	   /**
	    * The bundle loads once, when the class is initialized. If it cannot be found, getBundle
	    * throws, and the first use of Messages fails with an ExceptionInInitializerError.
	    */
	   private static final ResourceBundle RESOURCE_BUNDLE =
	       ResourceBundle.getBundle(BUNDLE_NAME);

		private Messages() {
		}

		/** 
		    * getString
		    *
		    * @param key
		    * @return String
		    * 
		    */
		   public static String getString(String key) {
		      try {
		         // A null key makes ResourceBundle.getString throw NullPointerException, which
		         // this catch does not handle.
		         return RESOURCE_BUNDLE.getString(key);
		      } catch (MissingResourceException e) {
		         // A missing key comes back wrapped in exclamation marks, so "title" becomes
		         // "!title!".
		         return '!' + key + '!';
		      }
		   }
}
