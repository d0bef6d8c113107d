/*
 * Derives from one hardware pair event the new CSM state of an ESS pair, plus the flags the caller
 * applies: whether the event is a duplicate or was expected, and the pair's consistency,
 * shadowing, freeze need, newness, pending state, suspend reason and result message ID. All the
 * work is done once in the constructor. It branches on the event's HW state, the pair's stored
 * state and pending state, and, for SUSPENDED, the reason code. The getters then only read the
 * outcome.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;

/**
 * Helper class that calculates new DB pair state, isExpected etc.
 *
 */
public class ESSContinuousPairStateLogic {

	private boolean	duplicateEvent			= false; // was there a real pair state change?
	private boolean	isConsistent;
	private boolean	doFreeze;
	private boolean	isShadowing;
	private String	eventHWPairState; // the HW state of the event pair object
	private String	csmDBPairState;   // the hw state mapped to a CSM state
	private String	pendingState	= "";
	private String	lastResultMsg	= null;
	private boolean	isNew			= false;
	private String targetHWState = null; // state of the pairs in the HW on the target

	/**
	 * Stays at this value unless the event state is SUSPENDED.
	 */
	public static final int SUS_REAS_UNDEFINED = -3;
	private int susReason = SUS_REAS_UNDEFINED;  

	private boolean expected;

	public ESSContinuousPairStateLogic(final PairLocal pair, Relationship relationship, String tgtHWPairState) {
		this(pair, relationship, tgtHWPairState, false);
	}


	public ESSContinuousPairStateLogic(final PairLocal pair, Relationship relationship, String tgtHWPairState, boolean forHSIB ) {
		eventHWPairState = relationship.getPairState();  //remember the real HW state

		RMLog.log.entry(this, "ESSContinuousPairStateLogic()", 
				"new pair state:" +eventHWPairState+ " old pair state:" +pair.getState() + " tgtHWState:" + tgtHWPairState);

		csmDBPairState = stateMapping(eventHWPairState); //map to a CSM state

		// A mapped state equal to the stored one means no real change, so the constructor returns
		// with every later field at its default, for example expected false and pendingState
		// empty.
		if (pair.getState().equals(csmDBPairState)) {
			duplicateEvent = true;
			return;
		}

		this.targetHWState = tgtHWPairState;

		expected = calcIsExpected( pair.getPendingState(), relationship.getPairState() );

		isNew = pair.getIsNew();

		isConsistent = pair.getIsConsistent();

		// A pair already Target Available ignores the event unless the relationship is still
		// SYNCHRONIZING or DUPLEX.
		if ("Target Available".equals(pair.getState())) {
			if (! isRelationshipCopying(relationship) ) {  //is it still copying from a previous step?
				duplicateEvent = true;
				return;
			}
		}

		if (eventHWPairState.equals("SUSPENDED")) {

			susReason = relationship.getStateChangeReasonCode();
			// Reason 12 is treated as 3852 only when source and target are both DS8000, so such a
			// suspend takes the 3852 branch below.
			if (susReason == 12 &&
					ESSElementHelper.getMachineType(pair.getSourceID()).equals("DS8000") &&
					ESSElementHelper.getMachineType(pair.getTargetID()).equals("DS8000")) {
				susReason = 3852;
				RMLog.log.trace(this, "ESSContinuousPairStateLogic","Pair suspend reason was changed to 'F0C' from '0C'");
			}

			RMLog.log.trace(this, "ESSContinuousPairStateLogic","pair is suspended." +
					"isconsistent: "+pair.getIsConsistent() +
					" expected: "    +expected+
					" reasoncode: "  +susReason );

			// Freeze only on an unexpected suspend of a pair that was consistent and whose stored
			// state is not Unknown.
			if ( !expected && pair.getIsConsistent() && !"Unknown".equals(pair.getState()) ){
				doFreeze = true;
			}
			else {
				doFreeze = false;
			}
				
			if (! pair.getIsConsistent()) {

				isShadowing = false;
				pendingState = "";

				// Reason 15 makes an inconsistent pair consistent. Otherwise an unexpected suspend
				// only sets an error message, and an expected one leaves the message null.
				if (susReason == 15) {

					lastResultMsg = "IWNR2078I";
					isConsistent = true;

				} else if  (! expected ) {

					lastResultMsg = "IWNR2055E";

				}
			}
			else {

				//Pair is Consistent
				if (susReason == -1) {
					isConsistent = false;
					isShadowing = false;
					pendingState = "";
					lastResultMsg = "IWNR2051E";

				} else if (susReason == 10) {

					// With no target HW state known, this branch keeps isConsistent as copied from
					// the pair and sets no message.
					if (targetHWState != null) {
						if ( "DUPLEX".equals(targetHWState) ) {
							isConsistent = pair.getIsConsistent(); //ignore, keep CG consistent
							lastResultMsg = "IWNR2052E";
						} else {
							isConsistent = false;
							lastResultMsg = "IWNR2050E";
						}
					}

				} else if (susReason == 3 || susReason == 5) {

					// After an expected suspend with reason 3 or 5 the pair stays consistent; any
					// other combination goes inconsistent with an error message.
					if ( expected && pair.getIsConsistent() ){
						RMLog.log.trace(this, "ESSContinuousPairStateLogic", "pair is consistent after a stop command");
						isConsistent = true;
					} else {
						isConsistent = false;
						lastResultMsg = "IWNR2050E";
					}
					isShadowing = false;
					pendingState = "";

				} else if (susReason == 8 || 
						susReason == 4 ||
						susReason == 6 ||
						susReason == 9 ||
						susReason == 7) {

					if ( targetHWState != null ){
						if ( "DUPLEX".equals(targetHWState) ){
							isConsistent = pair.getIsConsistent();  //ignore, keep CG consistent
						} else {
							isConsistent = false;
						}
					}
					isShadowing = false;
					pendingState = "";

					lastResultMsg = "IWNR2052E";
				} else if (susReason == 3852){
					
					if ( targetHWState != null ){
						if ( "DUPLEX".equals(targetHWState) ){
							isConsistent = pair.getIsConsistent();  //ignore, keep CG consistent
						} else {
							isConsistent = false;
						}
					}
					
					if ( pair.getIsConsistent() ){
						lastResultMsg = "IWNR2052E";
					} else {
						lastResultMsg = "IWNR2050E";
					}
					
					isShadowing = false;
					pendingState = "";

				}
				else {
					//just go inconsistent
					isConsistent = false;
					isShadowing = false;
					pendingState = "";
				}
			}
		} 
		else if (eventHWPairState.equals("SYNCHRONIZING")) {
			// Both branches mark the pair not yet consistent, shadowing, with pending DUPLEX; only
			// an unexpected sync also sets a message.
			if (expected) {
				isConsistent = false;
				isShadowing = true;
				pendingState = "DUPLEX";

			} else {
				isConsistent = false;

				isShadowing = true;
				pendingState = "DUPLEX";

				lastResultMsg = "IWNR2071I";

			}
		} 
		else if (eventHWPairState.equals("DUPLEX")) {

			// An expected DUPLEX leaves pendingState at its empty default; an unexpected one keeps
			// the pair's stored pending state and reports a message.
			if (! expected) {
				pendingState = pair.getPendingState();
				lastResultMsg = "IWNR2071I";
			}

			isConsistent = true;

			isShadowing = true;

			// The forHSIB caller keeps the pair's isNew flag; other callers clear it once the pair
			// reaches DUPLEX.
			if (! forHSIB) {
				isNew = false;
			}

		} else if (eventHWPairState.equals("Defined")) {

			if ("Target Available".equals(pair.getState())) {
				duplicateEvent = true;
				return;
			}

			// A Prepared pair falling back to Defined unexpectedly also requests a freeze; every
			// other Defined event just resets the pair as if newly created.
			if (pair.getState().equals("Prepared") && ! expected ) {
				isConsistent = false;
				isShadowing = false;
				isNew = true; // like just created
				doFreeze = true;

				lastResultMsg = "IWNR2072E";
			} 
			else {
				isConsistent = false; // default behaviour on create
				isShadowing = false;
				isNew = true; // like just created

				if (expected) {
					lastResultMsg = "IWNR2071I";
				} else {
					lastResultMsg = "IWNR2072E";
				}
			}
		}
	}

	private boolean isRelationshipCopying( Relationship relationship ) {
		return ( "SYNCHRONIZING".equals(relationship.getPairState()) ||
				"DUPLEX".equals(relationship.getPairState()) );
	}

	/**
	 * Maps the HW pair state to the CSM state stored in the DB. Any other state yields null, which
	 * String.equals never matches, so such events are not treated as duplicates.
	 */
	private String stateMapping(String pair_state) {

		if (pair_state.equals("Defined")) {
			return "Defined";
		} else if (pair_state.equals("DUPLEX")) {
			return "Prepared";
		} else if (pair_state.equals("SUSPENDED")) {
			return "Suspended";
		} else if (pair_state.equals("SYNCHRONIZING")) {
			return "Preparing";
		}
		return null;

	}


	/**
	 * Expected means the HW reached the pending state, with SYNCHRONIZING also accepted for a
	 * pending DUPLEX. For example, pending DUPLEX with SYNCHRONIZING gives true, with SUSPENDED
	 * gives false, and a null pending state always gives false.
	 */
	private boolean calcIsExpected(String pendingState, String currHWState  ) {

		if (pendingState == null) {
			return false;
		}

		if (currHWState.equals("Defined")) {
			currHWState = "Defined";
		}
		else if (currHWState.equals("SYNCHRONIZING") &&
				pendingState.equals("DUPLEX")   ) {
			return true;
		}
		return pendingState.equals(currHWState);
	}

	@Override
	public String toString() {
		String result = 
		new String( " isConsistent = "     +isConsistent  +    
				"; doFreeze = "         + doFreeze + 
				"; isShadowing = "      +isShadowing    +    
				"; newCSMPairState = "  +csmDBPairState       +
				"; eventHWPairState = " +eventHWPairState       +
				"; pendingState = "     +pendingState           +
				"; expected = "         +expected);
		return result;

	}

	public boolean isDuplicateEvent() {
		return duplicateEvent;
	}


	public boolean getDoFreeze() {
		return doFreeze;
	}


	public boolean isConsistent() {
		return isConsistent;
	}


	public boolean isShadowing() {
		return isShadowing;
	}


	/**
	 * @return The HW state of the pair translated into a CSM State
	 */
	public String getPairState() {
		return csmDBPairState;
	}


	public String getPendingState() {
		return pendingState;
	}

	public boolean isExpected() {
		return expected;
	}



	public String getLastResultMessage() {
		return lastResultMsg;
	}



	public boolean isNew() {
		return isNew;
	}



	/**
	 * @return The suspend reason if the pair is suspended
	 */
	public int getSusReason() {
		return susReason;
	}


}
