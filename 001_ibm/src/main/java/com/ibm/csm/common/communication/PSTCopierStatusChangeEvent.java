/*
 * Carries the new PST copier status to listeners. It has no additional filter, so every listener
 * for this class receives it.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.PSTCopierStatusResult;

/**
 * Posted when the status of the PST copier changed.
 */
public class PSTCopierStatusChangeEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final PSTCopierStatusResult status;

	public PSTCopierStatusChangeEvent(PSTCopierStatusResult status)
	{
		this.status = status;
	}

	public PSTCopierStatusResult getPSTCopierStatusResult()
	{
		return status;
	}
}
