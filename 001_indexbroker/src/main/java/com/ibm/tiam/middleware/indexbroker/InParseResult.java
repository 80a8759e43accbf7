/*
 * Carries one message's parsed values from InParse to the caller: operation, extraction flag,
 * document id, file name, core id and time, all as the raw strings received. Each field is set
 * only when its pair appears in the message, otherwise it stays null, and nothing is checked or
 * converted.
 */
package com.ibm.tiam.middleware.indexbroker;

public class InParseResult {

	private String InsOrDel;
	private String CoreID;
	private String docID;
	private String Extraction;
	private String filename;
	private String InTime;
	
	public String getInsOrDel()
	{
		return InsOrDel;
	}
	public void setInsOrDel(String InsOrDel)
	{
		this.InsOrDel = InsOrDel;
	}

	public String getdocID()
	{
		return docID;
	}
	public void setdocID(String docID)
	{
		this.docID = docID;
	}
	
	public String getInTime()
	{
		return InTime;
	}
	public void setInTime(String InTime)
	{
		this.InTime = InTime;
	}
	
	public String getCoreID()
	{
		return CoreID;
	}
	public void setCoreID(String CoreID)
	{
		this.CoreID = CoreID;
	}	

	public String getExtraction()
	{
		return Extraction;
	}
	public void setExtraction(String Extraction)
	{
		this.Extraction = Extraction;
	}	
	
	public String getfilename()
	{
		return filename;
	}
	public void setfilename(String filename)
	{
		this.filename = filename;
	}
}
