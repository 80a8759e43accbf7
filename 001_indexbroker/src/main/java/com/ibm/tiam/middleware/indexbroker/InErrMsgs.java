/*
 * Looks up message texts by key in a resource bundle and reports errors. Each handle_exception
 * overload logs the failure, and the two that take a stream also send the client an
 * indexing-failure message whose number is cut out of the message text. Its two loggers have the
 * same names as InLogTrace's, so log4j returns the same Logger objects, and the levels set in
 * InLogTrace.configure apply here too.
 */
package com.ibm.tiam.middleware.indexbroker;

import java.io.DataOutputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class InErrMsgs{
	
	public static final String COPYRIGHT =
	      "\nLicensed Materials - Property of Example Vendor\n" +
	      "0000-XXX - Example Archive Product (EAP)\n" +
	      "\nCopyright Example Vendor Corporation\n" +
	      "\nAll Rights Reserved.\n" +
	      "US Government Users Restricted Rights - Use, duplication, or disclosure\n" +
	      "restricted by GSA ADP Schedule Contract with Example Vendor Corporation.\n";
	    
	    private static final String BUNDLE_NAME = "com.ibm.tiam.middleware.indexbroker.messages";

	    /**
	     * Loaded once when the class is first used; if the bundle cannot be found, class
	     * initialization fails and every later use of InErrMsgs fails as well.
	     */
	    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	    
	    public static final String LOGCLASSNAME = "com.ibm.tiam.middleware.indexbroker.InBroker";
	    public static Logger myLogger = Logger.getLogger(LOGCLASSNAME + ".log");
	    public static Logger myTracer = Logger.getLogger(LOGCLASSNAME + ".trace");

	    /**
	     * The characters at indexes 5 to 8 of a message hold its number, since the substring end
	     * is exclusive. Subtracting CONVERR gives the number sent, so a message whose characters 5
	     * to 8 read 8912 is sent as 12.
	     */
	    public static final short ESTART = 5;
	    public static final short EEND = 9;
	    public static final short CONVERR = 8900;
	    
	    public static String getString(String key) {
	        try {
	            return RESOURCE_BUNDLE.getString(key);
	        } catch (MissingResourceException e) {
	            // A missing key yields the key between exclamation marks instead of throwing, so
	            // the log calls still get some text.
	            return '!' + key + '!';
	        }
	    }
	    
	    /**
	     * Logs only and sends nothing to the client; the send and read helpers report their own
	     * failures through this overload.
	     */
	    public static void handle_exception(String errno, Exception ex) {
        	myTracer.trace("In handle_exception");

        	long ThreadId = Thread.currentThread().getId();
        
        	myTracer.info(" ThreadId " + ThreadId + " Encountered error " + errno + " trying to insert/delete a document");
        	myLogger.error(getString(errno), ex);
}
      public static void handle_exception(String errno, DataOutputStream dout) {
        myTracer.trace("In handle_exception");
        
        long ThreadId = Thread.currentThread().getId();

        myTracer.info(" ThreadId " + ThreadId + " Encountered error " + errno + " trying to insert/delete a document");
        myLogger.info(MessageFormat.format(getString("IN_BROKER_SENDERROR_INFO"), Long.valueOf(ThreadId)));

        //extract the message number out of errno msg
        short errnum = (short) (Short.parseShort(getString(errno).substring(ESTART,EEND)) - CONVERR);

        // send_msg_indexing_failure logs and swallows send errors, so this method returns normally
        // even when the client is gone.
        InMsgs.send_msg_indexing_failure(dout, errnum);

        myLogger.info(MessageFormat.format(getString("IN_BROKER_SENTERROR_INFO"), Long.valueOf(ThreadId)));
      }

      public static void handle_exception(String errstr, String infono, String errno, String docId, String CoreId, String filename, DataOutputStream dout, Exception ex) {
	long ThreadId = Thread.currentThread().getId();
                
	myTracer.trace("In handle_exception for Solr calls");
	myTracer.info(" ThreadId " + ThreadId + " Encountered error " + errno + "and exception " +  errstr + "trying to insert/delete a document");
    // infono's message takes the thread id, file name, document id and core id as arguments 0 to
    // 3. The two status messages take INDEX_FAIL as argument 0, followed by those same four
    // values.
    myLogger.info(MessageFormat.format(getString(infono), Long.valueOf(ThreadId),filename, docId, CoreId));
	myLogger.error(getString(errno), ex);
	myLogger.info(MessageFormat.format(getString("IN_BROKER_SENDINDSTAT_INFO"),"INDEX_FAIL", Long.valueOf(ThreadId), filename, docId, CoreId));
        //extract the message number out of errno msg
	short errnum = (short) (Short.parseShort(getString(errno).substring(ESTART,EEND)) - CONVERR);
	InMsgs.send_msg_indexing_failure(dout, errnum);
	myLogger.info(MessageFormat.format(getString("IN_BROKER_SENTINDSTAT_INFO"),"INDEX_FAIL", Long.valueOf(ThreadId),filename, docId, CoreId));
	}
	    
}
