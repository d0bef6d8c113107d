package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.internal.CommandFailedException;
import com.ibm.csm.server.session.driver.internal.ConsistencyGroupNotFoundException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SVCFCDriver is the driver/plugin which controls the SVC FlashCopy pairs of a session: a flash
 * makes a FlashCopy mapping from each source to its target and starts it (the targets are
 * available at once and the background copy runs on), terminate stops and removes the mappings,
 * restore flashes the targets back to the sources. ESSFCDriver does the same for ESS/DS.
 */
public class SVCFCDriver extends SVCBaseDriver {

	private static final long serialVersionUID = 1L;

	/** FlashCopy commands of the SVC hardware layer. */
	private static final int FC_CREATE_START = 1;
	private static final int FC_STOP_DELETE = 2;

	/** The state of a FlashCopy consistency group that still copies. */
	private static final int CG_COPYING = 5;

	public SVCFCDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	private List<PairExtended> getPairsInDriver() {
		List<PairExtended> pairs = new ArrayList<PairExtended>();
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			pairs.add(new PairExtended(p));
		return pairs;
	}

	/**
	 * The FlashCopy consistency group of the driver's mappings as the cluster reports it.
	 * @throws ConsistencyGroupNotFoundException when the cluster has no such group
	 * @throws CommandFailedException when the cluster cannot be asked
	 */
	public SVCFCConsistencyGroup queryConsistencyGroup() throws ConsistencyGroupNotFoundException, CommandFailedException {
		String name = getHwConsistencyGroupName();
		if (name == null)
			name = (getSessionName() + "_" + getSequenceName()).replaceAll("[^A-Za-z0-9_]", "_");
		SVCFCConsistencyGroup cg = new SVCFCConsistencyGroup(sourceSystemName, name, null);
		QueryConsistencyGroupResult result = hwQueryGroup(cg);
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
		if (pairs.isEmpty())
			return new CmdResult[0];
		List<PairLocal> locals = new ArrayList<PairLocal>(pairs);
		CommandResult hw;
		try {
			if (reverse) {
				List<PairLocal> reversed = new ArrayList<PairLocal>();
				for (PairLocal p : locals)
					reversed.add(new PairLocal(p.getTargetID(), p.getSourceID(), p.getDriverID(), p.getSessionName(), p.getSequenceName()));
				locals = reversed;
			}
			hw = hwFCCmd(new FCFlags(command), locals, "flashCopy " + command);
		} catch (HWException e) {
			throw new ControlException(e.msgID, new String[] { getSessionName(), getSequenceName() });
		}
		CommandResult[] perPair = hw.getTheResults();
		String timestamp = RMUtil.getFormattedDate(cmdDate);
		List<CmdResult> results = new ArrayList<CmdResult>();
		int i = 0;
		for (PairExtended pEx : pairs) {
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
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getMsgKey(), cmdDate);
			}
			results.add(new CmdResult(pEx.getMostRecentMsgID(), pEx.getNewMsgInserts(true), cmdDate));
		}
		updatePairsInDB(pairs);
		return results.toArray(new CmdResult[results.size()]);
	}

	/**
	 * Prepares the pairs for a flash. The cluster makes and starts a mapping in one step, so the
	 * pairs only become Prepared.
	 */
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<PairExtended> pairs = getPairsInDriver();
		List<CmdResult> results = new ArrayList<CmdResult>();
		for (PairExtended pEx : pairs) {
			if (!"Defined".equals(pEx.getState()))
				continue;
			pEx.setNewState("Prepared");
			pEx.setNewPendingState("");
			pEx.setNewMsgID("IWNR2001I", cmdDate);
			results.add(new CmdResult("IWNR2001I", pEx.getNewMsgInserts(true), cmdDate));
		}
		updatePairsInDB(pairs);
		return results.toArray(new CmdResult[results.size()]);
	}

	/**
	 * Makes point in time copies of the sources on the targets; mappings that exist already are
	 * made again.
	 */
	public CmdResult[] flash(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if ("Target Available".equals(pEx.getState()) || pEx.getIsShadowing())
				existing.add(pEx);
		runOnPairs(existing, FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", cmdDate);
		return runOnPairs(getPairsInDriver(), FC_CREATE_START, false, "Target Available", true, "IWNR2004I", cmdDate);
	}

	/**
	 * Flashes the targets back onto the sources.
	 */
	public CmdResult[] restore(CmdFlags flags, String timestamp) throws ControlException {
		return runOnPairs(getPairsInDriver(), FC_CREATE_START, true, "Target Available", true, "IWNR2004I",
				RMUtil.parseFormattedDate(timestamp));
	}

	/**
	 * Removes the mappings of the pairs; with INITIATE_BACKGROUND_COPY the mappings stay and copy
	 * on until they are complete.
	 */
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		if (flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY))
			return new CmdResult[0];
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if (!"Defined".equals(pEx.getState()) && !"Prepared".equals(pEx.getState()))
				existing.add(pEx);
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<PairExtended> prepared = new ArrayList<PairExtended>();
		for (PairExtended pEx : getPairsInDriver())
			if ("Prepared".equals(pEx.getState())) {
				pEx.setNewState("Defined");
				pEx.setNewMsgID("IWNR2013I", cmdDate);
				prepared.add(pEx);
			}
		updatePairsInDB(prepared);
		return runOnPairs(existing, FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", cmdDate);
	}

	@Override
	public CmdResult[] createPair(PairLocal create, CmdFlags flags, String previousCommand) throws ControlException {
		return new CmdResult[0];
	}

	@Override
	public CmdResult[] deletePair(PairLocal delete, CmdFlags flags, String previousCommand) throws ControlException {
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(delete);
		return deletePairs(pairs, flags, previousCommand);
	}

	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> delete, CmdFlags flags, String previousCommand) throws ControlException {
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairLocal p : delete)
			if (!"Defined".equals(p.getState()) && !"Prepared".equals(p.getState()))
				existing.add(new PairExtended(p));
		return runOnPairs(existing, FC_STOP_DELETE, false, "Defined", false, "IWNR2013I", new Date());
	}

	/**
	 * A mapping that copied all its data leaves its pair Target Available but no longer
	 * shadowing; a mapping that is gone leaves its pair Defined.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal local, Relationship<?, ?> r) {
		PairExtended pEx = new PairExtended(local);
		if (r == null) {
			if ("Defined".equals(local.getState()) || "Prepared".equals(local.getState()))
				return null;
			pEx.setNewState("Defined");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
		} else {
			boolean copying = r.isPairState("copying") || r.isPairState("preparing") || r.isPairState("prepared");
			if (copying == local.getIsShadowing() && "Target Available".equals(local.getState()))
				return null;
			pEx.setNewState("Target Available");
			pEx.setNewIsShadowing(copying);
		}
		updatePairInDB(pEx);
		return null;
	}

	@Override
	public void changePairStates(Collection<PairEvent> eventList, StateChangeEventListener dispatcher) {
		for (PairEvent evt : eventList) {
			StateChangeEvent sce = changePairState(evt.getPair(), evt.getRelationship());
			if (sce != null)
				dispatcher.stateChangeEvent(getRefToDriverLocal(), sce);
		}
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent cause) {
		stateCheck();
		return null;
	}

	/**
	 * Queries the mappings of the driver's pairs and brings the pairs to what the cluster reports.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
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
			updatePairsInCGForFailedStateCheck();
			return;
		}
		if (!result.isSuccessful() || result.getTheRelationships() == null)
			return;
		Relationship<?, ?>[] rels = result.getTheRelationships();
		for (int i = 0; i < pairs.size(); i++)
			changePairState(pairs.get(i), i < rels.length ? rels[i] : null);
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
		for (PairLocal p : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName()))
			if (!"Defined".equals(p.getState()))
				return true;
		return false;
	}
}
