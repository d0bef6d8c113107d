package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class will take 'assimilated' relationships and set the state of the pairs from what
 * is found on the hardware.
 *
 */
public abstract class AbstractAssimilationLogic {

	private final XIVRemoteCopyDriver driver;

	public AbstractAssimilationLogic(XIVRemoteCopyDriver driver) {
		if (driver == null) {
			throw new NullPointerException("Driver cannot be null");
		}
		this.driver = driver;
	}

	/**
	 * When we assimilate a set of PairExtended instances from the hardware, the state at that time
	 * may be strange. Go through and gather the state of the pair on the hardware, then determine if the
	 * pair can be taken over.
	 *
	 * @param existingPairs
	 * @param timestamp
	 */
	public void assimilatePairs(List<PairExtended> existingPairs, Date timestamp)
	{
		final String METHOD = "assimilatePairs";
		Log.entry(this, METHOD);

		//so if there aren't any pairs, then this just exits.
		if(existingPairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to assimilate");
			return;
		}

		Log.debug(this, METHOD, "There were existing pairs, querying hardware to determine more details.");
		//let's query the hardware
		Map<PairExtended,XIVContinuousRelationship> relationshipMap = driver.hwQueryPairs(existingPairs);

		for (PairExtended pEx : existingPairs)
		{
			//get the relationship object and then start comparing
			XIVContinuousRelationship relationship = relationshipMap.get(pEx);
			// A pair with no relationship found on the hardware is left untouched and gets no
			// message.
			if (relationship == null) {
				continue;
			}
			
			// Relationships in "Defined" state are skipped without any message on the pair.
			if ("Defined".equals(relationship.getPairState())) {
				Log.debug(this, METHOD, "Pair state is not in original relationship.");
				continue;
			}

			// The checks run in a fixed order and each stops at the first failure, so a pair gets
			// only one error message. For example, a wrong copy type hides a reverse direction.
			if(relationship.getCopyType() != getCopyType()) {
				Log.debug(this, METHOD, "Relationship on hardware is not the right mirror type: expected = " + getCopyType() + ", found = " + relationship.getCopyType() );
				pEx.setNewMsgID("IWNR2512E", timestamp);
				continue;
			}

			if(relationship.getSourceRole() == XIVMirrorRole.Slave) {
				Log.debug(this, METHOD, "Relationship on hardware is in the reverse direction.");
				pEx.setNewMsgID("IWNR2513E", timestamp); // detected reverse direction
				continue;

			}

			//let another driver determine if this relationship is good or not
			CommandResult additionalCheckResult = performAdditionalChecks(pEx, relationship, timestamp);
			// On failure the subclass has already set any message it wants. State, consistency and
			// shadowing are left unset for this pair.
			if(! additionalCheckResult.isSuccessful()) {
				//This is a failure point. In the case of an exception, no other fields should be set on the pairextended object.
				continue;
			}

			//now, let's just verify everything is in the right state.
			if ("Prepared".equals(relationship.getPairState())) {
				pEx.setNewState("Preparing");
				pEx.setNewIsConsistent(false);				
			} else {					
				pEx.setNewState(relationship.getPairState());
			}

			// The check looks at the state just stored, so a hardware "Prepared" also marks the
			// pair as shadowing.
			if ("Prepared".equals(pEx.getNewState()) || "Preparing".equals(pEx.getNewState())) {
				pEx.setNewIsShadowing(true); // when it is Prepare state we can be certain
			}

			//lastly, let's set the pair to what we found from the assimilation
			pEx.setNewMsgID("IWNR2510I", timestamp); // Detected Pair
		}
	}

	/**
	 * @return the enumerated value of the copyType in the XIVMirror
	 */
	protected abstract int getCopyType();

	/**
	 * If a given driver has must-have additional checks, then perform those checks against the existing pairs.
	 *
	 * @param pEx
	 * @param relationship
	 * @param timestamp
	 * @return a result connected to a message if there was a problem or a good CommandResult if everything was okay, this can be checked with {@code isSuccessful()}
	 */
	protected abstract CommandResult performAdditionalChecks(PairExtended pEx, XIVContinuousRelationship relationship, Date timestamp);
	
}
