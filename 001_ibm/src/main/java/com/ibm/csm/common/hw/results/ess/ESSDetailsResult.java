/*
 * Holds the details read from an ESS/DS8000 storage system in one information object. Apart from
 * that object it adds nothing to CommandResult.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The details (model, code level, features) read off an ESS/DS8000 storage system.
 */
public class ESSDetailsResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The field stays null until setEssDetails is called.
	 */
	private ESSInformation essDetails;

	public ESSDetailsResult()
	{
		super();
	}

	public ESSDetailsResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ESSInformation getEssDetails()
	{
		return essDetails;
	}

	public void setEssDetails(ESSInformation essDetails)
	{
		this.essDetails = essDetails;
	}
}
