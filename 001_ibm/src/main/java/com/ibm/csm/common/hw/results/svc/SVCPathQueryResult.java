/*
 * Holds the array of paths between SVC clusters that one query covered. It also exposes the base
 * class's sub-results, typed as this same class.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;

/**
 * The state of the partnerships (paths) between SVC clusters.
 */
public class SVCPathQueryResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, not copied, and null when the no-argument or message-key constructor was
	 * used.
	 */
	private SVCPathIdentification[] thePaths;

	public SVCPathQueryResult()
	{
		super();
	}

	public SVCPathQueryResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public SVCPathIdentification[] getThePaths()
	{
		return thePaths;
	}

	public void setThePaths(SVCPathIdentification[] thePaths)
	{
		this.thePaths = thePaths;
	}

	/**
	 * A successful result for the given paths, to be filled with their states.
	 */
	public SVCPathQueryResult(SVCPathIdentification[] thePaths)
	{
		// Uses the message key IWNH1000I with an empty inserts array, the same key
		// XIVQueryTimeResultBuilder.successful uses for a successful result.
		super("IWNH1000I", new String[0]);
		this.thePaths = thePaths;
	}

	public SVCPathQueryResult[] getTheResults()
	{
		// Passes this class to the base class's typed lookup, so callers get SVCPathQueryResult
		// elements without casting.
		return getTheResults(SVCPathQueryResult.class);
	}

	public void setTheResults(SVCPathQueryResult[] theResults)
	{
		super.setTheResults(theResults);
	}
}
