package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.session.driver.XIVMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Date;

/**
 * The Metro Mirror version of the assimilation logic.
 *
 */
public class MetroMirrorAssimilationLogic extends AbstractAssimilationLogic {

	public MetroMirrorAssimilationLogic(XIVMMDriver driver) {
		super(driver);
	}

	@Override
	protected int getCopyType() {
		// Compared with the relationship's copy type. Here it is 1, where global mirror uses 2.
		return 1;
	}

	/**
	 * Always successful, so every pair that passes the base checks has its state set from the
	 * hardware.
	 */
	@Override
	protected CommandResult performAdditionalChecks(PairExtended ex, XIVContinuousRelationship relationship, Date timestamp)
	{
		// there are no additional checks for an MM assimilation
		return new CommandResult();
	}

}
