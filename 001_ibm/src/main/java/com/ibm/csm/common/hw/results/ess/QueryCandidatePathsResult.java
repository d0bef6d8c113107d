/*
 * Holds the candidate ports for a path between two ESS/DS8000 logical subsystems, as one array
 * that is null until it is set.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The ports that can carry a path between two ESS/DS8000 logical subsystems.
 */
public class QueryCandidatePathsResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as it was passed in.
	 */
	private ESSPPRCCandidatePath[] candidatePaths;

	public QueryCandidatePathsResult()
	{
		super();
	}

	public QueryCandidatePathsResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ESSPPRCCandidatePath[] getCandidatePaths()
	{
		return candidatePaths;
	}

	public void setCandidatePaths(ESSPPRCCandidatePath[] candidatePaths)
	{
		this.candidatePaths = candidatePaths;
	}
}
