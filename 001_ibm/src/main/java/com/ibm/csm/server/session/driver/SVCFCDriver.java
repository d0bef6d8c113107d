/*
 * Drives a session's SVC FlashCopy pairs by turning start, flash, restore, terminate and delete
 * into FlashCopy mapping and consistency group commands, then writing each pair's new state back.
 * Every command reads the driver's pairs afresh, picks those in the right state and sends them to
 * runOnPairs or flashInGroup. Both of those hand the hardware results to setResults, which matches
 * them to the pairs by position and stores the pairs. start and flash first call
 * removeFlashedMappings, so mappings left by an earlier flash are removed before new ones are
 * made. stateCheck works the other way: it queries the mappings and feeds each one to
 * changePairState.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.internal.CommandFailedException;
import com.ibm.csm.server.session.driver.internal.ConsistencyGroupNotFoundException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SVCFCDriver is the driver/plugin which controls the SVC FlashCopy pairs of a session: start
 * makes and prepares a FlashCopy mapping from each source to its target, a flash puts the mappings
 * into the driver's FlashCopy consistency group and starts the group (the targets are available at
 * once and the background copy runs on, which FCCopyCompletePolling follows on the group),
 * terminate stops and removes the mappings, restore flashes the targets back to the sources.
 * ESSFCDriver does the same for ESS/DS.
 */
public class SVCFCDriver extends SVCBaseDriver {

	private static final long serialVersionUID = 1L;

	/** FlashCopy commands of the SVC hardware layer (a group is started by FC_CREATE_START too). */
	private static final int FC_CREATE_START = 1;
	private static final int FC_STOP_DELETE = 2;
	private static final int FC_CREATE_PREPARE = 3;

	/** The consistency group command that makes the group (if needed) and puts a mapping in it. */
	private static final int CG_CREATE = 100;

	public SVCFCDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	/**
	 * Wraps each stored pair of this driver, session and role pair in a PairExtended, which
	 * collects new values until updatePairsInDB or updatePairInDB writes them; every call builds a
	 * fresh list.
	 */
	private List<PairExtended> getPairsInDriver() {
		List<PairExtended> pairs = new ArrayList<PairExtended>();
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			pairs.add(new PairExtended(p));
		return pairs;
	}

	/**
	 * The FlashCopy consistency group of the driver's mappings on the source cluster: the group
	 * stored with the driver, or one named after the session and role pair.
	 */
	private SVCFCConsistencyGroup getConsistencyGroup() {
		// A stored name goes through parseConsistencyGroup and only the group name it yields is
		// kept; otherwise every character outside letters, digits and underscore becomes an
		// underscore, so session "Prod A" and role pair "H1:H2" give "Prod_A_H1_H2".
		String stored = getHwConsistencyGroupName();
		String name = stored != null ? SVCFCConsistencyGroup.parseConsistencyGroup(stored).getConsistencyGroupName()
				: (getSessionName() + "_" + getSequenceName()).replaceAll("[^A-Za-z0-9_]", "_");
		// The group is always placed on the source cluster, whichever way its name was chosen.
		return new SVCFCConsistencyGroup(sourceSystemName, name, null);
	}

	/**
	 * The name a driver stores its consistency group under: the ID alias of the group's cluster
	 * (the last field of the internal name of its catalog element) and the group name, as the
	 * consistency group poller of the cluster names the groups it reports, so that their changes
	 * find the driver.
	 */
	static String storedGroupName(String clusterName, String groupName) {
		// If the cluster is not in the memory map, the plain cluster name is kept and the
		// exception is only logged, so a name is still returned.
		String alias = clusterName;
		try {
			String internalName = SVCMemoryMap.getClusterElementByName(clusterName).getInternalName();
			// The alias is the text after the last SEPARATOR; a name without one is kept whole,
			// since lastIndexOf gives -1 and the substring starts at 0.
			alias = internalName.substring(internalName.lastIndexOf(StorageIdentification.SEPARATOR) + 1);
		} catch (ClusterNotFoundException e) {
			Log.exception(SVCFCDriver.class.getName(), "storedGroupName", e);
		}
		return alias + StorageIdentification.SEPARATOR + groupName;
	}

	/**
	 * Stores the name of the driver's consistency group with the driver (null for none).
	 */
	static void saveGroupName(DriverControl driver, String cgName) {
		// A failure to update or to close is logged and not thrown, and the handler is closed in
		// every case.
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			Repository.driver.updateDriverHWCGName(driver.getDriverName(), driver.getSessionName(), cgName, driver.getSequenceName(), db);
		} catch (Exception e) {
			Log.exception(driver, "saveGroupName", e);
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				Log.exception(driver, "saveGroupName", e);
			}
		}
	}

	/**
	 * The FlashCopy consistency group of the driver's mappings as the cluster reports it.
	 * @throws ConsistencyGroupNotFoundException when the cluster has no such group
	 * @throws CommandFailedException when the cluster cannot be asked
	 */
	public SVCFCConsistencyGroup queryConsistencyGroup() throws ConsistencyGroupNotFoundException, CommandFailedException {
		SVCFCConsistencyGroup cg = getConsistencyGroup();
		String name = cg.getConsistencyGroupName();
		QueryConsistencyGroupResult result = hwQueryGroup(cg);
		// A null result and this message key both count as a missing group; any other unsuccessful
		// result becomes a CommandFailedException that carries the result.
		if (result == null || "IWNH1204E".equals(result.getMsgKey()))
			throw new ConsistencyGroupNotFoundException("consistency group " + name + " not found");
		if (!result.isSuccessful())
			throw new CommandFailedException(result.getMsgKey(), result);
		return (SVCFCConsistencyGroup) result.getTheConsistencyGroup();
	}

	/**
	 * Runs a FlashCopy command on the pairs, from source to target (or back with reverse), and
	 * puts on each pair its new state or the error of the cluster.
	 */
	private CmdResult[] runOnPairs(List<PairExtended> pairs, int command, boolean reverse, String newState, boolean shadowing,
			String msgID, Date cmdDate) throws ControlException {
		// With no pairs, no hardware call is made and the result is empty.
		if (pairs.isEmpty())
			return new CmdResult[0];
		// The hardware call takes PairLocal objects, so the list is copied; a reversed list can
		// then replace it without touching the pairs whose state is set afterwards.
		List<PairLocal> locals = new ArrayList<PairLocal>(pairs);
		CommandResult hw;
		try {
			if (reverse) {
				// For a restore, new PairLocal objects with source and target swapped are sent, so
				// the command runs from target to source, while the states still go on the
				// original pairs.
				List<PairLocal> reversed = new ArrayList<PairLocal>();
				for (PairLocal p : locals)
					reversed.add(new PairLocal(p.getTargetID(), p.getSourceID(), p.getDriverID(), p.getSessionName(), p.getSequenceName()));
				locals = reversed;
			}
			hw = hwFCCmd(new FCFlags(command), locals, "flashCopy " + command);
		} catch (HWException e) {
			// A hardware exception fails the whole command with its message ID and the session and
			// role pair names as inserts, before any pair is changed.
			throw new ControlException(e.msgID, new String[] { getSessionName(), getSequenceName() });
		}
		// Per-pair results are matched by index, so they must come back in the order of locals,
		// which keeps the order of pairs.
		return setResults(pairs, hw.getTheResults(), hw, newState, shadowing, msgID, cmdDate);
	}

	/**
	 * Flashes the pairs together: their mappings join the driver's consistency group (those that
	 * do not exist yet are made in it), then the group is prepared and started.
	 */
	private CmdResult[] flashInGroup(List<PairExtended> pairs, Date cmdDate) throws ControlException {
		if (pairs.isEmpty())
			return new CmdResult[0];
		SVCFCConsistencyGroup cg = getConsistencyGroup();
		CommandResult[] joined = new CommandResult[pairs.size()];
		CommandResult started;
		try {
			// Each pair joins the group with its own command, so joined[i] belongs to
			// pairs.get(i); an exception in any join stops the loop and the whole flash.
			for (int i = 0; i < joined.length; i++)
				joined[i] = hwFCGroupCmd(new FCCGFlags(CG_CREATE), cg, new SVCPITRelationship(new SVCVolumeIdentification(pairs.get(i)
						.getSourceID()), new SVCVolumeIdentification(pairs.get(i).getTargetID()), null), "join group");
			// The group name is stored only when none is stored yet, and before the start, so it
			// stays stored even if the start fails.
			if (getHwConsistencyGroupName() == null)
				saveGroupName(this, storedGroupName(sourceSystemName, cg.getConsistencyGroupName()));
			// One start for the whole group makes every target a copy of the same moment.
			started = hwFCGroupCmd(new FCCGFlags(FC_CREATE_START), cg, null, "start group");
		} catch (HWException e) {
			throw new ControlException(e.msgID, new String[] { getSessionName(), getSequenceName() });
		} catch (VolumeBuildException e) {
			Log.exception(this, "flashInGroup", e);
			// A volume ID that cannot be built is logged and fails the flash with a fixed message
			// key.
			throw new ControlException("IWNH1215E", new String[] { getSessionName(), getSequenceName() });
		}
		// A pair that joined takes the start's result, and one whose join failed keeps its join
		// error; with joins ok, failed, ok and a good start, only the second pair gets an error.
		for (int i = 0; i < joined.length; i++)
			if (joined[i].isSuccessful())
				joined[i] = started;
		return setResults(pairs, joined, started, "Target Available", true, "IWNR2004I", cmdDate);
	}

	/**
	 * Puts on each pair its new state when its command succeeded, or the error of the cluster.
	 */
	private CmdResult[] setResults(List<PairExtended> pairs, CommandResult[] perPair, CommandResult hw, String newState,
			boolean shadowing, String msgID, Date cmdDate) {
		// The command time is formatted once; it is stored only on pairs that become Target
		// Available, and other states clear the timestamp.
		String timestamp = RMUtil.getFormattedDate(cmdDate);
		List<CmdResult> results = new ArrayList<CmdResult>();
		int i = 0;
		for (PairExtended pEx : pairs) {
			// Result i belongs to pair i; if perPair is null or shorter, the overall result hw
			// stands in, so with three pairs and two per-pair results the third pair gets hw's
			// outcome.
			CommandResult r = (perPair != null && i < perPair.length) ? perPair[i] : hw;
			i++;
			if (r.isSuccessful()) {
				pEx.setNewState(newState);
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(shadowing);
				pEx.setNewIsConsistent("Target Available".equals(newState));
				pEx.setNewIsNew(false);
				pEx.setNewTimestamp("Target Available".equals(newState) ? timestamp : "");
				pEx.setNewMsgID(msgID, cmdDate);
			} else {
				// A failed pair gets no new state here, only the cluster's message key.
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getMsgKey(), cmdDate);
			}
			// Every pair yields one CmdResult, failed ones included.
			results.add(new CmdResult(pEx.getMostRecentMsgID(), pEx.getNewMsgInserts(true), cmdDate));
		}
		// All pairs are written in one call after the loop, once every pair has its values.
		updatePairsInDB(pairs);
		return results.toArray(new CmdResult[results.size()]);
	}

	/**
	 * Prepares the pairs for a flash: their mappings are made (again, where a flash made them
	 * before) and prepared.
	 */
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		// Mappings left by an earlier flash are stopped and removed first, and the pairs are then
		// read again for the Defined filter below.
		removeFlashedMappings(cmdDate);
		List<PairExtended> defined = new ArrayList<PairExtended>();
		// Only Defined pairs are prepared; pairs already Prepared get neither a command nor a
		// result.
		for (PairExtended pEx : getPairsInDriver())
			if ("Defined".equals(pEx.getState()))
				defined.add(pEx);
		return runOnPairs(defined, FC_CREATE_PREPARE, false, "Prepared", false, "IWNR2001I", cmdDate);
	}

	/**
	 * Stops and removes the mappings of the pairs a flash made, so that they can be made anew.
	 */
	private void removeFlashedMappings(Date cmdDate) throws ControlException {
		// Pairs that are Target Available or still shadowing hold a mapping from a flash or
		// restore; the results are dropped, so a failure shows only in the message written onto
		// the pair.
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if ("Target Available".equals(pEx.getState()) || pEx.getIsShadowing())
				existing.add(pEx);
		runOnPairs(existing, FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", cmdDate);
	}

	/**
	 * Makes point in time copies of the sources on the targets, all at one time through the
	 * consistency group; mappings a flash made before are made again.
	 */
	public CmdResult[] flash(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		removeFlashedMappings(cmdDate);
		// Every pair goes to flashInGroup after the removal, whatever its state.
		return flashInGroup(getPairsInDriver(), cmdDate);
	}

	/**
	 * Flashes the targets back onto the sources.
	 */
	public CmdResult[] restore(CmdFlags flags, String timestamp) throws ControlException {
		// Each pair runs its own reversed command; success makes the pairs Target Available and
		// shadowing, with the consistent flag and timestamp set as for a flash.
		return runOnPairs(getPairsInDriver(), FC_CREATE_START, true, "Target Available", true, "IWNR2004I",
				RMUtil.parseFormattedDate(timestamp));
	}

	/**
	 * Removes the mappings of the pairs; with INITIATE_BACKGROUND_COPY the mappings stay and copy
	 * on until they are complete.
	 */
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		// With the background copy option nothing is sent and no pair changes, so the mappings
		// copy on; null flags mean a plain terminate.
		if (flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY))
			return new CmdResult[0];
		// Every pair that is not Defined has a mapping, prepared or flashed, and is stopped and
		// removed.
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if (!"Defined".equals(pEx.getState()))
				existing.add(pEx);
		return runOnPairs(existing, FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", RMUtil.parseFormattedDate(timestamp));
	}

	@Override
	public CmdResult[] createPair(PairLocal create, CmdFlags flags, String previousCommand) throws ControlException {
		// A new pair gets no mapping until start or flash, so nothing is sent.
		return new CmdResult[0];
	}

	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> delete, CmdFlags flags, String previousCommand) throws ControlException {
		// The delete runs at once, so the current time serves as the command time.
		return runOnPairs(existingPairs(delete), FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", new Date());
	}

	/**
	 * A prepared mapping leaves its pair Prepared; a started mapping leaves it Target Available,
	 * shadowing until the mapping copied all its data; a mapping that is gone leaves it Defined.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal local, Relationship<?, ?> r) {
		// Each branch returns early when the stored values already match, so an unchanged pair is
		// not written.
		PairExtended pEx = new PairExtended(local);
		if (r == null) {
			if ("Defined".equals(local.getState()))
				return null;
			pEx.setNewState("Defined");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
		} else if (r.isPairState("preparing") || r.isPairState("prepared")) {
			if ("Prepared".equals(local.getState()))
				return null;
			pEx.setNewState("Prepared");
			pEx.setNewIsShadowing(false);
		} else {
			// Any other reported state counts as a started mapping, which is shadowing only while
			// reported as copying; a change of the copying flag alone also rewrites the pair.
			boolean copying = r.isPairState("copying");
			if (copying == local.getIsShadowing() && "Target Available".equals(local.getState()))
				return null;
			pEx.setNewState("Target Available");
			pEx.setNewIsShadowing(copying);
		}
		updatePairInDB(pEx);
		// Every path returns null, so this driver raises no state change events, and stateCheck
		// ignores the return value.
		return null;
	}

	/**
	 * Queries the mappings of the driver's pairs and brings the pairs to what the cluster reports.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		// An inactive session or a driver with no pairs skips the query.
		if (isSessionInactive())
			return;
		List<PairExtended> pairs = getPairsInDriver();
		if (pairs.isEmpty())
			return;
		List<PairLocal> locals = new ArrayList<PairLocal>(pairs);
		RelationshipResult result;
		try {
			result = hwQueryFCPairs(locals, false);
		} catch (HWException e) {
			Log.exception(this, METHOD, e);
			// If the cluster cannot be asked, the pairs are handed to
			// updatePairsInCGForFailedStateCheck; an unsuccessful reply below returns without
			// touching them.
			updatePairsInCGForFailedStateCheck();
			return;
		}
		if (!result.isSuccessful() || result.getTheRelationships() == null)
			return;
		Relationship<?, ?>[] rels = result.getTheRelationships();
		// Relationships match pairs by position, and a pair past the end of the array gets null
		// and becomes Defined; with three pairs and two relationships, the third becomes Defined.
		for (int i = 0; i < pairs.size(); i++)
			changePairState(pairs.get(i), i < rels.length ? rels[i] : null);
		// The state manager is refreshed once, after every pair is handled.
		StateMgr sm = getStateMgr();
		if (sm != null)
			sm.updateStateMgrInformation(false, false);
	}

	@Override
	public CmdResult[] setOptions() throws ControlException {
		return new CmdResult[0];
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return new ArrayList<CmdResult>();
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		// Any pair that is not Defined, whether prepared or flashed, counts as started; a driver
		// with no pairs gives false.
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			if (!"Defined".equals(p.getState()))
				return true;
		return false;
	}
}
