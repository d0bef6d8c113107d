/*
 * Carries a PPRC path command number and options through CopyTypeFlags. It adds one mutable switch
 * that tells whether the path results are logged. The switch starts true and can be changed at any
 * time after construction.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS PPRC path command.
 */
public class PathFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public PathFlags(int command)
	{
		super(command);
	}

	public PathFlags(int command, int[] options)
	{
		super(command, options);
	}

	/**
	 * Defaults to true, so results are logged unless setLogPathResults(false) is called. Neither
	 * constructor touches it.
	 */
	private boolean logPathResults = true;

	/**
	 * @return true if the results of the path command are to be logged
	 */
	public boolean isLogPathResults()
	{
		return logPathResults;
	}

	public void setLogPathResults(boolean logPathResults)
	{
		this.logPathResults = logPathResults;
	}
}
