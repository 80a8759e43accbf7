/*
 * Collects SAX parse problems for a parser to report after parsing finishes. The parser calls
 * error, warning or fatalError, and each one stores that exception's message and sets a flag.
 * Callers then check isError and read getErrorMsg.
 */
package com.ibm.tiam.middleware.policymanager;

import java.util.logging.Logger;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorPrinter extends DefaultHandler {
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


   /**
    * Each callback overwrites this field, so only the most recent problem's text is kept. It
    * starts as a new empty String rather than null.
    */
   private String msg = null;
   /**
    * Once any callback sets this to true, no method here sets it back to false, so later parses
    * with the same instance still report an error.
    */
   private boolean err = false;
   private Logger myLogger = null;

   /** 
    * constructor
    *
    */
   public ErrorPrinter() {
   	msg = new String();
	err = false;
   	myLogger = null;
   	return;
   }
   
   /** 
    * constructor with a logger
    *
    */
   public ErrorPrinter(Logger logger) {
   	msg = new String();
	err = false;
   	// The logger is only stored here; none of the callbacks write to it.
   	myLogger = logger;
   	return;
   }

   /** 
    * error
    *
    * @param e error
    * 
    */
   @Override
   public void error (SAXParseException e) {
   	msg  = e.getMessage(); 
	err = true;
   }

   /** 
    * warning
    *
    * @param e warning
    * 
    */
   @Override
   public void warning (SAXParseException e) {
   	msg = e.getMessage();	
	// A warning sets the same flag as an error, so isError returns true even when the parser only
	// warned.
	err = true;
   }
  

   /** 
    * fatalError
    *
    * @param e fatalError
    * 
    */
   @Override
   public void fatalError(SAXParseException e) {
   	msg = e.getMessage();
	err = true;
   }

   /** 
    * isError
    *
    * @return boolean
    * 
    */
   public boolean isError() {
   	return err;
   }
   
   /** 
    * getErrorMsg
    *
    * @return String
    * 
    */
   public String getErrorMsg() {
   	return msg;
   }

}
