package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;

/**
 * The Global Mirror version of the assimilation logic.
 *
 */
public class GlobalMirrorAssimilationLogic extends AbstractAssimilationLogic {

	final String primaryScheduleName;
	final String secondaryScheduleName;
	final int rpo;

	final XIVGMDriver driver;

	public GlobalMirrorAssimilationLogic(XIVGMDriver driver) {
		super(driver);

		// ScheduleHelper is an inner class of XIVGMDriver, so it needs the driver instance to be
		// created.
		XIVGMDriver.ScheduleHelper helper = driver.new ScheduleHelper();//this is an inner class, hence the wonkiness
		primaryScheduleName = helper.getPrimaryName();
		secondaryScheduleName = helper.getSecondaryName();

		StateMgr sm = StateMgr.getStateMgr(driver.getSessionName());
		// The RPO is read once, from the session's copy rules at construction. Rule changes made
		// later are not seen by this instance.
		rpo = driver.getRPO(sm.getCopyRules());

		this.driver = driver;
	}

	@Override
	protected int getCopyType() {
		// Compared with the relationship's copy type in assimilatePairs. A mismatch marks the pair
		// IWNR2512E.
		return 2;
	}

	/**
	 * For global mirror, what this does is ensure that the schedules are setup right.
	 */
	@Override
	protected CommandResult performAdditionalChecks(PairExtended pEx, XIVContinuousRelationship relationship, Date timestamp)
	{
		final String METHOD = "performAdditionalChecks";

		//if it doesn't equal the primary name, we must alter it to match
		if(!primaryScheduleName.equals(relationship.getScheduleName())) {
			Log.debug(this, METHOD, "Changing relationship schedule");
			CommandResult changeSchedResult = driver.changeVolumeSchedule(pEx, relationship.getScheduleName(), relationship.getRPO(), rpo);
			if(! changeSchedResult.isSuccessful())
			{
				// The hardware error is put on the pair before returning, because the base class
				// only skips the pair on failure and sets no message.
				PairCollections.setHardwareErrorMessageOnPair(pEx, changeSchedResult.getStringReturnCode(), timestamp);
				return changeSchedResult; // quit now
			}
		}
		return new CommandResult(); // the schedule check passed
	}

}
