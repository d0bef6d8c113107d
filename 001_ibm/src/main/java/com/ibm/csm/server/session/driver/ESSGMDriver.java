/*
 * Drives the Global Mirror master of one session. It picks a session ID and a master box from the
 * storage systems of the H1 volumes, and it starts, pauses, resumes and terminates the master
 * through the hardware proxy. It passes start, stop, recover and terminate on to the drivers of
 * the related Global Copy and FlashCopy role pairs and saves each driver after its command. The
 * integer state field follows the master. A pause sets it to 4 and hands over to a PausePoller,
 * and pausePollerExited then suspends the Global Copy leg and the pairs. stateCheck overwrites the
 * state with the value the master query reports.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.MasterPausePendingMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.GMMasterStatusCache;
import com.ibm.csm.server.hw.ess.db.AsyncMasterQuery;
import com.ibm.csm.server.log.GMQueryLogger;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.gm.Master;
import com.ibm.csm.server.session.driver.gm.PausePoller;
import com.ibm.csm.server.session.driver.gm.SharedMasterConfig;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.GMSessionIDSelection;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * ESSGMDriver is the driver of the Global Mirror master of an ESS/DS session (one per session,
 * see ESSGMHelper). Its pairs run from the H1 volumes to the journals; the copying itself is done
 * by the Global Copy leg (the sequence related as GM_XD_RELATIONSHIP, ESSMMDriver) and the
 * FlashCopy leg (GM_FC_RELATIONSHIP, ESSFCDriver), which this driver drives, while the master it
 * starts on one storage system forms the consistency groups. The master is paused (and watched by
 * a PausePoller until it is), resumed and terminated here.
 *
 * The Global Mirror state of the driver: 0 no master, 1 running, 4 pausing, 3 paused, 7 paused
 * with consistency, 9 paused but the consistency and unsuspend failed.
 */
public class ESSGMDriver extends ESSBaseDriver implements MMInterface {

	private static final long serialVersionUID = 1L;

	/** Property prefix of a user defined Global Mirror session ID (role pair or role, then session). */
	public static final String USER_DEFINED_MASTER_SESSIONID = "gm.master.sessionid.";

	/** Property of the session ID every session uses when none is defined for it. */
	public static final String USER_DEFINED_MASTER_SESSIONID_DEFAULT = "gm.master.sessionid.default";

	/** Master commands of the hardware layer. */
	private static final int MASTER_START = 1;
	/**
	 * hwMasterCommand passes these values as the SessionFlags command. START and RESUME go to
	 * startResumeGlobalMirror, and the other three go to pauseTerminateGlobalMirror.
	 */
	private static final int MASTER_RESUME = 2;
	private static final int MASTER_PAUSE = 3;
	private static final int MASTER_TERMINATE = 4;
	private static final int MASTER_PAUSE_WITH_CONSISTENCY = 5;

	/** The Global Copy role pair of the master. */
	public String xdRelationshipSeq;

	/** The FlashCopy (journal) role pair of the master. */
	public String fcRelationshipSeq;

	/**
	 * The state is set to 1 by startMaster, 4 by pause and 0 by terminateMaster. stateCheck
	 * replaces it with whatever state the hardware reports, so any value the box uses can end up
	 * here.
	 */
	private int state = 0;

	/**
	 * The Global Mirror session ID of the master. A value of 0 or less means none has been chosen,
	 * so start and startMaster pick one. setUserDefinedCGName resets it to 0 to force a new pick.
	 */
	private int essSessionID = 0;

	/**
	 * The flag is only stored and read through its accessors in this class.
	 */
	private boolean userDefinedSessionIDFound = false;

	/**
	 * startMaster creates the selector on first use. While the selector or its master is null,
	 * pause, terminateMaster and stateCheck treat the master as absent.
	 */
	private ESSGMMasterSelector masterSelector = null;

	/**
	 * The configuration is created after the first successful setupMasterConnection and is passed
	 * back into that call on later starts.
	 */
	private SharedMasterConfig sharedMasterConfig = null;

	/** The master's status as the driver's last master query read it; null before the first query. */
	private transient QueryAsyncMasterStatusResultDetailed lastMasterStatus = null;

	public ESSGMDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
		// The related role pairs are resolved at construction, so xdRelationshipSeq is never null
		// afterwards.
		resolveRelatedSequences();
	}

	/**
	 * The method returns at once when xdRelationshipSeq is already set. Once the fallback to the
	 * driver's own sequence has filled it, fcRelationshipSeq is not looked up again.
	 */
	private void resolveRelatedSequences() {
		if (xdRelationshipSeq != null)
			return;
		StateMgr sm = null;
		try {
			// A RuntimeException from getStateMgr is logged and handled as "no state manager",
			// which leads to the fallback below.
			sm = StateMgr.getStateMgr(getSessionName());
		} catch (RuntimeException e) {
			Log.exception(this, "resolveRelatedSequences", e);
		}
		Sequence seq = sm == null ? null : sm.getCopyRules().getSequence(getSequenceName());
		if (seq != null) {
			xdRelationshipSeq = seq.getRelatedSequence("GM_XD_RELATIONSHIP");
			fcRelationshipSeq = seq.getRelatedSequence("GM_FC_RELATIONSHIP");
		}
		// With no related Global Copy sequence, the driver's own sequence is used. driversOf
		// returns nothing for it, because it skips the driver's own sequence.
		if (xdRelationshipSeq == null)
			xdRelationshipSeq = getSequenceName();
	}

	/**
	 * Resolution is a no-op once the field is set, so calling it on every read costs nothing after
	 * the first success.
	 */
	public String getXdSequence() {
		resolveRelatedSequences();
		return xdRelationshipSeq;
	}

	public int getState() {
		return state;
	}

	/**
	 * The trace shows the new value first and then the old one, because this.state is read before
	 * the assignment.
	 */
	public void setState(int state) {
		Log.trace(this, "setState", state + " -> " + this.state);
		this.state = state;
	}

	public int getESSSessionID() {
		return essSessionID;
	}

	public void setUserDefinedSessionIDFound(boolean found) {
		userDefinedSessionIDFound = found;
	}

	public boolean isUserDefinedSessionIDFound() {
		return userDefinedSessionIDFound;
	}

	public ESSGMMasterSelector getMasterSelector() {
		return masterSelector;
	}

	public void setMasterSelection(ESSGMMasterSelector selector) {
		masterSelector = selector;
	}

	public SharedMasterConfig getSharedMasterConfig() {
		return sharedMasterConfig;
	}

	/**
	 * This is false until startMaster has created the shared configuration.
	 */
	public boolean isMasterConfigShared() {
		return sharedMasterConfig != null && sharedMasterConfig.isMasterConfigShared();
	}

	/**
	 * The role the master runs at: the source role of the role pair ("H1" of "H1-J2").
	 */
	public static String getMasterRole(String sequenceName) {
		// Only the first dash counts, so "H1-H2-J3" gives "H1". A name with no dash is returned
		// whole.
		int dash = sequenceName.indexOf('-');
		return dash < 0 ? sequenceName : sequenceName.substring(0, dash);
	}

	public static CmdResult messageCreate(String msgID, String[] inserts) {
		return new CmdResult(msgID, inserts, new Date());
	}

	public static String printMasterInfo(QueryAsyncPPRCStatusResult.AsyncMasterInformation info) {
		// The session ID is printed in hex, for example 17 as 0x11. The suffix is added only when
		// the master flags its data as not accessible.
		return "GM session 0x" + Integer.toHexString(info.getSessionID()) + " state " + info.getAsyncPeerToPeerRemoteCopyState()
				+ (info.isDataNotAccessible() ? " (data not accessible)" : "");
	}

	/**
	 * The maximum consistency group drain time of the session's option, in seconds; 0 when none
	 * is set.
	 */
	public int getmaxCGDrain() {
		// A missing state manager gives 0 without looking at any options.
		StateMgr sm = getStateMgr();
		if (sm == null)
			return 0;
		Hashtable<String, Options> options = sm.getCopyRules().getOptions();
		// An option keyed by the option name followed by the sequence name takes precedence over
		// the session-wide option.
		Options opt = options.get(MaxCGDrainTimeOption.NAME + getSequenceName());
		if (opt == null)
			opt = options.get(MaxCGDrainTimeOption.NAME);
		// A value that is missing or is not a Number, such as a string, also gives 0.
		Object value = opt == null ? null : opt.buildJSONMap().get("value");
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private Collection<PairLocal> getPairs() {
		// Every method in this class that walks the pairs reads them afresh from the repository;
		// nothing is cached.
		return Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName());
	}

	/**
	 * An unparsable volume ID gives null, so such pairs never match a box in isSourceGMBox or
	 * isTargetGMBox.
	 */
	private static String boxOf(String volumeID) {
		try {
			return new ESSVolumeIdentification(volumeID).getBoxName();
		} catch (VolumeBuildException e) {
			return null;
		}
	}

	/**
	 * boxName must not be null. The method answers true as soon as one H1 volume is on that box.
	 */
	public boolean isSourceGMBox(String boxName) {
		for (PairLocal p : getPairs())
			if (boxName.equals(boxOf(p.getSourceID())))
				return true;
		return false;
	}

	/**
	 * Same as isSourceGMBox, but checks the target volumes.
	 */
	public boolean isTargetGMBox(String boxName) {
		for (PairLocal p : getPairs())
			if (boxName.equals(boxOf(p.getTargetID())))
				return true;
		return false;
	}

	/**
	 * The storage systems of the H1 volumes with their logical subsystems and SSIDs: the
	 * candidates for the master and its subordinates.
	 */
	private Hashtable<String, Hashtable<String, String>> getGMSourceBoxes() {
		// Each box name maps to a table from LSS to SSID, both held as decimal strings; for
		// example, LSS 0x10 becomes the key "16". A later volume in the same LSS overwrites the
		// SSID.
		Hashtable<String, Hashtable<String, String>> boxes = new Hashtable<String, Hashtable<String, String>>();
		for (PairLocal p : getPairs()) {
			try {
				ESSVolumeIdentification v = new ESSVolumeIdentification(p.getSourceID());
				Hashtable<String, String> lsss = boxes.get(v.getBoxName());
				if (lsss == null) {
					lsss = new Hashtable<String, String>();
					boxes.put(v.getBoxName(), lsss);
				}
				lsss.put(Integer.toString(v.getLss()), Integer.toString(v.getSsid()));
			} catch (VolumeBuildException e) {
				// A volume ID that fails to parse is logged and skipped, so its box can be missing
				// from the master candidates.
				Log.exception(this, "getGMSourceBoxes", e);
			}
		}
		return boxes;
	}

	/**
	 * The drivers of a related role pair of this session.
	 */
	private Collection<DriverControl> driversOf(String sequenceName) {
		Collection<DriverControl> drivers = new ArrayList<DriverControl>();
		// A null sequence or the driver's own sequence gives an empty list. This keeps the
		// commands that are passed on from calling back into this driver.
		if (sequenceName == null || sequenceName.equals(getSequenceName()))
			return drivers;
		for (DriverLocal dl : Repository.driver.findDriversBySequence(sequenceName, getSessionName()))
			if (dl.getCgInfo() != null)
				drivers.add(dl.getCgInfo());
		return drivers;
	}

	/**
	 * Finds the stored DriverLocal with the same driver name in the driver's sequence and session
	 * and writes the control object to it. Nothing is saved when no entry matches; when several
	 * match, the last one wins.
	 */
	private static void save(DriverControl dc) {
		DriverLocal dl = null;
		for (DriverLocal d : Repository.driver.findDriversBySequence(dc.getSequenceName(), dc.getSessionName()))
			if (d.getDriverName().equals(dc.getDriverName()))
				dl = d;
		if (dl != null)
			SessionMgr.saveDriver(dl, dc);
	}

	/**
	 * Moves the master pairs to a state.
	 */
	private void setPairs(String newState, String pendingState, boolean shadowing, String msgID, Date date) {
		// Every pair of the driver gets the same new state, pending state and shadowing flag and
		// is marked as not new. The message is set only when msgID is given, and all pairs are
		// written in one updatePairsInDB call.
		List<PairExtended> pairs = new ArrayList<PairExtended>();
		for (PairLocal p : getPairs()) {
			PairExtended pEx = new PairExtended(p);
			pEx.setNewState(newState);
			pEx.setNewPendingState(pendingState);
			pEx.setNewIsShadowing(shadowing);
			pEx.setNewIsNew(false);
			if (msgID != null)
				pEx.setNewMsgID(msgID, date);
			pairs.add(pEx);
		}
		updatePairsInDB(pairs);
	}

	// ------------------------------------------------------------------ master commands

	private CommandResult hwMasterCommand(int command) throws HWException {
		// The Master is built from the current essSessionID. That is why terminateMaster swaps the
		// field before calling this method to target another ID.
		Master master = new Master(masterSelector, essSessionID);
		CommandResult r;
		try {
			// START and RESUME share one call that also passes the selector's control paths.
			// Pause, pause with consistency and terminate share the other call.
			if (command == MASTER_START || command == MASTER_RESUME)
				r = hwGetProxy().startResumeGlobalMirror(new SessionFlags(command, null), master.getSessionID(), master.getBoxName(),
						master.getLogicalSubsystem(), master.getSSID(), masterSelector.getControlPaths());
			else
				r = hwGetProxy().pauseTerminateGlobalMirror(new SessionFlags(command, null), master.getSessionID(), master.getBoxName(),
						master.getLogicalSubsystem(), master.getSSID());
		} catch (Exception e) {
			// Any exception from the proxy becomes an HWException with a fixed message ID and the
			// original cause.
			Log.exception(this, "hwMasterCommand", e);
			throw new HWException("IWNR2311E", e);
		}
		// The monitor is updated only after a successful command, except for terminate: its
		// monitor entry is removed even when the box refuses the command.
		if (r.isSuccessful() || command == MASTER_TERMINATE)
			monitorMaster(master, command);
		return r;
	}

	/**
	 * The ESSDataExposureMonitor queries the master at an interval while AsyncMasterQuery tracks it
	 * as running: a started or resumed master is tracked as running, with the driver in the
	 * consistency group of its Global Mirror session ID (as the Global Copy leg is), a paused one as
	 * stopped, and one it terminates no longer, whatever the box answers.
	 */
	private void monitorMaster(Master master, int command) {
		// Both pause commands only mark the existing monitor as stopped, and they keep the
		// hardware consistency group name.
		if (command == MASTER_PAUSE || command == MASTER_PAUSE_WITH_CONSISTENCY) {
			AsyncMasterQuery.updateAsyncMonitorStatus(master.getSessionID(), master.getBoxName(), master.getLogicalSubsystem(), false);
			return;
		}
		// Because the entry is removed before start and resume add it again, those commands always
		// re-create it, and terminate leaves no entry.
		AsyncMasterQuery.removeAsyncMonitor(master.getSessionID(), master.getBoxName(), master.getLogicalSubsystem());
		// Terminate sets the hardware consistency group name to an empty string. Start and resume
		// set it to the session ID in decimal, for example "17" for 0x11.
		setHWCGName(command == MASTER_TERMINATE ? "" : Integer.toString(master.getSessionID()));
		if (command != MASTER_TERMINATE)
			AsyncMasterQuery.addAsyncMonitor(master.getSessionID(), master.getBoxName(), master.getLogicalSubsystem(), master.getSSID());
	}

	/**
	 * Queries the state of the master of the given Global Mirror session; the driver keeps it as its
	 * last master status.
	 */
	public QueryAsyncPPRCStatusResult queryMasterStatus(Master master) throws HWException, MasterQueryException {
		// Without a master box no query is sent, and the same message as for a null answer is
		// thrown.
		if (master.getBoxName() == null)
			throw new MasterQueryException("IWNR2751E", new String[] { getSessionName() });
		try {
			QueryAsyncPPRCStatusResult result = hwGetProxy().queryAsyncPPRCStatus(master.getSessionID(), master.getBoxName(),
					master.getLogicalSubsystem(), master.getSSID());
			if (result == null)
				throw new MasterQueryException("IWNR2751E", new String[] { getSessionName() });
			QueryAsyncPPRCStatusResult.AsyncMasterInformation info = result.getMasterInformation(master.getSessionID());
			// The detailed status is obtained through GMMasterStatusCache with a key made of
			// session ID, box, LSS and SSID, and is then updated in place.
			QueryAsyncMasterStatusResultDetailed status = GMMasterStatusCache.getMasterStatusCache().getMasterStatusResult(
					new QueryAsyncMasterStatusResultDetailed(master.getSessionID(), master.getBoxName(), master.getLogicalSubsystem(), master.getSSID()));
			// A session missing from the answer is recorded as state 0, and its timing fields keep
			// their earlier values.
			status.setAsyncPPRCState(info == null ? 0 : info.getAsyncPeerToPeerRemoteCopyState());
			status.setCurrentTime(System.currentTimeMillis());
			if (info != null) {
				status.setConsistencyGroupIntervalTime(info.getConsistencyGroupIntervalTime());
				status.setMaxCoordTime(info.getMaxCoordTime());
				status.setMaxCGDrainTime(info.getMaxCGDrainTime());
				status.setNumberOfSuccessfulCGs(info.getConsistencyGroupsFormed());
				// The successful-group count and the total count are both set to the same formed
				// count from this answer.
				status.setTotalNumberOfSuccessfulConsistencyGroups(info.getConsistencyGroupsFormed());
				status.setFormationTimeForLastSuccessfulCG(info.getFormationTimeForLastSuccessfulCG());
			}
			GMQueryLogger.log.logGMQuery(this, "queryMasterStatus", status);
			lastMasterStatus = status;
			return result;
		} catch (MasterQueryException e) {
			throw e;
		} catch (Exception e) {
			Log.exception(this, "queryMasterStatus", e);
			throw new HWException("IWNR2311E", e);
		}
	}

	/**
	 * Selects the session ID and the master and starts (or resumes) the master.
	 */
	private CmdResult[] startMaster(Date cmdDate) throws ControlException {
		final String METHOD = "startMaster";
		ResultPackage resultPack = new ResultPackage(cmdDate);
		Hashtable<String, Hashtable<String, String>> boxes = getGMSourceBoxes();
		// With no H1 volumes nothing is started. The empty result leaves the state as it was.
		if (boxes.isEmpty())
			return new CmdResult[0];
		SessionMgr sessionMgr = CSM.getSessionMgr();
		// An ID chosen earlier is reused. A new ID is picked against the IDs the session manager
		// reports as in use on these boxes, and a pick of 0 or less fails the start.
		if (essSessionID <= 0) {
			essSessionID = GMSessionIDSelection.getMasterSessionID(sessionMgr.getGMSessionIDsInUse(boxes.keySet()), true, this);
			if (essSessionID <= 0)
				throw new ControlException("IWNR2750E", new String[] { getSessionName() });
		}
		// The ID is registered on every candidate box, even when it is reused. terminate
		// unregisters it from the boxes of the H1 volumes at that later time.
		for (String box : boxes.keySet())
			sessionMgr.registerGMSessionIDInUse(getSessionName(), box, essSessionID);
		if (masterSelector == null)
			masterSelector = new ESSGMMasterSelector();
		// The selector chooses the master among the candidate boxes. On failure, the results
		// collected in resultPack go with the exception.
		if (!masterSelector.setupMasterConnection(boxes, getSessionName(), new ArrayList<String>(), resultPack, this, sharedMasterConfig))
			throw new ControlException("IWNR2752E", new String[] { getSessionName() }, resultPack.cmdExit());
		if (sharedMasterConfig == null)
			sharedMasterConfig = new SharedMasterConfig(this);
		try {
			// From state 3, 7 or 9 the master is resumed instead of started.
			CommandResult r = hwMasterCommand(state == 3 || state == 7 || state == 9 ? MASTER_RESUME : MASTER_START);
			// A refused command returns an error result and does not change the state or start
			// polling.
			if (!r.isSuccessful())
				return new CmdResult[] { new CmdResult("IWNR2753E", new String[] { getSessionName(), r.getMsgKey() }, cmdDate) };
		} catch (HWException e) {
			Log.exception(this, METHOD, e);
			throw new ControlException(e.msgID, new String[] { getSessionName() });
		}
		// Only a successful command reaches this point. start checks for state 1 before moving the
		// pairs to Preparing.
		setState(1);
		if (sessionMgr.getPollingManager() != null)
			sessionMgr.getPollingManager().startAsyncDevicePolling(getSessionName(), getSequenceName(), essSessionID);
		return new CmdResult[] { new CmdResult("IWNR2754I", new String[] { getSessionName(), "0x" + Integer.toHexString(essSessionID) }, cmdDate) };
	}

	/**
	 * Targets the driver's current session ID.
	 */
	public CmdResult[] terminateMaster(String timestamp) throws ControlException {
		return terminateMaster(timestamp, essSessionID);
	}

	/**
	 * Terminates the master of the given session ID; answers no results when it succeeded.
	 */
	public CmdResult[] terminateMaster(String timestamp, int sessionID) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		// With no master or no valid ID, the state is reset to 0 and nothing is sent to the
		// hardware.
		if (masterSelector == null || masterSelector.getMaster() == null || sessionID <= 0) {
			setState(0);
			return new CmdResult[0];
		}
		// The field is swapped because hwMasterCommand and monitorMaster build the Master from it.
		// The finally block restores it even when the command throws.
		int current = essSessionID;
		essSessionID = sessionID;
		try {
			CommandResult r = hwMasterCommand(MASTER_TERMINATE);
			// A refused terminate leaves the state unchanged and returns an error result; a
			// successful one returns an empty array.
			if (!r.isSuccessful())
				return new CmdResult[] { new CmdResult("IWNR2756E", new String[] { getSessionName(), r.getMsgKey() }, cmdDate) };
		} catch (HWException e) {
			throw new ControlException(e.msgID, new String[] { getSessionName() });
		} finally {
			essSessionID = current;
		}
		setState(0);
		return new CmdResult[0];
	}

	/**
	 * A master left paused after a failed consistency (state 9) is terminated, so that the next
	 * start can form consistency groups again.
	 */
	public CmdResult[] cleanupGMFailures(String timestamp) {
		if (state != 9)
			return new CmdResult[0];
		try {
			return terminateMaster(timestamp);
		} catch (ControlException e) {
			Log.exception(this, "cleanupGMFailures", e);
			return new CmdResult[] { new CmdResult(e.getMessageID(), e.getInserts(), RMUtil.parseFormattedDate(timestamp)) };
		}
	}

	// ------------------------------------------------------------------ session commands

	/**
	 * Starts the Global Copy and FlashCopy legs, then the master; the pairs are Preparing until
	 * their Global Copy pairs are consistent (see checkForJoined).
	 */
	@Override
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		// The ID is picked before the legs start so the Global Copy leg can be given it.
		// startMaster then reuses this ID.
		if (essSessionID <= 0 && !getGMSourceBoxes().isEmpty())
			essSessionID = GMSessionIDSelection.getMasterSessionID(CSM.getSessionMgr().getGMSessionIDsInUse(getGMSourceBoxes().keySet()), true, this);
		// the Global Copy leg opens the session ID on its LSSs and joins its pairs to it
		CmdFlags xdFlags = flags.clone();
		// With no ID (no H1 volumes or no free ID) the Global Copy leg runs without a consistency
		// group, and the group name becomes "0".
		xdFlags.setUseConsistencyGroup(essSessionID > 0);
		xdFlags.setConsistencyGroupName(Integer.toString(essSessionID));
		for (DriverControl dc : driversOf(getXdSequence())) {
			if (dc instanceof MMInterface) {
				// Each leg driver is saved right after its own command, before the next driver
				// runs.
				ProcessorHelper.mergeResults(((MMInterface) dc).start(xdFlags, timestamp), all);
				save(dc);
			}
		}
		for (DriverControl dc : driversOf(fcRelationshipSeq)) {
			if (dc instanceof ESSFCDriver) {
				// The FlashCopy leg gets the caller's flags unchanged.
				ProcessorHelper.mergeResults(((ESSFCDriver) dc).start(flags, timestamp), all);
				save(dc);
			}
		}
		// If startMaster throws a ControlException, the legs have already been started and their
		// merged results are not returned.
		ProcessorHelper.mergeResults(startMaster(cmdDate), all);
		// Pairs move to Preparing and a joined poller is created only when the state is 1 after
		// startMaster.
		if (state == 1) {
			setPairs("Preparing", "Prepared", true, "IWNR2011I", cmdDate);
			StateMgr sm = getStateMgr();
			if (sm != null)
				sm.createGmJoinedPoller(getSequenceName(), getDriverName());
		}
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * Pauses the master; a PausePoller watches it until it is paused and then suspends the
	 * Global Copy leg (see pausePollerExited).
	 */
	@Override
	public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		// Uses the plain pause command and tells the PausePoller that no consistency was
		// requested.
		return pause(flags, timestamp, MASTER_PAUSE, false);
	}

	/**
	 * Pauses the master with consistency, so that the journals hold the last consistency group.
	 */
	@Override
	public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
		return pause(flags, timestamp, MASTER_PAUSE_WITH_CONSISTENCY, true);
	}

	private CmdResult[] pause(CmdFlags flags, String timestamp, int command, boolean withConsistency) throws ControlException {
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		// With no running master there is nothing to pause, so the steps that follow a pause run
		// at once in this call, without a poller.
		if (state == 0 || masterSelector == null || masterSelector.getMaster() == null) {
			pausePollerExited(timestamp, flags, false);
			return new CmdResult[0];
		}
		try {
			CommandResult r = hwMasterCommand(command);
			// A refused pause leaves the state, the pairs and the Global Copy leg untouched.
			if (!r.isSuccessful())
				return new CmdResult[] { new CmdResult("IWNR2757E", new String[] { getSessionName(), r.getMsgKey() }, cmdDate) };
		} catch (HWException e) {
			throw new ControlException(e.msgID, new String[] { getSessionName() });
		}
		// State 4 is saved before the poller is started, so the stored driver shows the pausing
		// state while the poller watches.
		setState(4);
		save(this);
		// The command returns its own result right after the poller's start is called. The
		// follow-up steps happen in pausePollerExited.
		new PausePoller(this, timestamp, flags, true, false, withConsistency).start();
		return new CmdResult[] { new CmdResult("IWNR2758I", new String[] { getSessionName(), "0x" + Integer.toHexString(essSessionID) }, cmdDate) };
	}

	/**
	 * The master is paused (or the poller gave up on it): the Global Copy leg is suspended unless
	 * the command keeps it copying, and the session learns the new pair states.
	 */
	public void pausePollerExited(String timestamp, CmdFlags flags, boolean callerIsWaiting) {
		final String METHOD = "pausePollerExited";
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		StateMgr sm = getStateMgr();
		// Only a pending-pause message is removed; any other status message for the sequence is
		// kept.
		if (sm != null && sm.getStatusMessage(getSequenceName()) instanceof MasterPausePendingMessage)
			sm.removeStatusMessage(sm.getStatusMessage(getSequenceName()));
		// Null flags also suspend the Global Copy leg; only the SKIP_SUSPEND_GC option keeps it
		// copying.
		if (flags == null || !flags.isOptionSet(ContinuousCmdOption.SKIP_SUSPEND_GC)) {
			for (DriverControl dc : driversOf(getXdSequence())) {
				if (dc instanceof MMInterface) {
					try {
						((MMInterface) dc).stop(flags, timestamp);
						save(dc);
					} catch (ControlException e) {
						// A failed leg stop is logged, and the remaining steps still run.
						Log.exception(this, METHOD, e);
					}
				}
			}
		}
		// The pairs become Suspended with no pending state and shadowing off, even when the Global
		// Copy leg was left copying.
		setPairs("Suspended", "", false, "IWNR2012I", cmdDate);
		// Stops the async device polling that startMaster began for the same session, sequence and
		// ID.
		if (essSessionID > 0 && CSM.getSessionMgr().getPollingManager() != null)
			CSM.getSessionMgr().getPollingManager().stopAsyncDevicePolling(getSessionName(), getSequenceName(), essSessionID);
		if (sm != null && sm.getGmJoinedPoller() != null)
			sm.getGmJoinedPoller().stopPolling();
		save(this);
		if (sm != null)
			sm.updateStateMgrInformation(false, true);
	}

	/**
	 * Resumes the master after a freeze.
	 */
	@Override
	public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
		// Only states 3 and 7 are resumed, and startMaster issues a resume because of them. State
		// 9 is left to cleanupGMFailures.
		if (state != 3 && state != 7)
			return new CmdResult[0];
		return startMaster(RMUtil.parseFormattedDate(timestamp));
	}

	/**
	 * Makes the targets usable at the remote site: the master is terminated and the Global Copy
	 * leg recovered.
	 */
	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {
		// The master is terminated first, and a ControlException there stops the command before
		// the Global Copy leg is recovered. The FlashCopy leg is not involved.
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		ProcessorHelper.mergeResults(terminateMaster(timestamp), all);
		for (DriverControl dc : driversOf(getXdSequence())) {
			if (dc instanceof MMInterface) {
				ProcessorHelper.mergeResults(((MMInterface) dc).recover(flags, timestamp), all);
				save(dc);
			}
		}
		// The pairs are marked Target Available whatever results the leg returned.
		setPairs("Target Available", "", false, "IWNR2026I", RMUtil.parseFormattedDate(timestamp));
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * Terminates the master and the relationships of both legs.
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		ProcessorHelper.mergeResults(terminateMaster(timestamp), all);
		for (DriverControl dc : driversOf(getXdSequence())) {
			if (dc instanceof MMInterface) {
				ProcessorHelper.mergeResults(((MMInterface) dc).terminate(flags, timestamp), all);
				save(dc);
			}
		}
		for (DriverControl dc : driversOf(fcRelationshipSeq)) {
			if (dc instanceof ESSFCDriver) {
				ProcessorHelper.mergeResults(((ESSFCDriver) dc).terminate(flags, timestamp), all);
				save(dc);
			}
		}
		// The ID is unregistered from the boxes of the current H1 volumes and polling is stopped.
		// essSessionID itself is kept, so a later start reuses it.
		SessionMgr sessionMgr = CSM.getSessionMgr();
		if (essSessionID > 0) {
			for (String box : getGMSourceBoxes().keySet())
				sessionMgr.unregisterGMSessionID(getSessionName(), box, essSessionID);
			if (sessionMgr.getPollingManager() != null)
				sessionMgr.getPollingManager().stopAsyncDevicePolling(getSessionName(), getSequenceName(), essSessionID);
		}
		// The pairs go back to Defined, and any joined poller is stopped.
		setPairs("Defined", "", false, "IWNR2013I", RMUtil.parseFormattedDate(timestamp));
		StateMgr sm = getStateMgr();
		if (sm != null && sm.getGmJoinedPoller() != null)
			sm.getGmJoinedPoller().stopPolling();
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * The Preparing master pairs whose Global Copy pairs are consistent have joined the Global
	 * Mirror session and become Prepared; when all have, the session hears of it.
	 */
	public void checkForJoined(Collection<PairLocal> preparingPairs, boolean sendEvent) {
		// Only a running master (state 1) promotes pairs.
		if (state != 1)
			return;
		String xd = getXdSequence();
		List<PairExtended> joined = new ArrayList<PairExtended>();
		Date now = new Date();
		for (PairLocal p : preparingPairs) {
			// Each master pair is matched to the Global Copy pair with the same source volume. It
			// has joined when that pair is Prepared, is consistent, or is reported out of join
			// pending. The hardware query runs only when the first two checks fail.
			PairLocal gc = Repository.pair.findPairBySourceAndSequence(p.getSourceID(), getSessionName(), xd);
			if (gc != null && ("Prepared".equals(gc.getState()) || gc.getIsConsistent() || joinedSession(xd, p.getSourceID()))) {
				PairExtended pEx = new PairExtended(p);
				pEx.setNewState("Prepared");
				pEx.setNewPendingState("");
				pEx.setNewIsConsistent(true);
				pEx.setNewMsgID("IWNR2011I", now);
				joined.add(pEx);
			}
		}
		if (joined.isEmpty())
			return;
		// Promoted pairs are written before the event check, so they stay Prepared even when
		// sendEvent is false.
		updatePairsInDB(joined);
		if (!sendEvent)
			return;
		// The pairs are read again, and the event is sent only if every one is Prepared. With
		// three pairs and one still Preparing, nothing is sent.
		for (PairLocal p : getPairs())
			if (!"Prepared".equals(p.getState()))
				return;
		StateMgr sm = getStateMgr();
		if (sm != null)
			sm.stateChangeEvent(getRefToDriverLocal(), new StateChangeEvent("ALL " + getSequenceName() + "Prepared", getSequenceName()));
	}

	/**
	 * Whether the Global Copy leg reports the volume as a member of the session that is no longer
	 * join pending.
	 */
	private boolean joinedSession(String xd, String volumeID) {
		// Only Global Copy drivers that are ESSMMDrivers are queried for the members of the
		// session ID, passed as a decimal string. A member matches on LSS and device number.
		try {
			ESSVolumeIdentification v = new ESSVolumeIdentification(volumeID);
			for (DriverControl dc : driversOf(xd)) {
				QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] members = dc instanceof ESSMMDriver
						? ((ESSMMDriver) dc).hwQueryAsyncSessionsAndDevices(Integer.toString(essSessionID)) : null;
				for (int i = 0; members != null && i < members.length; i++)
					if (members[i].getDeviceNumberLSS() == v.getLss() && members[i].getDeviceNumberDevice() == v.getVolumeID()
							&& !members[i].isVolumeInJoinPendingState())
						return true;
			}
		} catch (VolumeBuildException e) {
			// An unparsable volume ID is logged and counts as not joined.
			Log.exception(this, "joinedSession", e);
		}
		return false;
	}

	// ------------------------------------------------------------------ driver control

	/**
	 * A master pair is no hardware relationship of its own; it joins the session at the next
	 * start.
	 */
	@Override
	public CmdResult[] createPair(PairLocal create, CmdFlags flags, String previousCommand) throws ControlException {
		return new CmdResult[0];
	}

	@Override
	public CmdResult[] deletePair(PairLocal delete, CmdFlags flags, String previousCommand) throws ControlException {
		// Single deletions do nothing here; only deletePairs acts on the master.
		return new CmdResult[0];
	}

	/**
	 * When the last pairs of the session go, the master goes too; otherwise a poller waits for
	 * their volumes to leave the Global Mirror session.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> delete, CmdFlags flags, String previousCommand) throws ControlException {
		// Without a master there is nothing to remove.
		if (state == 0)
			return new CmdResult[0];
		// Deleted pairs are identified by source volume. If any current pair's source is not among
		// them, pairs remain, so a removal poller is created and the master keeps running.
		Set<String> deleted = new HashSet<String>();
		for (PairLocal p : delete)
			deleted.add(p.getSourceID());
		for (PairLocal p : getPairs())
			if (!deleted.contains(p.getSourceID())) {
				StateMgr sm = getStateMgr();
				if (sm != null)
					sm.createGmRemovedPoller(this, essSessionID);
				return new CmdResult[0];
			}
		// When every pair is being deleted, the master is terminated. previousCommand serves as
		// the timestamp, or the current time is formatted when it is null.
		return terminateMaster(previousCommand == null ? RMUtil.getFormattedDate(new Date()) : previousCommand);
	}

	@Override
	public StateChangeEvent changePairState(PairLocal local, Relationship<?, ?> r) {
		// Master pairs have no hardware relationship of their own, so no event is produced.
		return null;
	}

	@Override
	public void changePairStates(Collection<PairEvent> eventList, StateChangeEventListener dispatcher) {
		// the master pairs follow their Global Copy pairs (see checkForJoined)
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent cause) {
		// Any consistency group event triggers a new master query; no event is returned.
		stateCheck();
		return null;
	}

	/**
	 * Brings the Global Mirror state of the driver to the state the master reports.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		// Without a master or a valid ID the check is skipped and the state stays as it is.
		if (masterSelector == null || masterSelector.getMaster() == null || essSessionID <= 0)
			return;
		try {
			QueryAsyncPPRCStatusResult result = queryMasterStatus(new Master(masterSelector, essSessionID));
			QueryAsyncPPRCStatusResult.AsyncMasterInformation info = result.getMasterInformation(essSessionID);
			// A session absent from the answer means state 0. Otherwise the hardware state number
			// becomes the driver state as it is.
			int hwState = info == null ? 0 : info.getAsyncPeerToPeerRemoteCopyState();
			// The driver is saved only when the state changed.
			if (hwState != state) {
				setState(hwState);
				save(this);
			}
		} catch (Exception e) {
			// A query failure is logged and leaves the state unchanged.
			Log.exception(this, METHOD, e);
		}
	}

	@Override
	public CmdResult[] setOptions() throws ControlException {
		// There are no options to apply, so an empty result is returned.
		return new CmdResult[0];
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		// Only the first call queries the master. After that, the last status is reused as it is,
		// and null is returned while no query has succeeded.
		if (lastMasterStatus == null)
			stateCheck();
		return lastMasterStatus == null ? null : new GMESSSequenceSpecifics(lastMasterStatus);
	}

	/**
	 * The user defined name of the master's role pair is its Global Mirror session ID (hex); it
	 * is taken at the next start.
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		// The change is refused while the state is anything other than 0.
		if (state != 0)
			throw new ControlException("IWNR2759E", new String[] { getSessionName(), String.valueOf(cgName) });
		// Clearing the ID makes the next start select one again. cgName itself is not stored by
		// this method.
		essSessionID = 0;
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		results.add(new RMCmdResult("IWNR1049I", new String[] { String.valueOf(cgName), getSequenceName(), getSessionName() }));
		return results;
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		// Any non-zero state counts as started, including the paused states.
		return state != 0;
	}
}
