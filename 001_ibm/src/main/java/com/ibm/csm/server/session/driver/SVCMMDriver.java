/*
 * Drives a session's SVC remote copy pairs by turning pair and session commands into relationship
 * and consistency group commands, then folds the states the clusters report back into the pairs.
 * Each command reads the driver's pairs afresh, picks those in the right state and hands them to
 * runOnPairs, or to runOnGroupOrPairs. runOnGroupOrPairs sends one group command for the pairs
 * already in the group and single relationship commands for the rest. Newly created relationships
 * join the group one at a time through hwGroupCmd, which stores the group name with the driver the
 * first time. stateCheck queries the relationships and passes each one to changePairState, whose
 * ALL events go to the state manager.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCGenericRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.SVCContinuousPairStateLogic;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * SVCMMDriver is the driver/plugin which controls the SVC Metro Mirror volume pairs of a session
 * between two clusters: it creates, starts, stops, recovers and deletes their remote copy
 * relationships, keeps them in the driver's remote copy consistency group on the master cluster
 * (which the group commands stop and start together), and follows the states the clusters report
 * for them. SVCGMDriver does the same for Global Mirror.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface {

	private static final long serialVersionUID = 1L;

	/** The copy type of the SVC relationships: 3 Metro Mirror, 2 Global Mirror. */
	protected final int type;

	/** The I/O group of the relationships. */
	protected String ioGroup = "io_grp0";

	/** The role pair of the change volumes, when the session uses them. */
	protected String masterchangeSeq = null;

	/** Remote copy commands of the SVC hardware layer. */
	protected static final int CMD_CREATE_START = 1;
	protected static final int CMD_START_FORCE = 2;
	protected static final int CMD_STOP_DELETE = 3;
	protected static final int CMD_STOP = 4;
	protected static final int CMD_STOP_ACCESS = 6;

	/** Remote copy consistency group commands: make the group (if needed) and put a relationship in it; delete it. */
	protected static final int CG_ADD = 100;
	protected static final int CG_DELETE = 101;

	public SVCMMDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
		// getCopyType is called from the constructor, so an override must not read subclass
		// fields, which are not yet set at that point.
		type = getCopyType();
	}

	/**
	 * The SVC copy type of this driver's relationships.
	 */
	protected int getCopyType() {
		return 3;
	}

	/**
	 * Flags of a remote copy command of this driver's copy type.
	 */
	protected RemoteCopyFlags remoteCopyFlags(int command) {
		// Copy type 3 gets SyncFlags and any other gets plain RemoteCopyFlags; the method asks
		// getCopyType instead of reading type.
		return getCopyType() == 3 ? new SyncFlags(command) : new RemoteCopyFlags(command);
	}

	/**
	 * The consistency group of the relationships of this driver on the master cluster: the group
	 * stored with the driver, else the user defined name of the role pair, or one made of the
	 * session and role pair names.
	 */
	public SVCRemoteCopyConsistencyGroup getConsistencyGroup() {
		// Lookup order: stored group name, then a non-empty user defined name, then the session
		// and role pair names with every character outside letters, digits and underscore made an
		// underscore, so "S 1" and "H1-H2" give "S_1_H1_H2".
		String name = getHwConsistencyGroupName();
		if (name != null) {
			name = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, getCopyType()).getConsistencyGroupName();
		} else {
			String userDefined = null;
			try {
				// A database failure is logged and treated as if there were no user defined name.
				userDefined = SessionDBCmdHandler.findUserDefinedCGName(getSessionName(), getSequenceName());
			} catch (Exception e) {
				Log.exception(this, "getConsistencyGroup", e);
			}
			name = (userDefined != null && userDefined.length() > 0) ? userDefined
					: (getSessionName() + "_" + getSequenceName()).replaceAll("[^A-Za-z0-9_]", "_");
		}
		// The group is placed on the source cluster when the sequence direction is true, otherwise
		// on the target cluster.
		return new SVCRemoteCopyConsistencyGroup(getSequenceDirection() ? sourceSystemName : targetSystemName, name, getCopyType());
	}

	/**
	 * The pairs of this driver, each wrapped to collect its new values.
	 */
	protected List<PairExtended> getPairsInDriver() {
		// Every call reads the stored pairs afresh; the wrappers hold new values until they are
		// written.
		List<PairExtended> pairs = new ArrayList<PairExtended>();
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			pairs.add(new PairExtended(p));
		return pairs;
	}

	// ------------------------------------------------------------------ pairs

	/**
	 * A pair added to an active sequence is started at once; in a sequence that does not copy it
	 * is only stored.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String traceToken) throws ControlException {
		StateMgr sm = getStateMgr();
		// Nothing is sent unless a state manager exists, the role pair takes part in the sequence
		// and the session is not Defined.
		if (sm == null || !sm.isSequenceParticipating(getSequenceName()) || "Defined".equals(sm.getState()))
			return new CmdResult[0];
		PairExtended pEx = new PairExtended(pair);
		// The new relationship is created and started as copying, but this method does not add it
		// to the group.
		return runOnPairs(Collections.singletonList(pEx), remoteCopyFlags(CMD_CREATE_START), "Preparing", "IWNR2001I", true, new Date());
	}

	/**
	 * Stops and deletes the relationships of the pairs on the clusters.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String traceToken) throws ControlException {
		List<PairExtended> existing = existingPairs(pairs);
		if (existing.isEmpty())
			return new CmdResult[0];
		// The delete runs at once, so the current time serves as the command time; runOnPairs also
		// clears the group flag of each pair that becomes Defined.
		return runOnPairs(existing, remoteCopyFlags(CMD_STOP_DELETE), "Defined", "IWNR2013I", false, new Date());
	}

	/**
	 * Issues the remote copy command for the pairs (in the direction of the sequence) and puts on
	 * each pair the state it is in when the command succeeded, or the error of the cluster.
	 */
	protected CmdResult[] runOnPairs(List<PairExtended> pairs, RemoteCopyFlags flags, String newState, String msgID,
			boolean shadowing, Date cmdDate) throws ControlException {
		final String METHOD = "runOnPairs";
		if (pairs.isEmpty())
			return new CmdResult[0];
		// The direction is read once and used for the command, the stored direction and the
		// message inserts, so all three agree.
		boolean direction = getSequenceDirection();
		CommandResult hw;
		try {
			hw = hwRemoteCopyCmd(flags, pairs, !direction, "remoteCopy " + flags.getCommand());
		} catch (HWException e) {
			// An exception fails the whole command before any pair changes; a volume ID that
			// cannot be built is logged and becomes a fixed message key.
			throw new ControlException(e.msgID, new String[] { getSessionName(), getSequenceName() });
		} catch (VolumeBuildException e) {
			Log.exception(this, METHOD, e);
			throw new ControlException("IWNH1215E", new String[] { getSessionName(), getSequenceName() });
		}
		CommandResult[] perPair = hw.getTheResults();
		String timestamp = RMUtil.getFormattedDate(cmdDate);
		int i = 0;
		for (PairExtended pEx : pairs) {
			// Results match pairs by index, and the overall result hw stands in when perPair is
			// null or too short, so with three pairs and two per-pair results the third pair gets
			// hw's outcome.
			CommandResult r = (perPair != null && i < perPair.length) ? perPair[i] : hw;
			i++;
			if (r.isSuccessful()) {
				pEx.setNewState(newState);
				// A pair that becomes Preparing gets Prepared as its pending state; any other
				// state clears the pending state.
				pEx.setNewPendingState("Preparing".equals(newState) ? "Prepared" : "");
				pEx.setNewIsShadowing(shadowing);
				// Only Suspended and Target Available count as consistent here.
				pEx.setNewIsConsistent("Suspended".equals(newState) || "Target Available".equals(newState));
				pEx.setNewIsNew(false);
				pEx.setNewDirection(direction);
				// Copying pairs get no timestamp; a stop, recover or delete records the command
				// time.
				pEx.setNewTimestamp(shadowing ? "" : timestamp);
				pEx.setNewMsgID(msgID, cmdDate);
				// A deleted relationship is no longer in the group, so the group flag is cleared
				// along with it.
				if ("Defined".equals(newState))
					pEx.setNewIsInHWConsistencyGroup(false);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getMsgKey(), cmdDate);
			}
		}
		updatePairsInDB(pairs);
		// Only pairs that got a new message ID produce a result.
		return resultsOf(pairs, direction, cmdDate);
	}

	/**
	 * Runs a command (CMD_START_FORCE, CMD_STOP or CMD_STOP_ACCESS, which the group commands share) on the
	 * consistency group for the pairs that are in the group and on the relationships of the others.
	 */
	protected CmdResult[] runOnGroupOrPairs(List<PairExtended> pairs, int command, String newState, String msgID,
			boolean shadowing, Date cmdDate) throws ControlException {
		// The pairs are split by their stored group flag; those outside the group are handled
		// first, each with its own relationship command.
		List<PairExtended> inGroup = new ArrayList<PairExtended>(PairCollections.getPairsInCG(pairs));
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		Collections.addAll(all, runOnPairs(new ArrayList<PairExtended>(PairCollections.getPairsNotInCG(pairs)),
				remoteCopyFlags(command), newState, msgID, shadowing, cmdDate));
		if (inGroup.isEmpty())
			return all.toArray(new CmdResult[all.size()]);
		// One group command covers every pair in the group, and its single result goes to each of
		// them, so a failure marks them all with the same message.
		CommandResult hw = hwGroupCmd(command, null);
		for (PairExtended pEx : inGroup) {
			if (hw.isSuccessful()) {
				pEx.setNewState(newState);
				pEx.setNewPendingState("Preparing".equals(newState) ? "Prepared" : "");
				pEx.setNewIsShadowing(shadowing);
				// Here every state but Preparing counts as consistent, and neither the direction
				// nor the new flag is set for the pairs in the group.
				pEx.setNewIsConsistent(!"Preparing".equals(newState));
				pEx.setNewTimestamp(shadowing ? "" : RMUtil.getFormattedDate(cmdDate));
				pEx.setNewMsgID(msgID, cmdDate);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, hw.getMsgKey(), cmdDate);
			}
		}
		// The group pairs are written after the other batch, and their results follow those of the
		// other pairs.
		updatePairsInDB(inGroup);
		Collections.addAll(all, resultsOf(inGroup, getSequenceDirection(), cmdDate));
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * Runs a command on the driver's consistency group, for one relationship (of a pair, in the
	 * direction of the sequence) when it puts it in the group; a failure to reach the cluster
	 * comes back as an error result.
	 */
	protected CommandResult hwGroupCmd(int command, PairLocal pair) {
		SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
		try {
			SVCContinuousRelationship relationship = null;
			// The relationship runs source to target when the sequence direction is true,
			// otherwise target to source.
			if (pair != null) {
				SVCVolumeIdentification source = new SVCVolumeIdentification(pair.getSourceID());
				SVCVolumeIdentification target = new SVCVolumeIdentification(pair.getTargetID());
				relationship = getSequenceDirection() ? new SVCContinuousRelationship(source, target, null)
						: new SVCContinuousRelationship(target, source, null);
			}
			CommandResult result = hwGetProxy().remoteCopyConsistencyGroupCommand(new RemoteCopyCGFlags(command), cg, relationship);
			// The name is stored only after a successful add and only while none is stored, in the
			// form getConsistencyGroup later parses back.
			if (result.isSuccessful() && command == CG_ADD && getHwConsistencyGroupName() == null)
				SVCFCDriver.saveGroupName(this, SVCFCDriver.storedGroupName(cg.getSystemName(), cg.getConsistencyGroupName()));
			return result;
		} catch (Exception e) {
			// Any exception, including a volume ID that cannot be built, becomes a failed result
			// with the group name as insert instead of being thrown, so callers only check
			// isSuccessful.
			return new CommandResult(hwProxyException(e).msgID, new String[] { cg.getCGroupName() });
		}
	}

	/**
	 * Puts the relationships of the pairs into the driver's consistency group.
	 */
	protected void addToGroup(Collection<PairExtended> pairs) {
		// Each pair joins with its own command; the group flag is set only in memory, so the
		// caller must write the pairs, as start and changePairState do.
		for (PairExtended pEx : pairs) {
			CommandResult result = hwGroupCmd(CG_ADD, pEx);
			if (result.isSuccessful())
				pEx.setNewIsInHWConsistencyGroup(true);
			else
				Log.error(this, "addToGroup", "pair " + pEx.getSourceID() + " did not join the consistency group: " + result);
		}
	}

	/**
	 * Pairs without a new message ID add no result; the message inserts follow the given
	 * direction.
	 */
	private static CmdResult[] resultsOf(Collection<PairExtended> pairs, boolean direction, Date cmdDate) {
		List<CmdResult> results = new ArrayList<CmdResult>();
		for (PairExtended pEx : pairs)
			if (pEx.hasNewMsgID())
				results.add(new CmdResult(pEx.getMostRecentMsgID(), pEx.getNewMsgInserts(direction), cmdDate));
		return results.toArray(new CmdResult[results.size()]);
	}

	// ------------------------------------------------------------------ commands

	/**
	 * Starts copying: relationships of new pairs are created and started, stopped ones are
	 * started again.
	 */
	@Override
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<PairExtended> toCreate = new ArrayList<PairExtended>();
		List<PairExtended> toRestart = new ArrayList<PairExtended>();
		// Defined pairs get new relationships and stopped ones are restarted, while pairs already
		// copying are left alone.
		for (PairExtended pEx : getPairsInDriver()) {
			if ("Defined".equals(pEx.getState()))
				toCreate.add(pEx);
			else if (!pEx.getIsShadowing())
				toRestart.add(pEx);
		}
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		Collections.addAll(all, runOnPairs(toCreate, remoteCopyFlags(CMD_CREATE_START), "Preparing", "IWNR2001I", true, cmdDate));
		List<PairExtended> created = new ArrayList<PairExtended>();
		// Only pairs whose create succeeded have Preparing as their new state, so a failed create
		// never joins the group.
		for (PairExtended pEx : toCreate)
			if ("Preparing".equals(pEx.getNewState()))
				created.add(pEx);
		addToGroup(created);
		// The pairs are written again because addToGroup set the group flag after runOnPairs had
		// stored them.
		updatePairsInDB(created);
		// Restarts use the forced start, sent to the group for pairs that are in it.
		Collections.addAll(all, runOnGroupOrPairs(toRestart, CMD_START_FORCE, "Preparing", "IWNR2011I", true, cmdDate));
		// The waiting message is added whenever something was sent, even if it failed; it goes
		// away when a pair reaches Prepared or on terminate.
		if (!toCreate.isEmpty() || !toRestart.isEmpty())
			addDetailedStatusMessage(flags);
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * Tells the user that the session waits for the first copy of the new pairs.
	 */
	protected void addDetailedStatusMessage(CmdFlags flags) {
		StateMgr sm = getStateMgr();
		if (sm != null)
			sm.addStatusMessage(new WaitingForInitialCopyStatusMessage(getSequenceName()));
	}

	@Override
	public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		// A stop does exactly what a freeze does.
		return freeze(flags, timestamp);
	}

	/**
	 * Stops the copying relationships, which keeps the targets consistent.
	 */
	@Override
	public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
		// Only copying pairs are stopped; they become Suspended, not shadowing and consistent,
		// stamped with the command time.
		List<PairExtended> copying = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if (pEx.getIsShadowing())
				copying.add(pEx);
		return runOnGroupOrPairs(copying, CMD_STOP, "Suspended", "IWNR2012I", false, RMUtil.parseFormattedDate(timestamp));
	}

	/**
	 * Lets I/O go on after a freeze; the relationships stay stopped until the next start.
	 */
	@Override
	public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
		// No hardware command is sent; the only effect is one message carrying the session and
		// role pair names.
		return new CmdResult[] { new CmdResult("IWNR2026I", new String[] { getSessionName(), getSequenceName() },
				RMUtil.parseFormattedDate(timestamp)) };
	}

	/**
	 * Makes the targets of the suspended pairs available to hosts: the relationships stop with
	 * access (idling).
	 */
	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {
		// Only pairs that have a relationship and are not copying are recovered; copying pairs
		// need a freeze first, as failover does.
		List<PairExtended> suspended = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if (!pEx.getIsShadowing() && !"Defined".equals(pEx.getState()))
				suspended.add(pEx);
		return runOnGroupOrPairs(suspended, CMD_STOP_ACCESS, "Target Available", "IWNR2026I", false,
				RMUtil.parseFormattedDate(timestamp));
	}

	/**
	 * Recovers the targets even when the relationships still copy (a site failure).
	 */
	public CmdResult[] failover(CmdFlags flags, String timestamp) throws ControlException {
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		// freeze runs first and recover reads the pairs again, so the pairs freeze just suspended
		// are recovered in the same call; both result lists are returned in that order.
		Collections.addAll(all, freeze(flags, timestamp));
		Collections.addAll(all, recover(flags, timestamp));
		return all.toArray(new CmdResult[all.size()]);
	}

	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if (!"Defined".equals(pEx.getState()))
				existing.add(pEx);
		// The waiting message is removed before the deletes, even when no pair has a relationship.
		StateMgr sm = getStateMgr();
		if (sm != null)
			sm.removeStatusMessage(new WaitingForInitialCopyStatusMessage(getSequenceName()));
		CmdResult[] results = runOnPairs(existing, remoteCopyFlags(CMD_STOP_DELETE), "Defined", "IWNR2013I", false,
				RMUtil.parseFormattedDate(timestamp));
		// The group is deleted only when a name is stored, and the stored name is cleared only if
		// that delete succeeded; the group result is not returned.
		if (getHwConsistencyGroupName() != null && hwGroupCmd(CG_DELETE, null).isSuccessful())
			SVCFCDriver.saveGroupName(this, null);
		return results;
	}

	@Override
	public CmdResult[] setOptions() throws ControlException {
		return new CmdResult[0];
	}

	/**
	 * The role pair keeps the user defined name; the consistency group takes it when a start
	 * makes the group.
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return new ArrayList<CmdResult>();
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
		// Reports the copy type, one source and one target cluster, the I/O group and the group
		// name that getConsistencyGroup picks, even before the group exists.
		return new MMSVCSequenceSpecifics(type, new String[] { sourceSystemName }, new String[] { targetSystemName }, ioGroup,
				cg == null ? null : cg.getConsistencyGroupName());
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		// Only copying pairs count, so stopped or recovered pairs do not make the sequence
		// started; a driver with no pairs gives false.
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			if (p.getIsShadowing())
				return true;
		return false;
	}

	/**
	 * True when every volume of the driver's pairs is online at its cluster; an automatic restart
	 * after an unexpected suspend needs them all.
	 */
	public Boolean allVolumesOnline() {
		final String METHOD = "allVolumesOnline";
		// The source and target of each pair are queried in turn; the first null, unsuccessful or
		// throwing query returns FALSE and stops the loop, and a driver with no pairs gets TRUE.
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName())) {
			for (String id : new String[] { p.getSourceID(), p.getTargetID() }) {
				try {
					SVCSingleVolumeQueryResult r = hwQueryVDisk(null, new SVCVolumeIdentification(id));
					if (r == null || !r.isSuccessful())
						return Boolean.FALSE;
				} catch (Exception e) {
					Log.exception(this, METHOD, e);
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}

	// ------------------------------------------------------------------ states from the clusters

	/**
	 * Brings the pair to the state of its relationship (none is "Defined") as the SVC pair state
	 * logic works it out; a synchronized relationship outside the consistency group joins it.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> r) {
		// A missing relationship is replaced by a generic one in state Defined, so the state logic
		// always has a relationship to read.
		SVCContinuousPairStateLogic logic = new SVCContinuousPairStateLogic(getSessionName(), pair,
				r != null ? r : new SVCGenericRelationship(null, null, "Defined"));
		// A duplicate event changes nothing and the pair is not written.
		if (logic.isDuplicateEvent())
			return null;
		PairExtended pEx = new PairExtended(pair);
		String state = logic.getPairState();
		pEx.setNewState(state);
		pEx.setNewPendingState(logic.getPendingState());
		pEx.setNewIsShadowing(logic.isShadowing());
		pEx.setNewIsConsistent(logic.isConsistent());
		pEx.setNewIsInHWConsistencyGroup(logic.isInHWConsistencyGroup());
		if (logic.getLastResultMessage() != null)
			pEx.setLastResult(logic.getLastResultMessage());
		// When the logic asks for it, the pair joins the group now, and its consistent flag then
		// follows whether the join succeeded.
		if (logic.addToHWCG()) {
			addToGroup(Collections.singletonList(pEx));
			pEx.setNewIsConsistent(pEx.getNewIsInHWConsistencyGroup());
		}
		updatePairInDB(pEx);
		// Reaching Prepared ends the wait for the first copy, so the waiting message is removed.
		if ("Prepared".equals(state)) {
			StateMgr sm = getStateMgr();
			if (sm != null)
				sm.removeStatusMessage(new WaitingForInitialCopyStatusMessage(getSequenceName()));
		}
		// The ALL check runs only after this pair has been written.
		return allPairsEvent(state);
	}

	/**
	 * The "ALL <role pair><state>" event when every pair of the driver is in the state.
	 */
	protected StateChangeEvent allPairsEvent(String state) {
		// The first pair in another state ends the check with null, and a driver with no pairs
		// always gets the event.
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			if (!state.equals(p.getState()))
				return null;
		// Role pair and state are joined with no space, so role pair H1-H2 and state Prepared give
		// "ALL H1-H2Prepared".
		return new StateChangeEvent("ALL " + getSequenceName() + state, getSequenceName());
	}

	/**
	 * Queries the relationships of the driver's pairs and brings the pairs to the states the
	 * clusters report.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		if (isSessionInactive())
			return;
		List<PairExtended> pairs = getPairsInDriver();
		if (pairs.isEmpty())
			return;
		boolean direction = getSequenceDirection();
		RelationshipResult result;
		try {
			result = hwQueryRemoteCopyPairs(pairs, !direction, getCopyType());
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			// Both a thrown exception and an unsuccessful reply hand the pairs to
			// updatePairsInCGForFailedStateCheck and end the check.
			updatePairsInCGForFailedStateCheck();
			return;
		}
		if (!result.isSuccessful() || result.getTheRelationships() == null) {
			updatePairsInCGForFailedStateCheck();
			return;
		}
		Relationship<?, ?>[] rels = result.getTheRelationships();
		int i = 0;
		for (PairExtended pEx : pairs) {
			// Relationships match pairs by position, and a pair past the end of the array gets
			// null.
			Relationship<?, ?> rel = i < rels.length ? rels[i] : null;
			i++;
			// A Defined pair whose relationship is missing or reported Defined is skipped, so idle
			// pairs cost no state logic.
			if ((rel == null || rel.isPairState("Defined")) && "Defined".equals(pEx.getState()))
				continue;
			StateChangeEvent sce = changePairState(pEx, rel);
			StateMgr sm = getStateMgr();
			// Each event is sent as soon as it appears, so an ALL event fires on the pair that
			// completes the set.
			if (sce != null && sm != null)
				sm.stateChangeEvent(getRefToDriverLocal(), sce);
		}
	}
}
