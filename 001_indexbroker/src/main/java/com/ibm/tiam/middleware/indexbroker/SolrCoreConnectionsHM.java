/*
 * Keeps one Solr client per core name in a caller-supplied Map of InCommitInfo, creating and
 * pinging a client the first time a core is requested and reusing it afterwards. storeici writes
 * the latest document id, operation and time into that same cached entry, so it only has an effect
 * after getConn has added the core. Both methods log a failure and rethrow it wrapped in a new
 * Exception.
 */
package com.ibm.tiam.middleware.indexbroker;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;

public class SolrCoreConnectionsHM {

	public static final String LOGCLASSNAME="com.ibm.tiam.middleware.indexbroker.InBroker";
	public static Logger myLogger = Logger.getLogger(LOGCLASSNAME + ".log");
	public static Logger myTracer = Logger.getLogger(LOGCLASSNAME + ".trace");

	
	public static void main(String[] args) {

	}
	
	public static SolrServer connectToSolr(String hostname, String CoreID, String port) throws Exception {

		long ThreadId = Thread.currentThread().getId();
		String url = "http://" + hostname + ":" + port + CoreID;
		myTracer.trace("Thread " + ThreadId + " *** Entering connectToSolr with URL:" + url);

		CommonsHttpSolrServer css = new CommonsHttpSolrServer(url);
		
		// Timeouts are in milliseconds: 60 s to connect and 600 s per socket read.
		css.setConnectionTimeout(60000);
		css.setSoTimeout(600000);
	        // Pinging makes an unreachable core throw here, so getConn never caches a client that
	        // failed its first request.
	        css.ping();
	        
	        myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_SOLR_CONNECT_INFO"),"Succeeded",ThreadId,hostname,CoreID,port));
			
	        return css;
	}
	
	/**
	 * The cache key is the core name alone; for a cached core, hostname and port are ignored.
	 */
	public static SolrServer getConn(Map hm, String hostname, String corename, String portnum) throws Exception {
		InCommitInfo ici = null;
		SolrServer server = null;

		long ThreadId = Thread.currentThread().getId();
		myTracer.trace("Thread " + ThreadId + " *** Entering getConn for checking Solr connection to hostname " + hostname + " Core " + corename + " Port " + portnum);
		try {
			if( hm.containsKey(corename) ) {
				myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_SOLR_CONNECT_INFO"),
						" Found Existing Connection ",ThreadId,hostname,corename,portnum));
				ici = (InCommitInfo)hm.get(corename);
				server = ici.getss();
			}
			 else {
				 
				myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_SOLR_CONNECT_INFO"),
						" Attempt New Connection ",ThreadId,hostname,corename,portnum));
				// Attempt new connection to Solr core
				server = connectToSolr(hostname, corename, portnum);
				// Add to hash map
				ici = new InCommitInfo();
				ici.setss(server);
				hm.put(corename, ici);
			 }
			
		} 
		catch (Exception ex) {
			myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_SOLR_CONNECT_INFO"),
					" Failed ",ThreadId,hostname,corename,portnum));
	        throw new Exception(ex);
		}
		
		return server;
             
		
	}
	
	
	/**
	 * When the core has no cached entry, nothing is stored and no error is raised.
	 */
	public static void storeici(Map hm, String corename, String docId, String op, String InTime) throws Exception {
		InCommitInfo ici = null;

		long ThreadId = Thread.currentThread().getId();
		myTracer.trace("Thread " + ThreadId + " *** Entering storeici for storing Solr commit info for docId " + docId +  " Core " + corename + " Op " + op);
		try {
			if( hm.containsKey(corename) ) {
				myTracer.trace("Thread " + ThreadId + " *** Found ici for storing Solr commit info for docId " + docId +  " Core " + corename + " Op " + op);
				ici = (InCommitInfo)hm.get(corename);
				ici.setdocID(docId);
				ici.setInsOrDel(op);
				ici.setInTime(InTime);
				// Add to hash map
				hm.put(corename, ici);
			}
			
		} 
		catch (Exception ex) {
			myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_SOLR_COMMIT_INFO"),
					" Failed ",ThreadId,docId,corename,op));
	        throw new Exception(ex);
		}
		
		
        
		
	}
}
