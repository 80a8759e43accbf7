package com.ibm.tiam.middleware.policymanager;

/**
 * Rules sort by sequence, lowest first, with the name as tie-breaker.
 */
class Rule implements Comparable<Rule>{
	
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
	 private String condition;
	 private String serviceclass;
     private int sequence;
	 private boolean matchAll;
	 
/** 
 * compareTo
 *
 * @param newRule
 * @return int
 * 
 */
public int compareTo(Rule newRule) {
        // Equal sequences fall back to the name ignoring case, so "Alpha" and "alpha" with the
        // same sequence compare as equal. Names must be non-null here.
        if( this.sequence == newRule.sequence ) {
        	return this.name.compareToIgnoreCase(newRule.name);
        } else {
            // Negative when this sequence is smaller, e.g. 2 against 5 gives -3.
            return this.sequence - newRule.sequence;
        }
    }
	/**
	 * @param myseq The sequence to set.
	 */
	void setSequence(int myseq) {
		this.sequence = myseq;
	}
	/**
	 * @return Returns the sequence.
	 */
	int getSequence() {
		return sequence;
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
	 * @param myCondition The condition to set.
	 */
	void setCondition(String myCondition) {
		this.condition = myCondition;
	}
	/**
	 * @return Returns the condition.
	 */
	String getCondition() {
		return condition;
	}
	/**
	 * @param myServiceclass The serviceclass to set.
	 */
	void setServiceclass(String myServiceclass) {
		this.serviceclass = myServiceclass;
	}
	/**
	 * @return Returns the serviceclass.
	 */
	String getServiceclass() {
		return serviceclass;
	}
	/**
	 * @param myMatchall The matchall to set.
	 */
	void setMatchall(boolean myMatchall) {
		this.matchAll = myMatchall;
	}
	/**
	 * @return Returns the matchall.
	 */
	boolean getMatchall() {
		return matchAll;
	}
    
	 @Override
	 public String toString() {
			
			StringBuilder results = new StringBuilder();	
			results.append(	"Rule name:" + this.name + " Servie class: " + this.serviceclass + " condition: " + this.condition );					
		  
			return results.toString();			
		}

	
	
}
