/*
 * Reads one length-prefixed header block from a socket stream, decodes it as UTF-8 text of
 * <name>/<value> pairs, and turns it into Solr extraction parameters, a Solr input document or
 * delete details, recording key values in an InParseResult. getHeaders drives the flow: it reads
 * the length and bytes, sends an acknowledgement, takes the operation from the first pair and, for
 * "Ins", picks metadata-only or content extraction from the second pair. The parse_* methods share
 * the text s, its length len and the cursor j as instance state, so an instance handles one
 * message at a time and they work only after getHeaders has set s. getHeaders returns 0 on
 * success, -1 for a bad length, -2 on socket timeout, -3 on other IO errors and -4 on any other
 * exception.
 */
package com.ibm.tiam.middleware.indexbroker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class InParse {
	public static final String INSORDEL = "InsOrDel";
	public static final String DOCID = "_SYSTEM_INdocid_";
	public static final String INTIME = "_SYSTEM_INtime_";
	public static final String FILENAME = "filename";
	public static final String COREID = "connectionCore";
	public static final String EXTRACTION = "ExtractContent";
	public static final String INS = "Ins";
	public static final String DEL = "Del";
	public static final String METADATA = "N";

	private long threadId;

	public static final String NAME_TAG = "<name>";
	public static final String NAME_TAG_DELIM = "</name>";
	public static final String DATA_TYPE_TAG = "<data_type>";
	public static final String DATA_TYPE_TAG_DELIM = "</data_type>";
	public static final String VALUE_TAG = "<value>";
	public static final String VALUE_TAG_DELIM = "</value>";

	/**
	 * Read cursor into s; both parse_get_name and parse_get_value start searching at j and leave
	 * it just past the opening tag they found.
	 */
	private int j = 0;

	private int len;

	private StringBuffer s;

	private String key;
	private String dt;
	private String val;

	private byte[] buff = null;
	private String op = null;
	private String il = null;
	private int buflen = 0;
	
	/**
	 * Upper bound on the header byte count, checked before the buffer is allocated.
	 */
	private static int MAX_HEADER_LEN = 65536;
	
	public static final String LOGCLASSNAME="com.ibm.tiam.middleware.indexbroker.InBroker";
	public static Logger myLogger = Logger.getLogger(LOGCLASSNAME + ".log");
	public static Logger myTracer = Logger.getLogger(LOGCLASSNAME + ".trace");

	
	/**
	 * th_id is used only in the trace message; the thread id that is logged comes from the current
	 * thread.
	 */
	public int getHeaders(DataInputStream in, DataOutputStream dout, ModifiableSolrParams params, SolrInputDocument doc, InParseResult parseres, long th_id){
		
		int retCode = 0;
		threadId = Thread.currentThread().getId();
		myTracer.trace("*** Entering getHeaders. Passed in Thread Id is " + th_id + " and Current Thread Id is " + threadId );
		
		try {
		buflen = InMsgs.readInt(in,dout);
		myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_PARSER_LENRCVD_INFO"),buflen,threadId));
		// A negative or oversized length returns -1 before any body is read or allocated, e.g.
		// 70000 > 65536.
		if( buflen < 0 || buflen > MAX_HEADER_LEN) {
			myTracer.trace("Exiting with RC=-1. Bad buflen " + buflen + "read in Thread Id " + threadId );
			return -1;
		}
		
		buff = new byte[buflen];
		InMsgs.receiveFully(in, buff, 0, buflen, dout);
		myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_PARSER_DATARCVD_INFO"),buflen,threadId));
		
		// The acknowledgement is sent once the whole body has arrived and before parsing, so the
		// sender gets it even if parsing later fails.
		InMsgs.send_msg_rcvd_file_info(dout);

		myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_PARSER_READSUCCESS_INFO"),buflen,threadId));
			
		
		// len counts decoded chars, which can be fewer than buflen when multi-byte UTF-8 is
		// present, so loops are bounded by len, not buflen.
		s = new StringBuffer ( new String (buff, 0, buflen, "UTF-8") );
		len = s.length();
		
		// The cursor must be reset because j survives from any earlier call on this instance.
		j = 0;
		
		/*
		 * FOR DELETES
		 * */
		key = parse_get_name();
		// The first pair's name is read only to move the cursor; its value is the operation, and a
		// missing <value> leaves op null, which ends in -4 at compareTo.
		op = parse_get_value();
		myTracer.trace("Indexing Op:" + op + " in Thread Id " + threadId);
		parseres.setInsOrDel(op);
		
		// Only an exact "Ins" inserts; every other operation string, not just "Del", takes the
		// delete path.
		if( op.compareTo(INS) == 0 ) {
			
			/// Get content extraction indicator
			parse_get_name();
			il = parse_get_value();
			parseres.setExtraction(il);
			myTracer.trace("Extraction:" + il + " in Thread Id " + threadId);
			
			// Only an exact "N" means metadata-only; any other value sends the fields as
			// extraction parameters.
			if( il.compareTo(METADATA) == 0 ) {
				myTracer.trace("Parse Metadata in Thread Id " + threadId );
				retCode = parse_metadata(doc, parseres);
			} else {
				myTracer.trace("Parse Metadata and Content in Thread Id " + threadId );				
				retCode = parse_metadata_and_content(params, parseres);
			}
		} else {
			
			myTracer.trace("Parse Delete in Thread Id " + threadId );				
			retCode = parse_delete(parseres);
		}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so it has to be caught first to
			// yield -2 rather than -3.
			myTracer.trace("Exiting with RC=-2. Socket timeout error in Thread Id " + threadId );
			retCode = -2;
		} catch (IOException e) {
			myTracer.trace("Exiting with RC=-3. IO error in Thread Id " + threadId );
			retCode = -3;
		} catch (Exception e) {
			myTracer.trace("Exiting with RC=-4. Exception in Thread Id " + threadId );
			retCode = -4;	
		}
		
		return retCode;
			
		}
	
	/**
	 * Turns each remaining pair into a request parameter "literal.<name>"; the file name instead
	 * sets resource.name and stream.file, and the core id is only recorded. The loop stops when no
	 * further <name> tag is found or the cursor reaches len; ModifiableSolrParams.set replaces any
	 * earlier value for a repeated name.
	 */
	public int parse_metadata_and_content(ModifiableSolrParams params, InParseResult parseres){
		myTracer.trace("*** Entering parse_metadata_and_content for Thread " + threadId );
		
		String solrfieldname;
		do{
			
			
			key = parse_get_name();
			if (key != null ) {
				val = parse_get_value();
				//case where key = docid
				solrfieldname = "literal." + key;
				
				if ( key.compareTo(DOCID) == 0)
				{
					myTracer.trace("Thread:" + threadId + " Docid:" + val);
					params.set(solrfieldname, val);
					parseres.setdocID(val);
				}
				//case where key = filename
				else if ( key.compareTo(FILENAME) == 0){
					myTracer.trace("Thread:" + threadId + " Filename:" + val);
					params.set("resource.name", val);
					
					params.set("stream.file", val);
					parseres.setfilename(val);
				}
				else if ( key.compareTo(COREID) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setCoreID(val);
				}
				else if ( key.compareTo(INTIME) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setInTime(val);
					params.set(solrfieldname, val);				
				}
				//case for all other fields
				else {
					myTracer.trace("Thread:" + threadId + " Field:" + key + " Value:" + val);
					params.set(solrfieldname, val);				
				}
			} else break;
		} while ( j < len );
		return 0;

		
	}

	
	/**
	 * Adds each pair straight to the document with boost 1.0, except the file name and core id,
	 * which are only recorded; a repeated name adds another value to that field.
	 */
	public int parse_metadata(SolrInputDocument doc, InParseResult parseres){
		myTracer.trace("*** Entering parse_metadata for Thread " + threadId );
		do{
			key = parse_get_name();
			if (key != null ) {
				val = parse_get_value();
				//case where key = docid
				if ( key.compareTo(DOCID) == 0)
				{
					myTracer.trace("Thread:" + threadId + " Docid:" + val);
					doc.addField(key,val,1.0f);
					parseres.setdocID(val);
				}
				//case where key = filename
				else if ( key.compareTo(FILENAME) == 0){
					myTracer.trace("Thread:" + threadId + " Filename:" + val);
					parseres.setfilename(val);
				}
				else if ( key.compareTo(COREID) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setCoreID(val);
				}
				else if ( key.compareTo(INTIME) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setInTime(val);
					doc.addField(key,val,1.0f);	
				}
				//case for all other fields
				else {
					myTracer.trace("Thread:" + threadId + " Field:" + key + " Value:" + val);				
					doc.addField(key,val,1.0f);
				}
			} else break;
		} while ( j < len );
		return 0;
		
	}
	
	
	
	
	
	/**
	 * Records only the four known names; any other pair is read and skipped.
	 */
	public int parse_delete(InParseResult parseres){
		
		
		myTracer.trace("*** Entering parse_delete for Thread " + threadId );
		do{
			key = parse_get_name();
			if (key != null ) {
				val = parse_get_value();
				//case where key = docid
				if ( key.compareTo(DOCID) == 0)
				{
					myTracer.trace("Thread:" + threadId + " DocId:" + val);
					parseres.setdocID(val);
				}
				//case where key = filename
				else if ( key.compareTo(FILENAME) == 0){
					myTracer.trace("Thread:" + threadId + " Filename:" + val);
					parseres.setfilename(val);
				}
				else if ( key.compareTo(COREID) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setCoreID(val);
				}
				else if ( key.compareTo(INTIME) == 0){
					myTracer.trace("Thread:" + threadId + " Core:" + val);
					parseres.setInTime(val);
				}
			} else break;
		} while ( j < len );
		return 0;
	
	}
	
	/**
	 * Returns the trimmed text between the next <name> at or after j and the first </name> found
	 * from j, or null when no <name> remains, which ends the caller's loop. Example: s = "<name> a
	 * </name><value>b</value>", j = 0 gives idx 0, endidx 9, j becomes 6 and the result is "a".
	 */
	public String parse_get_name(){
		int idx = -1;
		int endidx = -1;
		myTracer.trace("*** Entering parse_get_name for Thread " + threadId );
		
		idx = s.indexOf(NAME_TAG, j);
		
		if ( idx < 0) {
			myTracer.trace("Thread " + threadId + " s: " + s);
			myTracer.trace("Thread " + threadId + " j: " + j);
			myTracer.trace("Thread " + threadId + " idx of name " + idx);
			return null;
		}
		
		endidx = s.indexOf(NAME_TAG_DELIM,j);
		
//		 Adjust for field delimiter <name> and move to the field name
		j = idx + NAME_TAG.length();
		
		myTracer.trace("idx of name " + j);
		myTracer.trace("endidx " + endidx);
		
		
		// j stays just after the opening tag, not after </name>, so the next value search starts
		// inside this pair.
		return s.substring(j,endidx).trim();
		
	}
	
	
	/**
	 * Same scheme for <value>: continuing the example with j = 6, <value> is at 16 and </value> at
	 * 24, j becomes 23 and the result is "b".
	 */
	public String parse_get_value(){
		int idx = -1;
		int endidx = -1;
		myTracer.trace("*** Entering parse_get_value for Thread " + threadId );
		
		idx = s.indexOf(VALUE_TAG, j);
		
		if ( idx < 0) {
			myTracer.trace("Thread " + threadId + " s: " + s);			
			myTracer.trace("Thread " + threadId + " j: " + j);			
			myTracer.trace("Thread " + threadId + " idx of name " + idx);			
			return null;
		} 
		
		endidx = s.indexOf(VALUE_TAG_DELIM,j);

		/* Adjust for value delimiter <value> and move to the value */
		
		j = idx + VALUE_TAG.length();
		
		myTracer.trace("idx of name " + j);
		myTracer.trace("endidx " + endidx);
		
		
		return s.substring(j,endidx).trim();
	}
	
	/**
	 * Resets the parsing state to empty; being a non-static method, it is not a JVM entry point.
	 */
	public void main(String []args){
		    len = 0;
		    s = null;
		    key = null;
		    val = null;
		    j=0;
		threadId = Thread.currentThread().getId();
		myTracer.trace("InParse:main for Thread: " + threadId );
		
		
	}
	
	
}
