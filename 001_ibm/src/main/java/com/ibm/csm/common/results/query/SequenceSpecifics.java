/*
 * Abstract command-result base for the per-driver sequence details that SequenceSpecificsResult
 * gathers in an array. It adds only a serial version UID to CmdResult and cannot be made directly.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * What a driver knows of its sequence beyond the pair states, per hardware and copy type (Global
 * Mirror master status, SVC clusters and I/O group, XIV boxes and pools).
 */
public abstract class SequenceSpecifics extends CmdResult
{
	private static final long serialVersionUID = 1L;

	protected SequenceSpecifics()
	{
		super();
	}
}
