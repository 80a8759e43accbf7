package com.ibm.tiam.middleware.indexbroker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * This class deals with indexing the file contents and metadata with Solr , using Solrj API. It also 
 * deletes the metadata and file contents. Finally, it commits the updates to disk from memory in each of the Solr cores.
 * 
 */

class SolrjInsDoc 
{
	
	/**
	 * These strings are matched as substrings of Solr error messages in processFileQR, so changing
	 * one changes how failures are classified.
	 */
	public static final String TIKA           = "org.apache.tika.parser";
	public static final String TIKAEXCEPTION  = "TikaException";
	public static final String OOMEXCEPTION   = "OutOfMemoryError";
	public static final String CONNEXCEPTION  = "ConnectException";
	public static final String LOCKEXCEPTION  = "LockObtainFailedException";
	public static final String FILEEXCEPTION  = "FileNotFoundException";
	public static final String LOGCLASSNAME   = "com.ibm.tiam.middleware.indexbroker.InBroker";

	//	 Build the logger
	public static Logger myLogger  = Logger.getLogger(LOGCLASSNAME+".log");
	public static Logger myTracer = Logger.getLogger(LOGCLASSNAME+".trace");

	SolrjInsDoc() {}

	public static void main(String[] args) {}

	/**
	 * This method processes a "file(quick)" type message. It executes the full update request
	 * handler to index the content and metadata all at once.
	 * For a delete operation the document is removed from the index instead.
	 * 
	 * @param din:       Input Stream passed to InParse.getHeaders
	 * @param dout:      Output Stream passed to InParse.getHeaders
	 * @param hostname:  host name used in SolrServer connection
	 * @param portnum:   Solr port number used in SolrServer connection
	 * @param hm:        Hash Map to store SolrServer connection/core name mapping.
	 *                   This map will also hold the list of files that can be handled
	 *                   for deletion, commit and waking up the Search Agent.
	 * @param threadId    long value to be printed in the logs to denote the creating thread (for threads in thread pool)
	 *                    Note: this thread class sometimes creates a new thread and has info to printed for that new thread.
	 * @param ici        InCommitInfo object that holds all the information about the Solr server object
	 *                   corresponding Solr collection as well as the file name/docid/op/it associated with that server object.		
	 * @returns 0 for failure; 1 for success.
	 * @throws SolrServerException 
	 * @throws IOException 
	 */


	public int processFileQR(DataInputStream din, DataOutputStream dout, String hostname, String portnum, Map hm, SolrCoreConnectionsHM scchm, long threadId, InCommitInfo ici) throws SolrServerException, IOException {

		String docId, CoreId, filename, op, InTime;
		docId = CoreId = filename = op = InTime = null;

		// The trace output uses the current thread's id, while the log messages use the threadId
		// passed in by the caller.
		final long ThreadId = Thread.currentThread().getId();
		SolrServer server = null;

		myTracer.trace("Thread "+ThreadId+" ***Entering processFileQR***");

		// Parse the message (header and metadata)
		ModifiableSolrParams params = new ModifiableSolrParams();
		SolrInputDocument doc = new SolrInputDocument();
		InParseResult parseres = new InParseResult();

		InParse ip = new InParse();
		int rc = ip.getHeaders(din, dout, params, doc, parseres, threadId);
		// Any nonzero code sends an error on dout and returns 0 before Solr is contacted. Codes -4
		// to -1 have their own messages, and all other nonzero codes map to IN_PARSE_DATA_ERROR.
		if (rc != 0) {
			// Get the exception code
			switch(rc) {
			case -4:
				myTracer.trace("Thread "+ThreadId+" Return Code: -4 - Exception from InParse.getheaders");
				InErrMsgs.handle_exception("IN_PARSE_EXC_ERROR", dout);
				break;

			case -3:
				myTracer.trace("Thread "+ThreadId+" Return Code: -3 - IOException from InParse.getheaders");
				InErrMsgs.handle_exception("IN_PARSE_IO_ERROR", dout);
				break;

			case -2:
				myTracer.trace("Thread "+ThreadId+" Return Code: -2 - Socket Timeout Exception from InParse.getheaders");
				InErrMsgs.handle_exception("IN_PARSE_SOCKET_ERROR", dout);
				break;

			case -1:
				myTracer.trace("Thread "+ThreadId+" Return Code: -1 - Invalid Message Length from InParse.getheaders");
				InErrMsgs.handle_exception("IN_PROTOCOL_MSGLEN_ERROR", dout);
				break;

			default:
				myTracer.trace("Thread "+ThreadId+" Return Code:"+rc+" InParse.getheaders");
				InErrMsgs.handle_exception("IN_PARSE_DATA_ERROR", dout);
				break;
			}
			// Return to get next message
			myTracer.trace("Thread "+ThreadId+" Return Code:0 - failure parsing FILE_INFO msg");
			return(0);
		} else {		
			docId = parseres.getdocID();
			CoreId = parseres.getCoreID();
			filename = parseres.getfilename();
			op = parseres.getInsOrDel();
			InTime = parseres.getInTime();
		}

		// Get the Solr server based on the SolrCoreId
		try {
			server = SolrCoreConnectionsHM.getConn(hm,hostname,CoreId,portnum);
		} catch (Exception ex) {
			InErrMsgs.handle_exception("Exception", "IN_SOLR_CONNECTFAIL_INFO", "IN_SOLR_CONNECT_ERROR", docId, CoreId, filename,dout, ex);
			return(0);
		}

		// Delete or process the file based on the op value
		try {
			// Any op other than "Ins" is handled as a delete.
			if (op.compareTo(InParse.INS) == 0) { // Add Update case
				myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDINS_INFO"),threadId, filename,docId,CoreId));
				// With extraction "N", only the parsed metadata document is added. Otherwise the
				// parameters built by getHeaders are sent to /update/extract so Solr reads the
				// file content itself.
				if (parseres.getExtraction().compareTo(InParse.METADATA)==0) {  // Insert metadata w/o file location
					UpdateResponse upres = server.add(doc);
					myTracer.trace("Thread "+threadId+" INSERT Metadata only: response = "+ upres);
					myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDMETA_SUCCESS_INFO"),threadId, filename,docId,CoreId));
				}
				else {  // Insert metadata w file location and trigger extraction
					params.set("qt","/update/extract");
					params.set("idx_attr","true");
					QueryResponse res = server.query(params);
					myTracer.trace("Thread "+threadId+" INSERT Metadata and Content: response = "+ res);
					myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDCONTENT_SUCCESS_INFO"),threadId, filename,docId,CoreId));
				}
			} else { // Delete case
				myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDDEL_INFO"),threadId, filename,docId,CoreId));
				// Delete from the Solr server based on the docId
				deleteFile(docId,server,filename,CoreId,threadId);
			}

			myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_SENDINDSTAT_INFO"),"INDEX_SUCCESS",threadId, filename,docId,CoreId));

			InMsgs.send_msg_indexing_success(dout);

			myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_SENTINDSTAT_INFO"),"INDEX_SUCCESS",threadId, filename,docId,CoreId));

			// store info for latest committed doc
			SolrCoreConnectionsHM.storeici(hm, CoreId, docId, op, InTime);


		} catch (IOException ex) {
			InErrMsgs.handle_exception("IOException", "IN_SOLR_IO_INFO", "IN_SOLR_IO_ERROR", docId, CoreId, filename,dout, ex);
			return(0);

		} catch (SolrServerException ex) {
			// Classify the failure by the message of the root cause
			String exmsg = String.valueOf(ex.getRootCause().getMessage());

			// The checks are substring matches on the root cause message, so their order decides
			// the category. A message naming TikaException is classified as a parse error before
			// the OOM check is reached.
			if (exmsg.contains(TIKAEXCEPTION)) {
				InErrMsgs.handle_exception("TikaException", "IN_SOLR_PARSE_INFO", "IN_SOLR_PARSE_ERROR", docId, CoreId, filename,dout, ex);

			} else if (exmsg.contains(OOMEXCEPTION) && !exmsg.contains(TIKA)) {  
				// OutofMemory Error for the JVM, not Tika.
				InErrMsgs.handle_exception("OutofMemoryException", "IN_SOLR_OOM_INFO", "IN_SOLR_OOM_ERROR", docId, CoreId, filename,dout, ex);

			} else if (exmsg.contains(CONNEXCEPTION)) {  // Connection to Solr failed while message was in process
				InErrMsgs.handle_exception("ConnectException", "IN_SOLR_CONNECTFAIL_INFO", "IN_SOLR_CONNECT_ERROR", docId, CoreId, filename,dout, ex);

			} else if (exmsg.contains(LOCKEXCEPTION))  {  
				// The index lock could not be obtained
				InErrMsgs.handle_exception("LockException", "IN_SOLR_LOCKFAIL_INFO", "IN_SOLR_LOCKFAIL_ERROR", docId, CoreId, filename,dout, ex);

			} else if (exmsg.contains(FILEEXCEPTION)) {  
				/*
				 * A file error may happen because a file is no longer there at 
				 * the time the document id is added to the index.
				 */
				InErrMsgs.handle_exception("FileException", "IN_SOLR_FILEFAIL_INFO", "IN_SOLR_FILEFAIL_ERROR", docId, CoreId, filename,dout, ex);

			} else {  // must be a different exception
				InErrMsgs.handle_exception("SolrServerException", "IN_SOLR_EXCEPTION_INFO", "IN_SOLR_EXCEPTION_ERROR", docId, CoreId, filename,dout, ex);

			}
			return(0);
		} catch (Exception ex) {
			InErrMsgs.handle_exception("Exception", "IN_SOLR_EXCEPTION_INFO", "IN_SOLR_EXCEPTION_ERROR", docId, CoreId, filename,dout, ex);
			return(0);
		}	
		// 1 is returned only when the Solr call, the status message and storeici all completed.
		myTracer.trace("Thread "+ThreadId+" Return Code:1 - succeeded in parsing FILE_INFO msg");
		return(1);
	}

	/**
	 * This method deletes a file that needs to be updated 
	 * or deleted because it was modified or unlinked since original indexing.
	 * @param docId  Unique document ID in solr
	 * @param server  Solr server
	 * @param filename  filename, for error message building
	 * @param CoreId    solr core id for the server, for error message building
	 * @param threadId  thread id for the thread to be printed in error messages
	 * @throws Exception
	 */
	public void deleteFile(String docId, SolrServer server, String filename, String CoreId, long threadId) throws Exception {
		myTracer.trace("Thread "+threadId+" ***Entering deleteFile***");

		try {
			UpdateResponse res = server.deleteById(docId);
			myTracer.trace("Thread "+threadId+" DELETE : response = "+ res);
			
			myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDDEL_SUCCESS_INFO"),threadId, filename, docId, CoreId));

		} catch (Exception ex) {
			myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_SOLR_INDDEL_FAIL_INFO"),threadId, filename, docId, CoreId));
			// rethrown, so that processFileQR reports the failure to the client
			throw ex;
		}		
	}
	
		
	/**
	 * This method waits until the last insert/delete processed on each Solr server is visible in a search.
	 * @param hm:      hashmap with CoreId / SolrConnection pairs and 
	 * 				   accompanying data about the last insert/delete processed
	 * 				   (intime, docId, op ("Ins" = insert; "Del" = delete))
	 * @param threadId  long value to be printed in the logs to denote the creating thread (for threads in thread pool)
	 *                    Note: this thread class sometimes creates a new thread and has info to printed for that new thread.
	 * @param dout:     Output Stream used to report errors and time outs on findFile
	 * @returns 0 for failure; 1 for success. 
	 */

	public int findFile(Map hm, long threadId, DataOutputStream dout) {
		int rc = 1;

		myTracer.trace("Thread "+threadId+" ***Entering docFindFile***");
		Collection c = hm.values();
		Iterator itr = c.iterator();	
		
		// A failure on one server sets rc to 0 but does not stop the check of the remaining
		// servers.
		while (itr.hasNext()) 
		{
			// Get the latest operation on the server
			InCommitInfo ici = (InCommitInfo) itr.next();
			SolrServer ss = ici.getss();
			String id = ici.getdocID();
			String op = ici.getInsOrDel();
			String it = ici.getInTime();
			String qs = "_SYSTEM_INdocid_:"+id;  // Define the query string
			if (op.compareTo(InParse.INS) == 0) // For insert, also check that the time is more recent than the intime associated with that id
				qs = qs+" AND _SYSTEM_INtime_:[" + it + " TO *]";
			myTracer.trace("Thread "+threadId+" *** Query for docId "+id+" in  docFindFile is " + qs);
			try
			{
				// default socket read timeout for HttpClient in ms; set for reads
				((CommonsHttpSolrServer) ss).setSoTimeout(1800000); // 30 mins
				int i = 0; // Retry count
				int j = 0; // Time waited counter, in units of 10 seconds
				// Try 15 times
				while (i < 15) { 
					QueryResponse res = ss.query(new SolrQuery(qs));
					long numFound = res.getResults().getNumFound();
					// If the insert/delete has not made it to disk, wait and retry, otherwise return success
					if (! ((op.compareTo(InParse.INS)!=0 || numFound >= 1) && (op.compareTo(InParse.DEL)!=0 || numFound <= 0) ))
					{
						if (i < 11) {
							Thread.sleep(10000); // 10 sec
							j++;
						}
						else {
							Thread.sleep(120000); // 2 mins
							j = j+12;
						}
						myTracer.trace("Thread "+threadId+" *** Search for docId "+id+" in  docFindFile waited "+j*10+" seconds");
					}
					else // found matching document, so exit loop
					{
						myTracer.trace("Thread "+threadId+" *** Found doc with docId "+id+" in  docFindFile in "+j*10+" seconds");
						break;
					}
					i++;
				}
				// if count ended by maxing out on retries, send error back to log file 
				if (i == 15) {
					rc = 0;
					myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITTIMEOUT_ERROR"),new Exception());
					InErrMsgs.handle_exception("IN_BROKER_COMMITTIMEOUT_ERROR", dout);
				}
			} catch (SolrServerException ex) {
				rc = 0;
				myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITIOEXC_ERROR"),ex);
				InErrMsgs.handle_exception("IN_BROKER_COMMITIOEXC_ERROR", dout);
			} catch (Exception ex) {
				rc = 0;
				myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITEXC_ERROR"),ex);
				InErrMsgs.handle_exception("IN_BROKER_COMMITEXC_ERROR", dout);
			} 
		}
		return(rc);
	}

	
	/**
	 * This method is used to send an update commit to Solr.
	 * @param hm:  hashmap with CoreId / SolrConnection pairs
	 * @param threadId  long value to be printed in the logs to denote the creating thread (for threads in thread pool)
	 *                    Note: this thread class sometimes creates a new thread and has info to printed for that new thread.
	 * @param dout: Output Stream used to report errors and time outs on commits
	 * @returns 0 for failure; 1 for success. 
	 */

	public int commit(Map hm, long threadId, DataOutputStream dout) {
		int rc = 1;
		myTracer.trace("Thread "+threadId+" ***Entering commit***");
		Collection c = hm.values();
		Iterator itr = c.iterator();	
		
		// Every server is committed even after an earlier one failed, and rc stays 0 once any
		// commit fails.
		while (itr.hasNext()) 
		{
			// The cast sits outside the try, so a map value that is not a SolrServer throws
			// ClassCastException out of commit() and skips the remaining servers.
			SolrServer ss = (SolrServer) itr.next();
			UpdateResponse res = null;
			try
			{
				// default socket read timeout for HttpClient in ms; set for reads
				((CommonsHttpSolrServer) ss).setSoTimeout(1800000); // 30 mins	    	

				// Both flags true make the call block until the commit is flushed and a new
				// searcher is open. Only then are the updates visible to findFile's queries.
				res = ss.commit(true, true);
				// wait for the commit to be on disk ;if the commit waitSearcher value is true
				myTracer.trace("Thread "+threadId+" COMMIT : response = "+ res);

			} catch (SocketTimeoutException ex) {
				try {
					// retry once
					myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITTIMEOUT_ERROR"),ex);
					res = ss.commit(true, true);
					myTracer.trace("Thread "+threadId+"RETRY COMMIT : response = "+ res);
				} 
				// second time generating a socket timeout exception, so send an error back to log
				catch (SocketTimeoutException e) {
					rc = 0;
					myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITTIMEOUT_ERROR"),e);
					InErrMsgs.handle_exception("IN_BROKER_COMMITTIMEOUT_ERROR", dout);
				} catch (Exception e) {
					rc = 0;
					myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITEXC_ERROR"),e);
					InErrMsgs.handle_exception("IN_BROKER_COMMITEXC_ERROR", dout);
				} 

			}

			catch (IOException ex) {
				rc = 0;
				myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITIOEXC_ERROR"),ex);
				InErrMsgs.handle_exception("IN_BROKER_COMMITIOEXC_ERROR", dout);
			} catch (Exception ex) {
				rc = 0;
				myLogger.error(InErrMsgs.getString("IN_BROKER_COMMITEXC_ERROR"),ex);
				InErrMsgs.handle_exception("IN_BROKER_COMMITEXC_ERROR", dout);
			} 
		}
		return(rc);
	}

}
