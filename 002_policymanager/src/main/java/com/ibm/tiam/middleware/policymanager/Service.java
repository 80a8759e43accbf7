package com.ibm.tiam.middleware.policymanager;

class Service {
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


	 private String name;
	 private long retentionPeriod;
	 private boolean eventBased;
	 private long minRetention;
	 /**
	  * Seconds in one day, 24 × 60 × 60.
	  */
	 static final long DAYSTOSECS      = 86400L;
	
     @Override
     public String toString() {
		
		StringBuilder results = new StringBuilder();	
		results.append(	"name: " + this.name + " retention period: " + this.retentionPeriod + " eventBased: " + this.eventBased + " minRet: " + this.minRetention );					
	  
		return results.toString();			
	}
	
	/**
	 * @param myName The name to set.
	 */
     void setName(String myName) {
		this.name = myName;
	}
	/**
	 * @return Returns the name.
	 */
     String getName() {
		return name;
	}
	/**
	 * @param myRetentionPeriod the retention period in days; positive values are stored in seconds.
	 */
    void setRetentionPeriod(int myRetentionPeriod) {		
		if( myRetentionPeriod > 0 ) {
			// The int is widened to long before multiplying, so 30 days gives 2592000 seconds
			// without int overflow.
			this.retentionPeriod = myRetentionPeriod * Service.DAYSTOSECS;
		} else {
			// Zero and negative values are stored as given, not converted to seconds.
			this.retentionPeriod = myRetentionPeriod;
		}
	}
	/**
	 * @return Returns the retention period
	 */
	 long getRetentionPeriod() {
		return retentionPeriod;
	}
	/**
	 * @param myEventBased 
	 */
	void setEventBased(boolean myEventBased) {
		this.eventBased = myEventBased;
	}
	/**
	 * @return Returns the event based.
	 */
	boolean getEventBased() {
		return eventBased;
	}
	
	/**
	 * @param myMinRetention the minimum retention in days; positive values are stored in seconds.
	 */
	void setMinRetention(int myMinRetention) {		
		if( myMinRetention > 0 ) {
			// Same conversion as the retention period: 7 days becomes 604800 seconds, and zero or
			// negative values pass through unconverted.
			this.minRetention = myMinRetention * Service.DAYSTOSECS;
		} else {
			this.minRetention = myMinRetention;
		}
	}
	/**
	 * @return Returns the min retention.
	 */
	long getMinRetention() {
		return minRetention;
	}
	
}
