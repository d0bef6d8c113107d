package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * State manager for the session named by sessionName; it answers conditional-command checks from
 * per-sequence info and runs failover checks on the session's pairs.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {
	
	private String sessionName;
	private CopyRules copyRules;

	/**
	 * Hashtable rejects null keys and values, so every name looked up here must be non-null.
	 */
	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();

	/**
	 * Returns the user command to use: the given command when it has no conditional
	 * commands, the first conditional command whose conditions all hold, or null.
	 *
	 * @param usrCmd
	 * @return the command to use, or null if no conditional command matches
	 */

	public UserCommand determineUserCommand(UserCommand usrCmd) {

		String METHOD = "determineUserCommand";
		// The flag is read on every call and defaults to false.
		boolean debug = CSMConfiguration.get(
				"com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

		if (debug)
			entry(this, METHOD, "usrCmd: " + usrCmd);

		// A null command is returned as null, and a command without conditional commands is
		// returned unchanged.
		if (usrCmd == null || usrCmd.areConditionalCmdsUsed() != true)
			return usrCmd;

		if (debug)
			trace(this, METHOD, "conditionalCmdsAreUsed");

		// An empty conditional list returns the original command, not null.
		if (usrCmd.getConditionalCmds().isEmpty())
			return usrCmd;

		//
		// Iterate over set of conditional commands
		//

		int conditionalSetNum = 1;
		// Conditional commands are tried in list order, and the first whose conditions all hold is
		// returned, so reordering the list changes which command runs.
		for (UserCommand command : usrCmd.getConditionalCmds()) {

			if (debug)
				trace(this, METHOD, "checking conditional set " + conditionalSetNum + " for command" + command.getName());

			//
			// Get the CmdConditionals for the user command
			//

			UserCommand.CmdConditional[] conditions = command.getConditionalStatements();
			// If a conditional command has no conditions this stays false, so that command is
			// never chosen.
			boolean useCommand = false; // conditionals do not recognize command by default

			//
			// Iterate over the list of CmdConditionals checking each of them for validity.
			// If one doesn't match then the user command will be rejected right away
			// we should not be "or"ing them together
			//

			for (UserCommand.CmdConditional condition : conditions) {

				if (debug)
					trace(this, METHOD, "condition: " + condition.toString());

				// Conditions are ANDed: the break after the switch stops at the first false one,
				// so later conditions are not evaluated.
				switch (condition) {
				case H1H2GC:
					useCommand = isRolePairInGCMode("H1-H2");
				break;
				case H1H2MM:
					useCommand = isRolePairInMMMode("H1-H2");
				break;
				case H1H3GC:
					useCommand = isRolePairInGCMode("H1-H3");
				break;
				case H1H3MM:
					useCommand = isRolePairInMMMode("H1-H3");
				break;
				case H2H3MM:
					useCommand = isRolePairInMMMode("H2-H3");
				break;
				case H2H3GC:
					useCommand = isRolePairInGCMode("H2-H3");
				break;
				case H1H2GC_H1H3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
				case H1H2MM_H1H3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
				case H1H2GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H3MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2GC_H1H3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
				case H1H2MM_H1H3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
				case H1H2GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
				case H1H3GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2_SHADOWING:
					useCommand = isRolePairShadowing("H1-H2");
				break;
				case H1H3_SHADOWING:
					useCommand = isRolePairShadowing("H1-H3");
				break;
				case H1I3_SHADOWING:
					useCommand = isRolePairShadowing("H1-I3");
				break;
				case H2H3_SHADOWING:
					useCommand = isRolePairShadowing("H2-H3");
				break;
				case H2I3_SHADOWING:
					useCommand = isRolePairShadowing("H2-I3");
				break;
				case H1H2_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
				break;
				case H1H3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
				break;
				case H2H3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
				break;
				case H1H3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
				break;
				case H2H3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-H2");
				break;
				case H1H3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-H3");
				break;
				case H1I3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-I3");
				break;
				case H2H3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-H3");
				break;
				case H2I3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-I3");
				break;
				case H1J3_GCONLYMODE_IS_DISABLED:
					useCommand = !isSequenceGCModeOnly("H1-J3");
				break;
				case H2J3_GCONLYMODE_IS_DISABLED:
					useCommand = !isSequenceGCModeOnly("H2-J3");
				break;
				case SESS_START_ROLE_H1:
					// equals is called on the literal, so a null starting role yields false
					// instead of throwing.
					useCommand = "H1".equals(getCopyRules().getStartingProductionRole());
				break;
				case SESS_START_ROLE_H2:
					useCommand = "H2".equals(getCopyRules().getStartingProductionRole());
				break;
				case SESS_START_ROLE_H3:
					useCommand = "H3".equals(getCopyRules().getStartingProductionRole());
				break;
				case H1J3_GM_LEG_SUSPENDED:
					useCommand = isSequenceGMLegSuspended("H1-J3");
				break;
				case H2J3_GM_LEG_SUSPENDED:
					useCommand = isSequenceGMLegSuspended("H2-J3");
				break;
				case H1J3_GM_LEG_NOT_SUSPENDED:
					useCommand = !isSequenceGMLegSuspended("H1-J3");
				break;
				case H2J3_GM_LEG_NOT_SUSPENDED:
					useCommand = !isSequenceGMLegSuspended("H2-J3");
				break;
				case H1I3GC:
					useCommand = isRolePairInGCMode("H1-I3");
				break;
				case H1I3MM:
					useCommand = isRolePairInMMMode("H1-I3");
				break;
				case H2I3MM:
					useCommand = isRolePairInMMMode("H2-I3");
				break;
				case H2I3GC:
					useCommand = isRolePairInGCMode("H2-I3");
				break;
				case H1H2GC_H1I3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-I3");
				break;
				case H1H2MM_H1I3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-I3");
				break;
				case H1H2GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-I3");
				break;
				case H1H2MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-I3");
				break;
				case H1H3GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-H3");
				break;
				case H1I3GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1H3MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-H3");
				break;
				case H1I3MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1H2GC_H1I3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-I3");
				break;
				case H1H2MM_H1I3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-I3");
				break;
				case H1H2GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-I3");
				break;
				case H1H2MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-H3");
				break;
				case H1I3MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1H3MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-I3");
				break;
				case H1J3_SHADOWING:
					useCommand = isRolePairShadowing("H1-J3");
				break;
				case H2J3_SHADOWING:
					useCommand = isRolePairShadowing("H2-J3");
				break;
				case H1I3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-I3") && isRolePairInGCMode("H1-I3");
				break;
				case H2I3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H2-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-I3") && isRolePairInMMMode("H1-I3");
				break;
				case H2I3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H2-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1J3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-J3");
				break;
				case H2J3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-J3");
				break;
				case H1H2_ACTIVATED:
					useCommand = isSequenceActivated("H1-H2");
				break;
				case H1H3_ACTIVATED:
					useCommand = isSequenceActivated("H1-H3");
				break;
				case H1I3_ACTIVATED:
					useCommand = isSequenceActivated("H1-I3");
				break;
				case H2H3_ACTIVATED:
					useCommand = isSequenceActivated("H2-H3");
				break;
				case H2I3_ACTIVATED:
					useCommand = isSequenceActivated("H2-I3");
				break;
				case H3I3_EXISTS:
					// Only the existence cases compare the lookup with null; every other case
					// dereferences it, so those conditions rely on the named sequence being
					// present.
					useCommand = getSequenceInfo("H3-I3") != null;
				break;
				case H3I3_DOES_NOT_EXIST:
					useCommand = getSequenceInfo("H3-I3") == null;
				break;
				case H1J1_EXISTS:
					useCommand = getSequenceInfo("H1-J1") != null;
				break;
				case H2J2_EXISTS:
					useCommand = getSequenceInfo("H2-J2") != null;
				break;
				case LAST_SESS_START_ROLE_H1:
					useCommand = "H1".equals(getCopyRules().getLastKnownStartRole());
				break;
				case LAST_SESS_START_ROLE_H2:
					useCommand = "H2".equals(getCopyRules().getLastKnownStartRole());
				break;
				case LAST_SESS_START_ROLE_H3:
					useCommand = "H3".equals(getCopyRules().getLastKnownStartRole());
				break;
				case H1H2_OR_H1H3_MM:
					// Within this one condition the two legs are ORed, unlike the AND across
					// separate conditions.
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-H3");
				break;
				case H1H2_OR_H1I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-I3");
				break;
				case H1H2_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-H3");
				break;
				case H1H2_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-I3");
				break;
				case H1H3_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-H3");
				break;
				case H1H3_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-I3");
				break;
				case H1I3_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-H3");
				break;
				case H1I3_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-I3");
				break;
				case H1J3_GCONLYMODE_IS_ENABLED:
					useCommand = isSequenceGCModeOnly("H1-J3");
				break;
				case H2J3_GCONLYMODE_IS_ENABLED:
					useCommand = isSequenceGCModeOnly("H2-J3");
				break;
				case H1J3_PREPARED:
					useCommand = getSequenceInfo("H1-J3").isPrepared();
				break;
				case H2J3_PREPARED:
					useCommand = getSequenceInfo("H2-J3").isPrepared();
				break;
				case H1T1_FRR:
					// This condition holds only when no driver for the sequence reports that its
					// last flash was FRR.
					useCommand = !isFCSeqFastRestored("H1-T1");
				break;
				case H1T1_FC_PERSISTENT:
					useCommand = isSequencePersistent("H1-T1");
				break;
				//
				// Add a default for unfound case
				//

				default:
					// An unrecognised condition rejects this conditional command.
					useCommand = false;
				break;
				}
				//
				// If one condition is not met the user command cannot be used
				//
				if (!useCommand)
					break;
			}

			//
			// If all of the conditions were met then return the command, otherwise
			// iterate to the next conditional user command to check
			//

			if (useCommand)
				return command;
			else
				conditionalSetNum++;
		}

		//
		// There were no conditional commands that met all of their conditions so
		// return null which will stop the conditional command from being sent
		//
		return null;

	}

	/**
	 * Returns true if the given sequence is shadowing or false if it is not.
	 *
	 * @param rolePair
	 * @return whether the role pair is shadowing
	 */

	public boolean isRolePairShadowing(String rolePair) {
		// Every role-pair helper below dereferences the sequence info, so the role pair must have
		// sequence info in this session.
		return getSequenceInfo(rolePair).isShadowing();
	}

	/**
	 * Returns true if the given sequence is not shadowing and false if it is.
	 *
	 * @param rolePair
	 * @return whether the role pair is not shadowing
	 */

	public boolean isRolePairNotShadowing(String rolePair) {
		// This is the plain negation, so it has the same precondition and never reports an unknown
		// sequence as not shadowing.
		return !isRolePairShadowing(rolePair);
	}

	/**
	 * Returns true if the given role pair is in GC mode.
	 *
	 * @param rolePair
	 * @return whether the role pair is in GC mode
	 */

	public boolean isRolePairInGCMode(String rolePair) {
		// The base copy type is a string, so it is compared with the enum constant's toString().
		return getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.GC.toString());
	}

	/**
	 * Returns true if the given role pair is in MM mode.
	 *
	 * @param rolePair
	 * @return whether the role pair is in MM (or HSIB) mode
	 */

	public boolean isRolePairInMMMode(String rolePair) {
		// HSIB counts as MM here, so the MM conditions also accept HSIB legs.
		return getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.MM.toString())
				|| getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.HSIB.toString());
	}

	/**
	 * True when either leg is MM or HSIB; both role pairs must have sequence info.
	 */
	public boolean isAtLeastOneActiveLegMM(String rolePair1, String rolePair2) {
		return isRolePairInMMMode(rolePair1) || isRolePairInMMMode(rolePair2);
	}

	/**
	 * Returns true if the given role pair has been activated.
	 *
	 * @param rolePair
	 * @return whether the role pair has been activated
	 */

	public boolean isSequenceActivated(String rolePair) {
		return getSequenceInfo(rolePair).hasBeenActivated();
	}

	/**
	 * Returns true if the given sequence's role pair is prepared.
	 *
	 * @param rolePair
	 * @return whether the role pair is prepared
	 */

	public boolean isRolePairAllPrepared(String rolePair) {
		return getSequenceInfo(rolePair).isPrepared();
	}

	/**
	 * True when the FlashCopy options for the sequence set PERSISTENT or INCREMENTAL.
	 */
	public boolean isSequencePersistent(String seq) {

		ESSFCOptions fcOptions;
		// Session-wide "ESSFC" options take precedence; the per-sequence key is used only when
		// they are absent, e.g. seq "H1-T1" gives key "ESSFCH1-T1".
		fcOptions = (ESSFCOptions) copyRules.options.get("ESSFC");
		if (fcOptions == null) {
			String key = "ESSFC" + seq;
			fcOptions = (ESSFCOptions) copyRules.getOptions().get(key);
		}

		// One of the two option entries must exist, since the result is dereferenced without a
		// check.
		CmdFlags flags = fcOptions.getFlags();

		// INCREMENTAL alone is enough to count as persistent.
		if (flags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) == true
				|| flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) == true)
			return true;
		else
			return false;
	}

	/**
	 * True if any driver of the sequence in this session reports its last flash as FRR; false when
	 * no drivers are found.
	 */
	private boolean isFCSeqFastRestored(String sequenceName) {

		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
		if (drivers.size() == 0)
			return false;

		for (DriverLocal driver : drivers) {
			// Each driver of this sequence must carry ESSFCDriver info, or the cast throws.
			ESSFCDriver essFC = (ESSFCDriver) driver.getCgInfo();
			if (essFC.wasLastFlashFRR())
				return true;
		}
		return false;
	}

	public void queryAction(QueryAction queryAction) {

		String METHOD = "queryAction";

		// Only failover query actions are acted on; any other type is logged as an error and
		// ignored.
		if (queryAction instanceof FailOverQueryAction) {
			failedOverCheck((FailOverQueryAction) queryAction);
		} else {
			Log.error(this, METHOD, "Got an unhandled QueryAction: " + queryAction.getClass().getName());
		}
	}

	public void failedOverCheck() {
		String METHOD = "failedOverCheck";
		entry(this, METHOD, sessionName);

		// The no-argument form never forces the check.
		failedOverCheck(false);

		exit(this, METHOD);
	}

	public void failedOverCheck(boolean force) {

		// get proposed inactive sequence and its direction
		String inactiveSeq = getProposedInactiveSequence();
		// The proposed inactive sequence must be a key in sequences, and its recorded direction
		// seeds the check.
		boolean inactiveDirection = sequences.get(inactiveSeq).getSequenceInfo().getSeqDirection();

		failedOverCheck(inactiveSeq, inactiveDirection, force, false);
	}

	private void failedOverCheck(String inactiveSeq, boolean inactiveDirection, boolean force, boolean skipCheck) {

		String METHOD = "failedOverCheck(String, String, boolean)";
		entry(this, METHOD, "inactiveSeq: " + inactiveSeq + " inactiveDirection: " + inactiveDirection + " force: "
				+ force + " skipCheck: " + skipCheck);

		// skipCheck bypasses the gate entirely, whatever force is.
		if (!skipCheck && !shouldPerformFailoverCheck(inactiveSeq, force)) {
			exit(this, METHOD);
			return;
		}

		// force is passed on, so it can also affect which pairs are checked.
		Collection<PairLocal> pairs = getPairsToCheck(inactiveSeq, force);
		trace(this, METHOD, "found " + pairs.size() + " pairs for " + sessionName + " seq = " + inactiveSeq);
		// Relationships are checked in both directions, so results exist whichever way the pairs
		// are currently running.
		PairRelationshipBindingMap directionA = checkByDirection(pairs, inactiveSeq, inactiveDirection);
		PairRelationshipBindingMap directionB = checkByDirection(pairs, inactiveSeq, !inactiveDirection);

		handleFailedOverCheckResults(pairs, inactiveSeq, inactiveDirection, directionA, directionB, force, skipCheck);

		// State information is refreshed only when the check actually ran; the early return above
		// skips it.
		updateStateMgrInformation(false, false);

		exit(this, METHOD);
	}

	/**
	 * Binds each pair's source ID to its queried relationship; a second put for the same source
	 * replaces the first.
	 */
	private static class PairRelationshipBindingMap {
		private final Map<String, ESSContinuousRelationship> mapA = new HashMap<String, ESSContinuousRelationship>();

		public void put(PairLocal pair, ESSContinuousRelationship relationship) {
			mapA.put(pair.getSourceID(), relationship);
		}

		public boolean isFailedOver(String sourceId) throws QueryFailedException {
			// A missing source means no relationship was recorded, which is reported as a failed
			// query rather than as not failed over.
			ESSContinuousRelationship rel = mapA.get(sourceId);
			if (rel == null)
				throw new QueryFailedException();

			// source state 2 marks a failed-over relationship
			return rel.getSourceState() == 2;
		}
	}

}
