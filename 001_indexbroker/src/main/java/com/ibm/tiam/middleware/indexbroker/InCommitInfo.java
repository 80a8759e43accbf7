/*
 * Plain holder of three strings and a SolrServer, with a getter and setter for each; InBroker
 * makes one per connection and passes it to every processFileQR call, so values set while one file
 * is processed remain there for the next.
 */
package com.ibm.tiam.middleware.indexbroker;

import org.apache.solr.client.solrj.SolrServer;

public class InCommitInfo {
	
	private String InsOrDel;
	private String docID;
	private String InTime;
        private SolrServer ss;
	
	public String getInsOrDel() {
		return InsOrDel;
	}
	public void setInsOrDel(String InsOrDel) {
		this.InsOrDel = InsOrDel;
	}
	public String getdocID() {
		return docID;
	}
	public void setdocID(String docID) {
		this.docID = docID;
	}
	public String getInTime() {
		return InTime;
	}
	public void setInTime(String InTime) {
		this.InTime = InTime;
	}
	public SolrServer getss() {
		return ss;
	}
	public void setss(SolrServer ss) {
		this.ss = ss;
	}
	
}
