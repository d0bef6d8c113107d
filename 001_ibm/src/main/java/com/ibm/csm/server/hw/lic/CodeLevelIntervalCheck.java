package com.ibm.csm.server.hw.lic;

/**
 * This interface represents a check to see if a code level
 * falls within supported intervals.
 */
public interface CodeLevelIntervalCheck
{
	/**
	 * Checks to see if a given code level is within the supported bounds.
	 *
	 * @param codeLevel the code level that is used to check.
	 * @return true if the code level is supported, false otherwise
	 */
	boolean isWithinRange(CodeLevel codeLevel);
}
