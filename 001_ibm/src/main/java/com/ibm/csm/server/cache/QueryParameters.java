/*
 * Holds criteria for pair queries: four tri-state Filter flags kept in a Hashtable under fixed
 * string keys, plus optional inState, inPendingState and notInState strings that stay null until
 * set. Each flag has a Filter setter and a boolean setter that converts through
 * Filter.fromBoolean, and any flag never set reads back as DONT_CARE.
 */
package com.ibm.csm.server.cache;

import java.util.Hashtable;

public class QueryParameters {

	/**
	 * Mirrors the Filter constants so callers can name them through this class.
	 */
	public static final Filter NO = Filter.NO;
	public static final Filter YES = Filter.YES;
	public static final Filter DONT_CARE = Filter.DONT_CARE;

	private static final String IS_NEW_KEY = "isNew";
	private static final String IS_SHADOWING_KEY = "isShadowing";
	private static final String IS_CONSISTENT_KEY = "isConsistent";
	private static final String IS_IN_CONSISTENCY_GROUP_KEY = "isInConsistencyGroup";

	/**
	 * Hashtable refuses null values, so passing a null Filter to a setter throws
	 * NullPointerException instead of resetting the flag to DONT_CARE.
	 */
	private Hashtable<String, Filter> parameters = new Hashtable<String, Filter>();

	private String inState = null;
	private String inPendingState = null;

	private String notInState = null;

	public Filter isNew() {
		return lookupValue(IS_NEW_KEY);
	}

	public void setIsNew(Filter isNew) {
		parameters.put(IS_NEW_KEY, isNew);
	}

	public void setIsNew(boolean isNew) {
		parameters.put(IS_NEW_KEY, Filter.fromBoolean(isNew));
	}

	public Filter isShadowing() {
		return lookupValue(IS_SHADOWING_KEY);
	}

	public void setIsShadowing(Filter isShadowing) {
		parameters.put(IS_SHADOWING_KEY, isShadowing);
	}

	public void setIsShadowing(boolean isShadowing) {
		parameters.put(IS_SHADOWING_KEY, Filter.fromBoolean(isShadowing));
	}

	public Filter isConsistent() {
		return lookupValue(IS_CONSISTENT_KEY);
	}

	public void setIsConsistent(Filter isConsistent) {
		parameters.put(IS_CONSISTENT_KEY, isConsistent);
	}

	public void setIsConsistent(boolean isConsistent) {
		parameters.put(IS_CONSISTENT_KEY, Filter.fromBoolean(isConsistent));
	}

	public Filter isInConsistencyGroup() {
		return lookupValue(IS_IN_CONSISTENCY_GROUP_KEY);
	}

	public void setIsInConsistencyGroup(Filter isInConsistencyGroup) {
		parameters.put(IS_IN_CONSISTENCY_GROUP_KEY, isInConsistencyGroup);
	}

	public void setIsInConsistencyGroup(boolean isInConsistencyGroup) {
		parameters.put(IS_IN_CONSISTENCY_GROUP_KEY, Filter.fromBoolean(isInConsistencyGroup));
	}

	public String getInState() {
		return inState;
	}

	public void setInState(String inState) {
		this.inState = inState;
	}

	public String getInPendingState() {
		return inPendingState;
	}

	public void setInPendingState(String inPendingState) {
		this.inPendingState = inPendingState;
	}
	
	public String getNotInState() {
		return notInState;
	}

	public void setNotInState(String notInState) {
		this.notInState = notInState;
	}

	/**
	 * Falls back to DONT_CARE for a key with no entry; for example, a new instance answers
	 * isShadowing() with DONT_CARE until setIsShadowing is called.
	 */
	private Filter lookupValue(String key) {
		Filter isInConsistencyGroup = parameters.get(key);
		if (null != isInConsistencyGroup) {
			return isInConsistencyGroup;
		}

		return Filter.DONT_CARE;
	}
}
