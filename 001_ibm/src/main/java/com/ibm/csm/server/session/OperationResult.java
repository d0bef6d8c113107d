/*
 * Collects the CmdResults and session names produced by one operation and rolls them up into a
 * single severity. Result type 1 counts as a warning, 2 as an error, and any other value as
 * success. An error outweighs a warning. The setError flag overrides everything and makes the
 * outcome Error even with no results.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class OperationResult {

	/**
	 * Kept in insertion order. getResults hands out a read-only view and getResultsAsArray an
	 * array.
	 */
	private Collection<CmdResult> results;
	private Collection<String> sessionNames;

	/**
	 * Force an error or not
	 */
	private boolean manuallyForcedError = false;

	private static enum ERR_TYPE {
		Success,
		Warning,
		Error
	}

	/**
	 * setSessionNames takes varargs, so this single name becomes a one-element array. A null name
	 * is therefore still added, because only a null array is skipped.
	 */
	public OperationResult(String sessionName) {
		results = new ArrayList<CmdResult>();
		sessionNames = new ArrayList<String>();
		setSessionNames(sessionName);
	}
	
	/**
	 * Results are added before session names. A null collection or null array leaves that part
	 * empty.
	 */
	public OperationResult(Collection<CmdResult> allResults, String[] sessionNames) {
		this.results = new ArrayList<CmdResult>();
		this.sessionNames = new ArrayList<String>();
		addResults(allResults);
		this.setSessionNames(sessionNames);
	}

	public Collection<CmdResult> getResults() {
		return Collections.unmodifiableCollection(results);
	}

	public CmdResult[] getResultsAsArray() {
		return results.toArray(new CmdResult[0]);
	}

	/**
	 * Every is* query rescans all results, so exactly one of isError, isWarning and isSuccess is
	 * true at any moment.
	 */
	public boolean isError() {
		return findResultType() == ERR_TYPE.Error;
	}
	
	/**
	 * There is no way to clear this flag. Once it is set, every query reports Error.
	 */
	public void setError(){
		this.manuallyForcedError = true;
	}

	public boolean isWarning() {
		return findResultType() == ERR_TYPE.Warning;
	}

	public boolean isSuccess() {
		return findResultType() == ERR_TYPE.Success;
	}

	/**
	 * For example, results of types 0, 1 and 2 set both flags and return Error. Types 0 and 1 give
	 * Warning. An empty list gives Success.
	 */
	private ERR_TYPE findResultType() {
		boolean warning = false;
		boolean error = false;

		// Checked first so that a forced error wins over whatever the results say.
		if( this.manuallyForcedError ){
			return ERR_TYPE.Error;
		}

		for (CmdResult result : results) {
			switch (result.getResultType()) {
			case 1: // warning
				warning = true;
				break;
			case 2: // error
				error = true;
				break;
			default:
				break;
			}
		}

		if (error)
			return ERR_TYPE.Error;
		else if (warning)
			return ERR_TYPE.Warning;
		else
			return ERR_TYPE.Success;
	}

	public void addResult(CmdResult result) {
		if( result != null )
			results.add(result);
	}

	/**
	 * Copies each element of the collection exactly as given.
	 */
	public void addResults(Collection<CmdResult> newResults) {
		if (newResults == null) {
			return;
		}
		
		results.addAll(newResults);
	}

	public void addResults(CmdResult[] newResults) {
		if (newResults == null) {
			return;
		}
		
		for(CmdResult r : newResults){
			if( r != null )
				results.add(r);
		}
	}

	public String getOverallResultTypeAsString() {
		return findResultType().toString();
	}

	public String[] getSessionNamesAsArray() {
		return sessionNames.toArray(new String[0]);
	}

	public Collection<String> getSessionNames() {
		return Collections.unmodifiableCollection(sessionNames);
	}

	public void setSessionNames(String... sessionNames) {
		if (sessionNames == null) {
			return;
		}
		
		for( String session : sessionNames ){
			this.sessionNames.add(session);	
		}
	}

	/**
	 * Joins the names with a comma and a space, so A and B give "A, B". Returns null rather than
	 * an empty string when there are no names.
	 */
	public String getSessionNamesAsString() {
		if (sessionNames.isEmpty()) {
			return null;
		}

		StringBuilder str = new StringBuilder();
		boolean first = true;
		
		for (String session : sessionNames) {
			if (!first) {
				str.append(", ");
			} else {
				first = false;
			}

			str.append(session);
		}

		return str.toString();
	}

}
