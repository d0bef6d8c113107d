package com.ibm.csm.server.openswap;

import java.util.Collection;

/**
 * issueConfigCommand records a check only when it has noncompliant pairs. It sends the command
 * only if every check has compliant pairs or no noncompliant ones.
 */
public interface PrerequisiteCheck {
	

	
	/**
	 * Does this PrerequisiteCheck have pairs that are in 
	 * compliance with the Prerequisites?
	 * @return true if there are pairs that are in compliance, false otherwise
	 */
	public boolean hasPairsInCompliance();

	/**
	 * @return the pairsInCompliance
	 */
	public Collection<HSConfigPair> getPairsInCompliance();
	
	/**
	 * Are there any pairs that are not in compliance with
	 * a prerequisite check?
	 * @return true if there are pairs that are not in compliance
	 */
	public boolean hasPairsNotInCompliance();
	
	/**
	 * Get a collection of pairs that are not in compliance with a prerequisite
	 * @return the pairs that are not in compliance with a prerequisite
	 */
	public Collection<HSConfigPair> getPairsNotInCompliance();
	
	/**
	 * If there are errors returned from executing a prereq check
	 * then this should be the error message key we use for formatting
	 * the error
	 * @return the error message key if an error occurred
	 */
	public String getErrorMessageKey();
	
	
}
