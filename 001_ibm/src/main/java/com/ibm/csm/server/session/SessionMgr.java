package com.ibm.csm.server.session;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.DatabaseBackupPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CheckBinarySessionOptionAction;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.IOperation;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationAction;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.OperationBreakOnSuccessAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.StepBreakOnErrorAction;
import com.ibm.csm.common.policy.StepBreakOnSuccessAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.status.ClearStatusMessageAction;
import com.ibm.csm.common.policy.status.SetStatusMessageAction;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.checkcmd.SnapshotCmdChecker;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.CSMUserDBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.diagnostics.DiagnosticsPackager;
import com.ibm.csm.server.diagnostics.DiagnosticsRunner;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.AbstractReportingDB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.log.db.ReportingResultSetProcessor;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.license.FullLicenseKey;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.license.LicenseKey;
import com.ibm.csm.server.license.lafiles.LAFilePrinter;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.ConsistencyGroupChangeListener;
import com.ibm.csm.server.session.events.DeviceChangeEventListener;
import com.ibm.csm.server.session.events.ElementChangeEventListener;
import com.ibm.csm.server.session.events.EventLostListener;
import com.ibm.csm.server.session.events.GMProgressChangeListener;
import com.ibm.csm.server.session.events.PairStateChangeListener;
import com.ibm.csm.server.session.events.SiteLocationEventListener;
import com.ibm.csm.server.session.events.VolumeRepositoryEventListener;
import com.ibm.csm.server.session.policy.CopyRulesHelper;
import com.ibm.csm.server.session.policy.actions.PollingAction;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.polling.PollingManager;
import com.ibm.csm.server.session.polling.XIVGMRPOMonitor;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.Volume;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session manager: it keeps the state manager of every session, creates and destroys
 * sessions of the types the copy rules define, adds and removes copy sets, runs the commands of
 * the users and the operations of the copy rules on the drivers of the sessions, and answers the
 * queries on sessions, pairs, options and the server's logs and backups.
 */
public class SessionMgr implements SessionMgrInterface
{
	private static final String CLASS = "SessionMgr";

	/** The version of the client API this server serves. */
	public static final int API_VERSION = 1;

	/** The state managers by session name, in the order the sessions were loaded or created. */
	private final Map<String, StateMgr> sessions = Collections.synchronizedMap(new LinkedHashMap<String, StateMgr>());

	/** The polling actions that belong to no session, by action name. */
	private final Map<String, PollingAction> runningActions = new ConcurrentHashMap<String, PollingAction>();

	/** The Global Mirror session IDs in use, by storage system, with the sessions using them. */
	private final Map<String, Map<Integer, Set<String>>> gmSessionIDs = new HashMap<String, Map<Integer, Set<String>>>();

	private volatile boolean running = false;

	/** The pollers of the pair states of the storage systems. */
	private PollingManager pollingManager = null;

	private AutoBackupMonitor autoBackupMonitor = null;

	private XIVGMRPOMonitor xivRPOMonitor = null;

	/** The listeners register themselves with the event service once, when they are made. */
	private boolean listenersRegistered = false;

	private volatile boolean restarting = false;

	public SessionMgr()
	{
	}

	// ------------------------------------------------------------------ start and stop

	/**
	 * Loads every session of the database with its state manager and starts the startup checks
	 * of each. While it runs, isSessionRestarting answers true.
	 */
	public void startup()
	{
		final String METHOD = "startup";
		Log.entry(this, METHOD);
		restarting = true;
		try {
			// A standby's repositories were loaded before its database was synchronized.
			Repository.pair.initialize();
			Repository.driver.initialize();
			sessions.clear();
			List<SessionLocal> stored = SessionDBCmdHandler.findAllSessions();
			for (SessionLocal session : stored) {
				try {
					StateMgr sm = isSnapshotRules(session.getCopyRules()) ? new SnapSessionStateMgr(session) : new StateMgr(session);
					sessions.put(session.getSessionName(), sm);
				} catch (Exception e) {
					Log.exception(this, METHOD + ": cannot load session " + session.getSessionName(), e);
				}
			}
			GroupMgr.getInstance().startup();
			startServices();
			running = true;
			for (StateMgr sm : getSessionStateMgrs())
				sm.startStartupHandler();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		} finally {
			restarting = false;
		}
		Log.exit(this, METHOD, sessions.size() + " sessions");
	}

	/**
	 * Registers the listeners of the hardware events the sessions follow and starts the pollers
	 * and monitors of the sessions.
	 */
	private void startServices()
	{
		final String METHOD = "startServices";
		if (!listenersRegistered) {
			new ConsistencyGroupChangeListener(this);
			new PairStateChangeListener();
			new ElementChangeEventListener();
			new DeviceChangeEventListener();
			new SiteLocationEventListener();
			new VolumeRepositoryEventListener();
			new EventLostListener();
			new GMProgressChangeListener();
			listenersRegistered = true;
		}
		if (pollingManager == null)
			pollingManager = new PollingManager();
		else
			pollingManager.startup();
		try {
			if (autoBackupMonitor == null)
				autoBackupMonitor = new AutoBackupMonitor();
			autoBackupMonitor.schedule();
			if (xivRPOMonitor == null)
				xivRPOMonitor = new XIVGMRPOMonitor();
			xivRPOMonitor.schedule();
		} catch (IllegalStateException e) {
			Log.exception(this, METHOD, e);
		}
	}

	/**
	 * The pollers of the pair states, for the drivers that start and stop polling of their
	 * sessions (the Global Mirror session members).
	 */
	public PollingManager getPollingManager()
	{
		return pollingManager;
	}

	/**
	 * Starts the drivers of every session, as a server that takes over from another does before
	 * it runs commands.
	 */
	public void initializeDrivers()
	{
		final String METHOD = "initializeDrivers";
		Log.entry(this, METHOD);
		for (DriverLocal dl : Repository.driver.findEveryDriverOnServer()) {
			try {
				if (dl.getCgInfo() != null)
					dl.getCgInfo().startup();
			} catch (Exception e) {
				Log.exception(this, METHOD + ": driver " + dl.getDriverName(), e);
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * Stops the state managers and drivers of every session; the pair repository is shut down too
	 * unless the server only hands over to its standby.
	 */
	public void shutdown(boolean shutDownPairRepository)
	{
		final String METHOD = "shutdown";
		Log.entry(this, METHOD, shutDownPairRepository);
		// A session manager that never started (a standby's) has no drivers to shut down.
		boolean started = running;
		running = false;
		for (DriverLocal dl : Repository.driver.findEveryDriverOnServer()) {
			try {
				if (started && dl.getCgInfo() != null)
					dl.getCgInfo().shutdown();
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}
		for (PollingAction action : new ArrayList<PollingAction>(runningActions.values()))
			action.stopPolling();
		if (pollingManager != null)
			pollingManager.shutdown();
		if (autoBackupMonitor != null)
			autoBackupMonitor.cancel();
		if (xivRPOMonitor != null)
			xivRPOMonitor.cancel();
		GroupMgr.getInstance().shutdown();
		sessions.clear();
		if (shutDownPairRepository) {
			Repository.pair.shutdown();
			Repository.driver.shutdown();
		}
		Log.exit(this, METHOD);
	}

	public boolean isSessionMgrRunning()
	{
		return running;
	}

	public boolean isSessionRestarting()
	{
		return restarting;
	}

	// ------------------------------------------------------------------ state managers

	public StateMgr getSessionStateMgr(String sessionName)
	{
		return sessionName == null ? null : sessions.get(sessionName);
	}

	public Collection<StateMgr> getSessionStateMgrs()
	{
		synchronized (sessions) {
			return new ArrayList<StateMgr>(sessions.values());
		}
	}

	/**
	 * The name, copy rules and state of every session.
	 */
	public CurrentSessionInfo[] getBaseInfoForAllSessions()
	{
		Collection<StateMgr> all = getSessionStateMgrs();
		CurrentSessionInfo[] infos = new CurrentSessionInfo[all.size()];
		int i = 0;
		for (StateMgr sm : all)
			infos[i++] = new CurrentSessionInfo(sm.getSessionName(), sm.getCopyRules(), sm.getState());
		return infos;
	}

	/**
	 * The sequence of the session that HyperSwap can manage, or null.
	 */
	public static String tryToFindHSSequence(StateMgr sm)
	{
		for (Sequence seq : sm.getCopyRules().getSequences().values())
			if (seq.isHyperswapable())
				return seq.getName();
		return null;
	}

	/**
	 * The sequences of other sessions that use the same user defined consistency group name as
	 * the given sequence (and the given sequence itself when includeSelf is set).
	 */
	public ArrayList<SequenceInfo> findAllSequenceWithSameUserDefinedCGName(String sessionName, String sequenceName, boolean includeSelf)
	{
		ArrayList<SequenceInfo> found = new ArrayList<SequenceInfo>();
		StateMgr own = getSessionStateMgr(sessionName);
		SequenceInfo ownSeq = (own == null ? null : own.getSequenceInfo(sequenceName));
		String cgName = (ownSeq == null ? null : ownSeq.getUserDefinedCGName());
		if (cgName == null || cgName.length() == 0)
			return found;
		for (StateMgr sm : getSessionStateMgrs()) {
			for (SequenceInfo si : sm.getSequences()) {
				boolean self = sm.getSessionName().equals(sessionName) && si.getSequenceName().equals(sequenceName);
				if ((includeSelf || !self) && cgName.equals(si.getUserDefinedCGName()))
					found.add(si);
			}
		}
		return found;
	}

	// ------------------------------------------------------------------ permissions and helpers

	protected void checkPermission(RMPermission permissionType) throws CSMSecurityException
	{
		CSMAccessController.checkPermission(permissionType);
	}

	/**
	 * Gives the user who created a session every action on it.
	 */
	protected void addPermission(String sessionName)
	{
		try {
			CSMAccessController.grantPermission(CSMAccessController.getCurrentUser(), new SessionPermission(sessionName, RMPermission.ALL));
		} catch (Exception e) {
			Log.exception(this, "addPermission", e);
		}
	}

	/**
	 * Takes the permissions on a removed session from every user.
	 */
	protected void revokePermissions(String sessionName)
	{
		CSMUserDBCmdHandler db = null;
		try {
			db = new CSMUserDBCmdHandler();
			db.revokeFromAll(new SessionPermission(sessionName, RMPermission.ALL));
		} catch (Exception e) {
			Log.exception(this, "revokePermissions", e);
		} finally {
			try {
				if (db != null)
					db.close();
			} catch (Exception e) {
				Log.exception(this, "revokePermissions", e);
			}
		}
	}

	protected ECMgrInterface getElementCatalog()
	{
		return CSM.getECMgr();
	}

	protected SessionDBCmdHandler getSessionDBCmdHandler()
	{
		return new SessionDBCmdHandler();
	}

	protected void logMessage(Object type, String method, CmdResult result)
	{
		Log.message(type, method, result);
	}

	private static boolean isSnapshotRules(CopyRules rules)
	{
		return rules != null && "Snap".equals(rules.getType());
	}

	private RMCmdResult noSuchSession(String sessionName)
	{
		RMCmdResult r = new RMCmdResult("IWNR1010E", new String[] { sessionName });
		r.setSession(sessionName);
		return r;
	}

	private static void closeQuietly(SessionDBCmdHandler db)
	{
		try {
			if (db != null)
				db.close();
		} catch (Exception e) {
			RMLog.log.exception(CLASS, "close", e);
		}
	}

	// ------------------------------------------------------------------ copy rules

	/**
	 * The session types this server is licensed for; an unlicensed type is left out (the licence
	 * check is in CopyRulesHelper).
	 */
	public CopyRulesResult getAvailableCopyRules()
	{
		ArrayList<CopyRules> available = new ArrayList<CopyRules>();
		for (CopyRules known : CopyRulesManager.getAvailableCopyRules()) {
			CopyRules licensed = CopyRulesHelper.getCopyRules(known.getShortName());
			if (licensed != null)
				available.add(licensed);
		}
		return new CopyRulesResult("IWNR1500I", new String[] { Integer.toString(available.size()) },
				available.toArray(new CopyRules[available.size()]));
	}

	public CheckCompatibilityResult checkCompatibility(int clientApiVersion)
	{
		if (clientApiVersion == API_VERSION)
			return new CheckCompatibilityResult("IWNR1501I", new String[] { Integer.toString(clientApiVersion) });
		return new CheckCompatibilityResult("IWNR1502E", new String[] { Integer.toString(clientApiVersion), Integer.toString(API_VERSION) });
	}

	// ------------------------------------------------------------------ sessions

	/**
	 * Creates a session of the given type (the short name of its copy rules). The type must be
	 * licensed: CopyRulesHelper answers null for an unknown or unlicensed type.
	 */
	public RMCmdResult createSession(String sessionName, String copyType, String description)
	{
		final String METHOD = "createSession";
		Log.entry(this, METHOD, sessionName, copyType);
		checkPermission(new SessionPermission(sessionName, "createSession"));
		RMCmdResult result;
		if (sessionName == null || sessionName.trim().length() == 0) {
			result = new RMCmdResult("IWNR1000E", new String[] { String.valueOf(sessionName) });
		} else if (sessions.containsKey(sessionName)) {
			result = new RMCmdResult("IWNR1001E", new String[] { sessionName });
		} else {
			CopyRules rules = CopyRulesHelper.getCopyRules(copyType);
			if (rules == null) {
				result = new RMCmdResult("IWNR1002E", new String[] { sessionName, String.valueOf(copyType) });
			} else {
				result = createSession(sessionName, rules, description == null ? "" : description);
			}
		}
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		Log.exit(this, METHOD, result);
		return result;
	}

	RMCmdResult createSession(String sessionName, CopyRules rules, String description)
	{
		final String METHOD = "createSession";
		String role = rules.getStartingProductionRole();
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			db.setAutoCommit(false);
			db.insertSession(new SessionLocal(sessionName, description, rules, "Defined", 0, false, false, null, role, null));
			for (Sequence seq : rules.getSequences().values()) {
				Boolean dir = rules.defaultSequenceDirection(seq.getName(), role);
				db.insertSequence(sessionName, seq.getName(), seq.getInternalSeqType(), dir == null ? true : dir.booleanValue());
			}
			db.commit();
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			try {
				db.rollback();
			} catch (CSMDBException e2) {
				Log.exception(this, METHOD, e2);
			}
			return new RMCmdResult("IWNR1003E", new String[] { sessionName });
		} finally {
			closeQuietly(db);
		}
		StateMgr sm = isSnapshotRules(rules) ? new SnapSessionStateMgr(sessionName, rules, description, role)
				: new StateMgr(sessionName, rules, description, role);
		sessions.put(sessionName, sm);
		addPermission(sessionName);
		sm.throwSessionInfoEvent(true);
		return new RMCmdResult("IWNR1004I", new String[] { sessionName, rules.getName() });
	}

	/**
	 * Removes a session that holds no copy sets, with its drivers and sequences.
	 */
	public RMCmdResult destroySession(String sessionName)
	{
		final String METHOD = "destroySession";
		Log.entry(this, METHOD, sessionName);
		checkPermission(new SessionPermission(sessionName, "destroySession"));
		StateMgr sm = getSessionStateMgr(sessionName);
		RMCmdResult result;
		if (sm == null) {
			result = noSuchSession(sessionName);
		} else if (!"Defined".equals(sm.getState())) {
			result = new RMCmdResult("IWNR1005E", new String[] { sessionName, sm.getState() });
		} else {
			sm.getSessionLock().lockSession();
			try {
				GroupMgr.getInstance().updateSessionGroup(sm, null);
			} catch (CSMDBException e) {
				Log.exception(this, METHOD, e);
			}
			SessionDBCmdHandler db = getSessionDBCmdHandler();
			try {
				db.setAutoCommit(false);
				for (CopysetLocal cs : SessionDBCmdHandler.findCopysetsInSession(sessionName))
					db.deleteCopyset(cs.getCopysetID(), sessionName);
				for (String seq : sm.getCopyRules().getSequences().keySet())
					for (PairLocal p : new ArrayList<PairLocal>(Repository.pair.findPairsBySequence(seq, sessionName)))
						Repository.pair.removePair(p, db);
				for (DriverLocal dl : new ArrayList<DriverLocal>(Repository.driver.findDriverLocalsBySession(sessionName)))
					Repository.driver.deleteDriver(dl, db);
				db.deleteSession(sessionName);
				db.commit();
				sessions.remove(sessionName);
				revokePermissions(sessionName);
				sm.destroySession();
				result = new RMCmdResult("IWNR1006I", new String[] { sessionName });
			} catch (CSMDBException e) {
				Log.exception(this, METHOD, e);
				try {
					db.rollback();
				} catch (CSMDBException e2) {
					Log.exception(this, METHOD, e2);
				}
				result = new RMCmdResult("IWNR1007E", new String[] { sessionName });
			} finally {
				closeQuietly(db);
				sm.getSessionLock().unlockSession();
			}
		}
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		Log.exit(this, METHOD, result);
		return result;
	}

	public RMCmdResult modifyDescription(String sessionName, String newDescription)
	{
		checkPermission(new SessionPermission(sessionName, "modifySession"));
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			db.updateSessionDescription(sessionName, newDescription);
		} catch (CSMDBException e) {
			Log.exception(this, "modifyDescription", e);
		} finally {
			closeQuietly(db);
		}
		sm.setDescription(newDescription);
		return new RMCmdResult("IWNR1008I", new String[] { sessionName });
	}

	/**
	 * Puts each of the sessions in the group (null or empty: in no group).
	 */
	public RMCmdResult setSessionGroup(List<String> sessionNames, String group)
	{
		final String METHOD = "setSessionGroup";
		RMCmdResult result = new RMCmdResult("IWNR1009I", new String[] { String.valueOf(group) });
		ArrayList<CmdResult> sub = new ArrayList<CmdResult>();
		for (String sessionName : sessionNames) {
			checkPermission(new SessionPermission(sessionName, "modifySession"));
			StateMgr sm = getSessionStateMgr(sessionName);
			if (sm == null) {
				sub.add(noSuchSession(sessionName));
				result.setMsgKey("IWNR1011E");
				continue;
			}
			try {
				GroupMgr.getInstance().updateSessionGroup(sm, group);
			} catch (CSMDBException e) {
				Log.exception(this, METHOD, e);
				sub.add(new RMCmdResult("IWNR1012E", new String[] { sessionName, String.valueOf(group) }));
				result.setMsgKey("IWNR1011E");
			}
		}
		result.setResults(sub.toArray(new CmdResult[sub.size()]));
		return result;
	}

	public SessionList getSessionOverviews()
	{
		Collection<StateMgr> all = getSessionStateMgrs();
		SessionOverview[] overviews = new SessionOverview[all.size()];
		int i = 0;
		for (StateMgr sm : all)
			overviews[i++] = sm.getSessionOverview();
		return new SessionList("IWNR1013I", new String[] { Integer.toString(overviews.length) }, overviews);
	}

	public SessionInfo getSessionInfo(String sessionName)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return new SessionInfo("IWNR1010E", new String[] { sessionName });
		return sm.getSessionInfo();
	}

	/**
	 * Asks the drivers of the session to query the hardware for the state of their pairs.
	 */
	public RMCmdResult requeryStates(String sessionName)
	{
		final String METHOD = "requeryStates";
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		for (DriverLocal dl : Repository.driver.findDriverLocalsBySession(sessionName)) {
			try {
				if (dl.getCgInfo() != null)
					dl.getCgInfo().stateCheck();
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}
		sm.updateStateMgrInformation(false, true);
		return new RMCmdResult("IWNR1014I", new String[] { sessionName });
	}

	// ------------------------------------------------------------------ commands

	public AvailableCmds getAvailableCommands(String sessionName)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return new AvailableCmds("IWNR1010E", new String[] { sessionName }, new Date());
		return sm.getAvailableCommands();
	}

	/**
	 * What the command would do to the session, with the questions the user must answer first.
	 */
	public CheckCmdResult checkCommand(String sessionName, String cmd)
	{
		CheckCmdResult result = new CheckCmdResult("IWNR1015I", new String[] { cmd, sessionName });
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null) {
			result.setMsgKey("IWNR1010E");
			result.setInserts(new String[] { sessionName });
			return result;
		}
		CmdChecker checker = CmdChecker.retrieveCmdChecker(sessionName);
		if (checker != null)
			checker.checkCmd(sessionName, cmd, result);
		return result;
	}

	public CheckCmdResult checkSnapGroupCommand(SnapGroupCommandContext context)
	{
		String sessionName = context.getSessionName();
		CheckCmdResult result = new CheckCmdResult("IWNR1015I", new String[] { context.getCommand(), sessionName });
		CmdChecker checker = CmdChecker.retrieveCmdChecker(sessionName);
		if (checker instanceof SnapshotCmdChecker)
			((SnapshotCmdChecker) checker).checkSnapGroupCmd(context, result);
		return result;
	}

	public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context)
	{
		String sessionName = context.getSessionName();
		checkPermission(new SessionPermission(sessionName, "runCommand"));
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		RMCmdResult result = sm.runSnapGroupCommand(context);
		logMessage(this, "runSnapGroupCommand", result);
		return result;
	}

	/**
	 * Runs a command of the user on the session: the command must be one of the session's
	 * available commands; its operation is run while the session is locked.
	 */
	public RMCmdResult runCommand(String sessionName, String cmdName, Options options)
	{
		final String METHOD = "runCommand";
		Log.entry(this, METHOD, sessionName, cmdName);
		checkPermission(new SessionPermission(sessionName, "runCommand"));
		StateMgr sm = getSessionStateMgr(sessionName);
		RMCmdResult result;
		if (sm == null) {
			result = noSuchSession(sessionName);
		} else {
			if (options != null) {
				RMCmdResult optResult = setOptions(sessionName, new Options[] { options }, false);
				if (optResult.isError()) {
					logMessage(this, METHOD, optResult);
					return optResult;
				}
			}
			sm.getSessionLock().lockSession();
			try {
				UserCommand command = findAvailableCommand(sm, cmdName);
				if (command == null) {
					result = new RMCmdResult("IWNR1016E", new String[] { cmdName, sessionName, sm.getState() });
				} else {
					Date cmdDate = new Date();
					Operation op = sm.getCopyRules().getOperation(command.getOperationName());
					result = new RMCmdResult("IWNR1026I", new String[] { cmdName, sessionName }, cmdDate);
					try {
						OperationResult opResult = runOperation(sm, op, 0, cmdDate);
						result.setResults(opResult.getResultsAsArray());
						if (opResult.isError())
							result.setMsgKey("IWNR1027E");
						else if (opResult.isWarning())
							result.setMsgKey("IWNR1028W");
					} catch (RMOperationFatalException e) {
						Log.exception(this, METHOD, e);
						ArrayList<CmdResult> all = new ArrayList<CmdResult>(e.getCmdResults());
						all.add(new CmdResult(e.getMessageID(), e.getInserts(), cmdDate));
						result.setResults(all.toArray(new CmdResult[all.size()]));
						result.setMsgKey("IWNR1027E");
					}
				}
			} finally {
				sm.getSessionLock().unlockSession();
			}
			sm.updateStateMgrInformation(false, true);
		}
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		Log.exit(this, METHOD, result);
		return result;
	}

	public RMCmdResult runCommand(String sessionName, String cmdName)
	{
		return runCommand(sessionName, cmdName, null);
	}

	/**
	 * The available command of the session with the given name, resolved through its conditions.
	 */
	private UserCommand findAvailableCommand(StateMgr sm, String cmdName)
	{
		State state = sm.getCopyRules().getState(sm.getState(), sm.getProductionRole());
		if (state == null)
			return null;
		String[] available = sm.getAvailableCommands().getAvailCmds();
		if (available == null || !Arrays.asList(available).contains(cmdName))
			return null;
		return sm.determineUserCommand(state.getUserCommands().get(cmdName));
	}

	/**
	 * Runs the operation a copy rules event names (an unexpected suspend, all pairs prepared ...).
	 */
	public OperationResult runOperation(StateMgr sm, Event event, Date cmdDate) throws RMOperationFatalException
	{
		Operation op = (event.getOperationName() == null ? null : sm.getCopyRules().getOperation(event.getOperationName()));
		if (op == null)
			return new OperationResult(sm.getSessionName());
		return runOperation(sm, op, 0, cmdDate);
	}

	/**
	 * Runs an operation of the copy rules from the step the operation names (a swap's recover).
	 */
	public OperationResult runOperation(StateMgr sm, IOperation operation, Date cmdDate) throws RMOperationFatalException
	{
		Operation op = sm.getCopyRules().getOperation(operation.getOperationName());
		if (op == null)
			throw new RMOperationFatalException("IWNR1017E", new String[] { operation.getOperationName(), sm.getSessionName() });
		int first = 0;
		Collection<Step> steps = op.getSteps();
		int i = 0;
		for (Step step : steps) {
			if (step.getName().equals(operation.getStep())) {
				first = i;
				break;
			}
			i++;
		}
		return runOperation(sm, op, first, cmdDate);
	}

	/**
	 * Moves the session to the state the operation leads to (its pairs are weighed when the state
	 * manager is updated after the command) and runs the actions of its steps,
	 * from the given step on. A break action ends the step or the whole operation after an error
	 * (or a success) of the steps run so far.
	 */
	protected OperationResult runOperation(StateMgr sm, Operation op, int firstStep, Date cmdDate) throws RMOperationFatalException
	{
		final String METHOD = "runOperation";
		String sessionName = sm.getSessionName();
		if (op == null)
			throw new RMOperationFatalException("IWNR1017E", new String[] { "null", sessionName });
		Log.entry(this, METHOD, sessionName, op.getName());
		OperationResult result = new OperationResult(sessionName);
		String newState = op.getNewState(sm.getState());
		if (newState != null && !newState.equals(sm.getState()))
			sm.changeSessionStateAndProductionRole(newState, sm.getProductionRole(), op.getName());

		List<Step> steps = new ArrayList<Step>(op.getSteps());
		boolean skipNext = false;
		for (int s = firstStep; s < steps.size(); s++) {
			Step step = steps.get(s);
			boolean stepError = false;
			boolean breakOperation = false;
			for (Action action : step.getActions()) {
				if (skipNext) {
					skipNext = false;
					continue;
				}
				if (action instanceof OperationBreakOnErrorAction) {
					if (stepError || result.isError()) {
						breakOperation = true;
						break;
					}
				} else if (action instanceof OperationBreakOnSuccessAction) {
					if (!stepError && !result.isError()) {
						breakOperation = true;
						break;
					}
				} else if (action instanceof StepBreakOnErrorAction) {
					if (stepError)
						break;
				} else if (action instanceof StepBreakOnSuccessAction) {
					if (!stepError)
						break;
				} else if (action instanceof CheckBinarySessionOptionAction) {
					CheckBinarySessionOptionAction check = (CheckBinarySessionOptionAction) action;
					skipNext = isOptionSet(sm, check.getOptionName()) != check.isRunIfSet();
				} else {
					CmdResult[] results = runAction(sm, action, cmdDate);
					if (results != null) {
						for (CmdResult r : results)
							if (r != null) {
								result.addResult(r);
								if (r.isError())
									stepError = true;
							}
					}
				}
			}
			if (breakOperation)
				break;
		}
		Log.exit(this, METHOD, result.getOverallResultTypeAsString());
		return result;
	}

	/**
	 * Runs one action of a step and answers its results.
	 */
	private CmdResult[] runAction(StateMgr sm, Action action, Date cmdDate) throws RMOperationFatalException
	{
		final String METHOD = "runAction";
		String sessionName = sm.getSessionName();
		if (action instanceof CommandAction)
			return runCommandAction(sm, (CommandAction) action, cmdDate);
		if (action instanceof OperationAction) {
			OperationAction oa = (OperationAction) action;
			return runOperation(sm, sm.getCopyRules().getOperation(oa.getOperationName()), oa.getStep(), cmdDate).getResultsAsArray();
		}
		if (action instanceof SequenceAction) {
			SequenceAction sa = (SequenceAction) action;
			sm.runSequenceAction(sa.getSequenceName(), sa);
			return null;
		}
		if (action instanceof HyperswapAction)
			return new CmdResult[] { sm.runHyperswapAction((HyperswapAction) action, cmdDate) };
		if (action instanceof QueryAction) {
			sm.queryAction((QueryAction) action);
			return null;
		}
		if (action instanceof ThreadAction) {
			ProcessorHelper.runThreadAction(sessionName, (ThreadAction) action);
			return null;
		}
		if (action instanceof SessionProdRoleChangeAction) {
			sm.changeProductionRole(((SessionProdRoleChangeAction) action).getNewRole(), "operation");
			return null;
		}
		if (action instanceof SessionStartRoleChangeAction) {
			sm.changeSessionStartRole(((SessionStartRoleChangeAction) action).getNewStartRole());
			return null;
		}
		if (action instanceof SetStatusMessageAction) {
			sm.addStatusMessage(((SetStatusMessageAction) action).getStatusMessage());
			return null;
		}
		if (action instanceof ClearStatusMessageAction) {
			StatusMessage msg = sm.getStatusMessage(((ClearStatusMessageAction) action).getRolePairName());
			if (msg != null)
				sm.removeStatusMessage(msg);
			return null;
		}
		Log.error(this, METHOD, "unknown action " + action.getClass().getName());
		return null;
	}

	/**
	 * Runs the hardware command of the action on every driver of its sequence; each driver is
	 * saved after the command.
	 */
	private CmdResult[] runCommandAction(StateMgr sm, CommandAction ca, Date cmdDate) throws RMOperationFatalException
	{
		final String METHOD = "runCommandAction";
		String sessionName = sm.getSessionName();
		String timestamp = com.ibm.csm.common.RMUtil.getFormattedDate(cmdDate);
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		for (DriverLocal dl : Repository.driver.findDriversBySequence(ca.getSequenceName(), sessionName)) {
			DriverControl dc = dl.getCgInfo();
			if (dc == null)
				continue;
			Method m = findDriverCommand(dc, ca.getCmdName());
			if (m == null) {
				all.add(new CmdResult("IWNR1018E", new String[] { ca.getCmdName(), dl.getDriverName(), sessionName }, cmdDate));
				continue;
			}
			try {
				CmdResult[] results = (CmdResult[]) m.invoke(dc, ca.getCmdFlags(), timestamp);
				ProcessorHelper.mergeResults(results, all);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				Log.exception(this, METHOD, cause);
				if (cause instanceof ControlException) {
					ControlException ce = (ControlException) cause;
					ProcessorHelper.mergeResults(ce.getCmdResults(), all);
					all.add(new CmdResult(ce.getMessageID(), ce.getInserts(), cmdDate));
				} else {
					throw new RMOperationFatalException("IWNR1019E", new String[] { ca.getCmdName(), sessionName, String.valueOf(cause) });
				}
			} catch (IllegalAccessException e) {
				throw new RMOperationFatalException("IWNR1019E", new String[] { ca.getCmdName(), sessionName, e.toString() });
			}
			saveDriver(dl, dc);
		}
		return all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * The public method of the driver that runs the named command with flags and a timestamp; a
	 * suspend runs the driver's stop.
	 */
	private static Method findDriverCommand(DriverControl dc, String cmdName)
	{
		String name = "suspend".equals(cmdName) ? "stop" : cmdName;
		try {
			return dc.getClass().getMethod(name, CmdFlags.class, String.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Writes the driver control of the driver back to the repository and the database.
	 */
	public static void saveDriver(DriverLocal driver, DriverControl dc)
	{
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			Repository.driver.updateDriverControl(dc, db);
		} catch (CSMDBException e) {
			RMLog.log.exception(CLASS, "saveDriver " + driver.getDriverName(), e);
		} finally {
			closeQuietly(db);
		}
	}

	private static boolean isOptionSet(StateMgr sm, String optionName)
	{
		Options option = sm.getCopyRules().getOptions().get(optionName);
		if (option == null)
			return false;
		try {
			Method isSet = option.getClass().getMethod("isSet");
			return Boolean.TRUE.equals(isSet.invoke(option));
		} catch (Exception e) {
			return false;
		}
	}

	public RMCmdResult getLastCommandResults(String sessionName, int[] types)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		ArrayList<CmdResult> last = new ArrayList<CmdResult>();
		for (String seq : sm.getCopyRules().getSequences().keySet()) {
			for (PairLocal p : Repository.pair.findPairsBySequence(seq, sessionName)) {
				CmdResult r = p.getLastResult();
				if (r != null && (types == null || types.length == 0 || contains(types, r.getResultType())))
					last.add(r);
			}
		}
		RMCmdResult result = new RMCmdResult("IWNR1020I", new String[] { sessionName, Integer.toString(last.size()) });
		result.setResults(last.toArray(new CmdResult[last.size()]));
		result.setSession(sessionName);
		return result;
	}

	private static boolean contains(int[] values, int value)
	{
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	// ------------------------------------------------------------------ running actions

	public boolean addRunningAction(PollingAction action)
	{
		if (action.getActionName() == null)
			return false;
		return runningActions.putIfAbsent(action.getActionName(), action) == null;
	}

	public PollingAction getRunningAction(String actionName)
	{
		return actionName == null ? null : runningActions.get(actionName);
	}

	public void removeRunningAction(String actionName)
	{
		if (actionName != null)
			runningActions.remove(actionName);
	}

	// ------------------------------------------------------------------ Global Mirror session IDs

	public synchronized void registerGMSessionIDInUse(String sessionName, String boxName, Integer sessionID)
	{
		Map<Integer, Set<String>> ids = gmSessionIDs.get(boxName);
		if (ids == null) {
			ids = new HashMap<Integer, Set<String>>();
			gmSessionIDs.put(boxName, ids);
		}
		Set<String> users = ids.get(sessionID);
		if (users == null) {
			users = new HashSet<String>();
			ids.put(sessionID, users);
		}
		users.add(sessionName);
	}

	public synchronized void unregisterGMSessionID(String sessionName, String boxName, Integer sessionID)
	{
		Map<Integer, Set<String>> ids = gmSessionIDs.get(boxName);
		if (ids == null)
			return;
		Set<String> users = ids.get(sessionID);
		if (users != null) {
			users.remove(sessionName);
			if (users.isEmpty())
				ids.remove(sessionID);
		}
		if (ids.isEmpty())
			gmSessionIDs.remove(boxName);
	}

	/**
	 * The Global Mirror session IDs in use on the given storage systems.
	 */
	public synchronized TreeSet<Integer> getGMSessionIDsInUse(Collection<String> boxNames)
	{
		TreeSet<Integer> inUse = new TreeSet<Integer>();
		for (String box : boxNames) {
			Map<Integer, Set<String>> ids = gmSessionIDs.get(box);
			if (ids != null)
				inUse.addAll(ids.keySet());
		}
		return inUse;
	}

	// ------------------------------------------------------------------ copy sets

	/**
	 * Adds copy sets to the session (see CopysetCreation).
	 */
	public RMCmdResult createCopyset(String sessionName, CopySet[] copysets, CommandStatusListener listener)
	{
		final String METHOD = "createCopyset";
		Log.entry(this, METHOD, sessionName);
		checkPermission(new SessionPermission(sessionName, "modifyCopySet"));
		StateMgr sm = getSessionStateMgr(sessionName);
		RMCmdResult result;
		if (sm == null) {
			result = noSuchSession(sessionName);
		} else {
			sm.getSessionLock().lockSession();
			try {
				SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
				if (session == null) {
					result = new RMCmdResult("IWNR1021E", new String[] { sessionName });
				} else {
					CopysetCreation creation = new CopysetCreation(session, new Date());
					result = creation.createCopysets(copysets, getSessionDBCmdHandler(), sm, listener);
				}
			} finally {
				sm.getSessionLock().unlockSession();
			}
			sm.numCopysetsUpdated();
			sm.updateStateMgrInformation(true, true);
		}
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		Log.exit(this, METHOD, result);
		return result;
	}

	public RMCmdResult destroyCopyset(String sessionName, String[] copysetIDs, boolean force)
	{
		return destroyCopyset(sessionName, copysetIDs, force, false, null);
	}

	/**
	 * Removes copy sets from the session. The pairs of each copy set are removed from the
	 * hardware by their drivers first, unless softDelete keeps the hardware relationships; with
	 * force a failing hardware removal does not keep a copy set in the session.
	 */
	public RMCmdResult destroyCopyset(String sessionName, String[] copysetIDs, boolean force, boolean softDelete,
			CommandStatusListener listener)
	{
		final String METHOD = "destroyCopyset";
		Log.entry(this, METHOD, sessionName, copysetIDs == null ? 0 : copysetIDs.length);
		try {
			checkPermission(new SessionPermission(sessionName, "modifyCopySet"));
		} catch (CSMSecurityException e) {
			Log.exception(this, METHOD, e);
			RMCmdResult denied = new RMCmdResult("IWNR1069E", new String[] { sessionName });
			denied.setSession(sessionName);
			return denied;
		}
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		Date cmdDate = new Date();
		String timestamp = com.ibm.csm.common.RMUtil.getFormattedDate(cmdDate);
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		int removed = 0;
		sm.getSessionLock().lockSession();
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			for (SwapEngine engine : sm.getAllSwapEngines())
				for (HyperswapAction ha : engine.getRemoveCopySetActions().getPreHardwareRemovalActions())
					all.add(sm.runHyperswapAction(ha, cmdDate));
			for (String copysetID : copysetIDs) {
				Collection<PairLocal> pairs = new ArrayList<PairLocal>(Repository.pair.findPairsByCopyset(copysetID, sessionName));
				if (pairs.isEmpty() && SessionDBCmdHandler.findPointsByCopyset(copysetID, sessionName).isEmpty()) {
					all.add(new CmdResult("IWNR1022E", new String[] { copysetID, sessionName }, cmdDate));
					continue;
				}
				boolean hwOK = true;
				if (!softDelete && !"Defined".equals(sm.getState())) {
					Map<String, ArrayList<PairLocal>> byDriver = new LinkedHashMap<String, ArrayList<PairLocal>>();
					for (PairLocal p : pairs) {
						String key = p.getSequenceName() + "\u0000" + p.getDriverID();
						ArrayList<PairLocal> list = byDriver.get(key);
						if (list == null) {
							list = new ArrayList<PairLocal>();
							byDriver.put(key, list);
						}
						list.add(p);
					}
					for (ArrayList<PairLocal> list : byDriver.values()) {
						PairLocal first = list.get(0);
						DriverControl dc = findDriverControl(sessionName, first.getSequenceName(), first.getDriverID());
						if (dc == null)
							continue;
						try {
							CmdResult[] results = dc.deletePairs(list, new CmdFlags(), timestamp);
							if (results != null)
								for (CmdResult r : results)
									if (r != null) {
										all.add(r);
										hwOK &= !r.isError();
									}
						} catch (ControlException ce) {
							Log.exception(this, METHOD, ce);
							all.add(new CmdResult(ce.getMessageID(), ce.getInserts(), cmdDate));
							hwOK = false;
						}
					}
				}
				if (!hwOK && !force) {
					all.add(new CmdResult("IWNR1022E", new String[] { copysetID, sessionName }, cmdDate));
					continue;
				}
				try {
					db.setAutoCommit(false);
					for (PairLocal p : pairs)
						Repository.pair.removePair(p, db);
					db.deleteCopyset(copysetID, sessionName);
					db.commit();
					removed++;
					all.add(new CmdResult("IWNR1023I", new String[] { copysetID, sessionName }, cmdDate));
				} catch (CSMDBException e) {
					Log.exception(this, METHOD, e);
					try {
						db.rollback();
					} catch (CSMDBException e2) {
						Log.exception(this, METHOD, e2);
					}
					all.add(new CmdResult("IWNR1022E", new String[] { copysetID, sessionName }, cmdDate));
				}
			}
			for (SwapEngine engine : sm.getAllSwapEngines())
				for (HyperswapAction ha : engine.getRemoveCopySetActions().getPostHardwareRemovalActions())
					all.add(sm.runHyperswapAction(ha, cmdDate));
		} finally {
			closeQuietly(db);
			sm.getSessionLock().unlockSession();
		}
		sm.numCopysetsUpdated();
		sm.updateStateMgrInformation(true, true);
		boolean error = removed < copysetIDs.length;
		RMCmdResult result = new RMCmdResult(error ? "IWNR1024E" : "IWNR1025I",
				new String[] { Integer.toString(removed), Integer.toString(copysetIDs.length), sessionName }, cmdDate);
		result.setResults(all.toArray(new CmdResult[all.size()]));
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		Log.exit(this, METHOD, result);
		return result;
	}

	private static DriverControl findDriverControl(String sessionName, String sequenceName, String driverName)
	{
		for (DriverLocal dl : Repository.driver.findDriversBySequence(sequenceName, sessionName))
			if (dl.getDriverName().equals(driverName))
				return dl.getCgInfo();
		return null;
	}

	public CopysetInfo getAllCopysets(String sessionName)
	{
		try {
			List<CopysetLocal> copysets = SessionDBCmdHandler.findCopysetsInSession(sessionName);
			CopySet[] sets = QueryHelper.fillInCopysetInfo(copysets);
			return new CopysetInfo("IWNR1030I", new String[] { sessionName, Integer.toString(sets.length) }, new Date(), sets);
		} catch (CSMDBException e) {
			Log.exception(this, "getAllCopysets", e);
			return new CopysetInfo("IWNR1031E", new String[] { sessionName }, new Date(), new CopySet[0]);
		}
	}

	/**
	 * The copy sets of the session with the volumes the pairs hold (less data than the elements
	 * of the catalog).
	 */
	public CopysetInfo getAllCopysetsMinimal(String sessionName)
	{
		if (getSessionStateMgr(sessionName) == null)
			return getAllCopysets(sessionName);
		try {
			CopySet[] sets = QueryHelper.fillInMinimalCopysetInfo(SessionDBCmdHandler.findCopysetsInSession(sessionName), sessionName);
			return new CopysetInfo("IWNR1030I", new String[] { sessionName, Integer.toString(sets.length) }, new Date(), sets);
		} catch (Exception e) {
			Log.exception(this, "getAllCopysetsMinimal", e);
			return new CopysetInfo("IWNR1031E", new String[] { sessionName }, new Date(), new CopySet[0]);
		}
	}

	public CopysetInfo getCopyset(String sessionName, String copySetID)
	{
		CopysetInfo all = getAllCopysets(sessionName);
		for (CopySet cs : all.getCopysets())
			if (copySetID.equals(cs.getCopySetID()))
				return new CopysetInfo("IWNR1030I", new String[] { sessionName, "1" }, new Date(), new CopySet[] { cs });
		return new CopysetInfo("IWNR1031E", new String[] { copySetID, sessionName }, new Date(), new CopySet[0]);
	}

	/**
	 * The copy sets of the session whose H1 volume is on the given storage system (and logical
	 * subsystem, when one is given).
	 */
	public CopysetInfo getSessionCopysetsByDevice(String sessionName, String deviceName, String subSystemName)
	{
		CopysetInfo all = getAllCopysets(sessionName);
		ArrayList<CopySet> found = new ArrayList<CopySet>();
		for (CopySet cs : all.getCopysets()) {
			String id = cs.getCopySetID();
			if (id != null && deviceName.equals(systemOf(id)) && (subSystemName == null || subSystemName.equals(subSystemOf(id))))
				found.add(cs);
		}
		return new CopysetInfo("IWNR1030I", new String[] { sessionName, Integer.toString(found.size()) }, new Date(),
				found.toArray(new CopySet[found.size()]));
	}

	/**
	 * The storage system of a volume ID as the element catalog has it: the volume's super parent
	 * ("DS8000:2107.FX101:VOL:0000" is on "DS8000:BOX:2107.FX101"); the ID itself when the
	 * catalog does not hold the volume.
	 */
	static String systemOf(String volumeID)
	{
		Element volume = ECDBCmdHandler.findElementByElementID(volumeID);
		return volume == null ? volumeID : volume.getSuperParentID();
	}

	/**
	 * The subsystem of a volume ID (logical subsystem, I/O group, pool): the volume's parent in the
	 * element catalog, or null.
	 */
	static String subSystemOf(String volumeID)
	{
		Element volume = ECDBCmdHandler.findElementByElementID(volumeID);
		return volume == null ? null : volume.getParentID();
	}

	public DeviceInfo getSessionSystems(String sessionName)
	{
		TreeSet<String> systems = new TreeSet<String>();
		for (PairLocal p : pairsOfSession(sessionName)) {
			systems.add(systemOf(p.getSourceID()));
			systems.add(systemOf(p.getTargetID()));
		}
		return new DeviceInfo("IWNR1032I", new String[] { sessionName }, systems.toArray(new String[systems.size()]));
	}

	public DeviceInfo getSessionSubSystems(String sessionName, String deviceName)
	{
		TreeSet<String> subsystems = new TreeSet<String>();
		for (PairLocal p : pairsOfSession(sessionName))
			for (String id : new String[] { p.getSourceID(), p.getTargetID() })
				if (deviceName.equals(systemOf(id)) && subSystemOf(id) != null)
					subsystems.add(subSystemOf(id));
		return new DeviceInfo("IWNR1032I", new String[] { sessionName }, subsystems.toArray(new String[subsystems.size()]));
	}

	/**
	 * The storage systems of the session with the roles they hold.
	 */
	public SystemRoleInfo getSessionSystemsAndRoles(String sessionName)
	{
		List<SystemRole> roles = new ArrayList<SystemRole>();
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm != null) {
			Set<String> seen = new HashSet<String>();
			for (PairLocal p : pairsOfSession(sessionName)) {
				Sequence seq = sm.getCopyRules().getSequence(p.getSequenceName());
				if (seq == null)
					continue;
				addRole(roles, seen, systemOf(p.getSourceID()), seq.getSourceRole(), seq.getSource());
				addRole(roles, seen, systemOf(p.getTargetID()), seq.getTargetRole(), seq.getTarget());
			}
		}
		return new SystemRoleInfo("IWNR1032I", new String[] { sessionName }, roles);
	}

	private static void addRole(List<SystemRole> roles, Set<String> seen, String system, String role, int number)
	{
		if (seen.add(system + "\u0000" + role))
			roles.add(new SystemRole(system, role, number));
	}

	private Collection<PairLocal> pairsOfSession(String sessionName)
	{
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm != null)
			for (String seq : sm.getCopyRules().getSequences().keySet())
				pairs.addAll(Repository.pair.findPairsBySequence(seq, sessionName));
		return pairs;
	}

	// ------------------------------------------------------------------ pairs and sequences

	public PairInfo getPairInfo(String sessionName, String sequenceName)
	{
		PairInfo info = new PairInfo("IWNR1033I", new String[] { sessionName, sequenceName });
		return QueryHelper.fillInPairInfo(Repository.pair.findPairsBySequence(sequenceName, sessionName), info);
	}

	public PairInfo getPairInfoByCopyset(String sessionName, String copysetID)
	{
		PairInfo info = new PairInfo("IWNR1033I", new String[] { sessionName, copysetID });
		return QueryHelper.fillInPairInfo(Repository.pair.findPairsByCopyset(copysetID, sessionName), info);
	}

	public SequenceInfo getSequenceInfo(String sessionName, String sequenceName)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		return sm == null ? null : sm.getSequenceInfo(sequenceName);
	}

	/**
	 * The hardware details of the sequence, one entry per driver.
	 */
	public SequenceSpecificsResult getSequenceSpecifics(String sessionName, String sequenceName)
	{
		final String METHOD = "getSequenceSpecifics";
		ArrayList<SequenceSpecifics> specifics = new ArrayList<SequenceSpecifics>();
		for (DriverLocal dl : Repository.driver.findDriversBySequence(sequenceName, sessionName)) {
			try {
				SequenceSpecifics s = dl.getCgInfo() == null ? null : dl.getCgInfo().getSequenceSpecifics();
				if (s != null)
					specifics.add(s);
			} catch (ControlException e) {
				Log.exception(this, METHOD, e);
				return new SequenceSpecificsResult(e.getMessageID(), e.getInserts());
			}
		}
		if (specifics.isEmpty())
			return new SequenceSpecificsResult("IWNR1035E", new String[] { sessionName, sequenceName });
		return new SequenceSpecificsResult("IWNR1034I", new String[] { sessionName, sequenceName },
				specifics.toArray(new SequenceSpecifics[specifics.size()]));
	}

	public SnapshotInfo getSnapshotInfo(String sessionName, String groupName)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return SnapshotInfo.failure(sessionName).build();
		return sm.getSnapshotInfo(groupName);
	}

	// ------------------------------------------------------------------ options

	public OptionsInfo getOptions(String sessionName)
	{
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return new OptionsInfo("IWNR1010E", new String[] { sessionName }, new Options[0]);
		Collection<Options> options = sm.getCopyRules().getOptions().values();
		return new OptionsInfo("IWNR1035I", new String[] { sessionName }, options.toArray(new Options[options.size()]));
	}

	public RMCmdResult setOptions(String sessionName, Options[] options)
	{
		checkPermission(new SessionPermission(sessionName, "modifySession"));
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		return setOptions(sessionName, options, false);
	}

	/**
	 * Changes options of the session: each option goes through the handler of its kind, and the
	 * accepted ones are saved with the session's copy rules. callerHasLock says whether the caller
	 * already holds the session lock.
	 */
	public RMCmdResult setOptions(String sessionName, Options[] options, boolean callerHasLock)
	{
		final String METHOD = "setOptions";
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		if (!callerHasLock)
			sm.getSessionLock().lockSession();
		RMCmdResult result = new RMCmdResult("IWNR1228I", new String[] { sessionName });
		try {
			CopyRules rules = sm.getCopyRules();
			Map<String, Options> original = new Hashtable<String, Options>(rules.getOptions());
			Hashtable<String, Options> changed = new Hashtable<String, Options>(rules.getOptions());
			ArrayList<OptionsChangedHandler> handlers = new ArrayList<OptionsChangedHandler>();
			ArrayList<CmdResult> sub = new ArrayList<CmdResult>();
			for (Options option : options) {
				OptionsChangedHandler handler = OptionsChangeHandlerFactory.getOptionsChangeHandler(sm, option, original);
				CmdResult r = handler.changeOptions(option);
				if (r != null)
					sub.add(r);
				if (r == null || !r.isError()) {
					changed.put(option.getKey(), option);
					handlers.add(handler);
				} else {
					result.setMsgKey(r.getMsgKey());
					result.setInserts(r.getInserts());
				}
			}
			if (!handlers.isEmpty()) {
				rules.setOptions(changed);
				sm.changeSessionCopyRules(rules);
				for (OptionsChangedHandler handler : handlers) {
					CmdResult r = handler.changesSaved();
					if (r != null)
						sub.add(r);
				}
				// a session past Defined runs with its drivers: they take the changed options at once
				if (!"Defined".equals(sm.getState()))
					for (DriverLocal dl : Repository.driver.findDriverLocalsBySession(sessionName)) {
						CmdResult[] r = dl.getCgInfo() == null ? null : dl.getCgInfo().setOptions();
						if (r != null)
							sub.addAll(Arrays.asList(r));
					}
			}
			result.setResults(sub.toArray(new CmdResult[sub.size()]));
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			result = new RMCmdResult("IWNR1036E", new String[] { sessionName });
		} finally {
			if (!callerHasLock)
				sm.getSessionLock().unlockSession();
		}
		result.setSession(sessionName);
		return result;
	}

	/**
	 * Names the site locations of a site of the session.
	 */
	public RMCmdResult setLocationsForSite(String sessionName, String siteName, String[] locationNames)
	{
		final String METHOD = "setLocationsForSite";
		checkPermission(new SessionPermission(sessionName, "modifySession"));
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			Map<String, Integer> ids = new HashMap<String, Integer>();
			for (com.ibm.csm.common.SiteLocation l : ECDBCmdHandler.findAllSiteLocations())
				ids.put(l.getSiteLocationName(), l.getSiteLocationID());
			Set<Integer> existing = new HashSet<Integer>();
			for (com.ibm.csm.server.db.objects.SiteLocation l : SessionDBCmdHandler.findLocationsForSessionSite(sessionName, siteName))
				existing.add(l.getSitelocationID());
			for (String name : locationNames) {
				Integer id = ids.get(name);
				if (id == null)
					return new RMCmdResult("IWNR1037E", new String[] { name, siteName, sessionName });
				if (existing.add(id))
					db.insertSessionSiteLocation(sessionName, siteName, id);
			}
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			return new RMCmdResult("IWNR1038E", new String[] { siteName, sessionName });
		} finally {
			closeQuietly(db);
		}
		sm.buildSessionSites();
		sm.throwSessionInfoEvent(true);
		RMCmdResult result = new RMCmdResult("IWNR1039I", new String[] { siteName, sessionName });
		result.setSession(sessionName);
		return result;
	}

	/**
	 * Sets the user defined consistency group name of a role pair of the session; the name must
	 * suit the role pair (see StateMgr.getCGNameValidator) and each driver of the role pair takes it.
	 */
	public CmdResult setSessionRolePairCGName(String sessionName, String rolePair, String cgName)
	{
		final String METHOD = "setSessionRolePairCGName";
		checkPermission(new SessionPermission(sessionName, "modifySession"));
		StateMgr sm = getSessionStateMgr(sessionName);
		if (sm == null)
			return noSuchSession(sessionName);
		if (!sm.doesSequenceExist(rolePair))
			return new RMCmdResult("IWNR1047E", new String[] { rolePair, sessionName });
		if (cgName != null && cgName.length() > 0 && !sm.getCGNameValidator(rolePair).validateCGName(cgName))
			return new RMCmdResult("IWNR1048E", new String[] { cgName, rolePair, sessionName });
		RMCmdResult result = new RMCmdResult("IWNR1049I", new String[] { String.valueOf(cgName), rolePair, sessionName });
		ArrayList<CmdResult> sub = new ArrayList<CmdResult>();
		sm.getSessionLock().lockSession();
		try {
			for (DriverLocal dl : Repository.driver.findDriversBySequence(rolePair, sessionName)) {
				if (dl.getCgInfo() == null)
					continue;
				try {
					Collection<CmdResult> r = dl.getCgInfo().setUserDefinedCGName(cgName);
					if (r != null)
						sub.addAll(r);
					saveDriver(dl, dl.getCgInfo());
				} catch (ControlException e) {
					Log.exception(this, METHOD, e);
					sub.add(new CmdResult(e.getMessageID(), e.getInserts()));
					result.setMsgKey("IWNR1050E");
				}
			}
			if (!result.isError())
				sm.changeSequenceCGName(rolePair, cgName);
		} finally {
			sm.getSessionLock().unlockSession();
		}
		result.setResults(sub.toArray(new CmdResult[sub.size()]));
		result.setSession(sessionName);
		logMessage(this, METHOD, result);
		return result;
	}

	// ------------------------------------------------------------------ volumes and systems

	/**
	 * The sessions that hold the volume, with the role it has in each.
	 */
	public SessionVolumeMapResult getSessionInfoByVolume(String volumeID, ArrayList<String> sessionTypes)
	{
		SessionVolumeMapResult result = new SessionVolumeMapResult("IWNR1041I", new String[] { volumeID }, volumeID);
		Map<String, String> roles = new LinkedHashMap<String, String>();
		for (PairLocal p : Repository.pair.findPairsByVolumeId(volumeID)) {
			StateMgr sm = getSessionStateMgr(p.getSessionName());
			if (sm == null || roles.containsKey(p.getSessionName()))
				continue;
			if (sessionTypes != null && !sessionTypes.isEmpty() && !sessionTypes.contains(sm.getCopyRules().getName()))
				continue;
			Sequence seq = sm.getCopyRules().getSequence(p.getSequenceName());
			String role = seq == null ? null : (volumeID.equals(p.getSourceID()) ? seq.getSourceRole() : seq.getTargetRole());
			roles.put(p.getSessionName(), role);
			result.addSession(sm.getSessionOverview(), role);
		}
		return result;
	}

	public VolumeSessionMapping getSessionsByVolume(String[] volumes)
	{
		if (volumes == null)
			return new VolumeSessionMapping("IWNE9419E", new String[0]);
		VolumeSessionMapping mapping = new VolumeSessionMapping("IWNR1041I", new String[] { Integer.toString(volumes.length) });
		for (String volume : volumes) {
			TreeSet<String> names = new TreeSet<String>();
			for (PairLocal p : Repository.pair.findPairsByVolumeId(volume))
				names.add(p.getSessionName());
			mapping.put(volume, names.toArray(new String[names.size()]));
		}
		return mapping;
	}

	/**
	 * True when a session holds the volume.
	 */
	public boolean isVolumeInUse(Volume volume)
	{
		return !Repository.pair.findPairsByVolumeId(volume.getElementID()).isEmpty();
	}

	private List<StateMgr> sessionsOnSystem(String systemName)
	{
		List<StateMgr> found = new ArrayList<StateMgr>();
		for (StateMgr sm : getSessionStateMgrs()) {
			for (PairLocal p : pairsOfSession(sm.getSessionName())) {
				if (systemName.equals(systemOf(p.getSourceID())) || systemName.equals(systemOf(p.getTargetID()))) {
					found.add(sm);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * The sessions with volumes on the storage system; with activeSessions only those that are
	 * not Defined.
	 */
	public SessionList getSessionsByStorageSystem(String systemName, boolean activeSessions)
	{
		ArrayList<SessionOverview> overviews = new ArrayList<SessionOverview>();
		for (StateMgr sm : sessionsOnSystem(systemName))
			if (!activeSessions || !"Defined".equals(sm.getState()))
				overviews.add(sm.getSessionOverview());
		return new SessionList("IWNR1013I", new String[] { Integer.toString(overviews.size()) },
				overviews.toArray(new SessionOverview[overviews.size()]));
	}

	public DeviceInfo getSystemSessions(String systemName)
	{
		List<String> names = new ArrayList<String>();
		for (StateMgr sm : sessionsOnSystem(systemName))
			names.add(sm.getSessionName());
		return new DeviceInfo("IWNR1042I", new String[] { systemName }, names.toArray(new String[names.size()]));
	}

	public boolean isStorageSystemInUse(String systemName)
	{
		return !sessionsOnSystem(systemName).isEmpty();
	}

	// ------------------------------------------------------------------ history

	public ExportHistoryCmdResult getRPOHistory(String sessionName, String sequenceName, String startTime, String endTime)
	{
		return getReportingDB().getSessionRPO(sessionName, sequenceName, parseTime(startTime), parseTime(endTime));
	}

	public CSVExportCmdResult exportRPOHistory(String sessionName, String sequenceName, String startTime, String endTime)
	{
		Date start = parseTime(startTime), end = parseTime(endTime);
		SVCGMReportingDB db = getReportingDB();
		if (start == null && end == null)
			return db.getSessionRPOExport(sessionName, sequenceName);
		if (start == null)
			return db.getSessionRPOExportBefore(sessionName, sequenceName, end);
		if (end == null)
			return db.getSessionRPOExportAfter(sessionName, sequenceName, start);
		return db.getSessionRPOExportBetween(sessionName, sequenceName, start, end);
	}

	public CSVExportConstraints exportRPOConstraints(String sessionName)
	{
		return getReportingDB().getCSVExportConstraints(sessionName);
	}

	/**
	 * The out of sync track history by logical subsystem is kept for ESS Global Mirror sessions
	 * only; it is answered from the same reporting database.
	 */
	public ExportHistoryCmdResult getLSSOOSHistory(String sessionName, String sequenceName, String startTime, String endTime)
	{
		return new LssOosHistoryDB().getSessionRPO(sessionName, sequenceName, parseTime(startTime), parseTime(endTime));
	}

	public CSVExportCmdResult exportLSSOOSHistory(String sessionName, String sequenceName, String startTime, String endTime)
	{
		Date start = parseTime(startTime), end = parseTime(endTime);
		LssOosHistoryDB db = new LssOosHistoryDB();
		if (start == null && end == null)
			return db.getSessionRPOExport(sessionName, sequenceName);
		if (start == null)
			return db.getSessionRPOExportBefore(sessionName, sequenceName, end);
		if (end == null)
			return db.getSessionRPOExportAfter(sessionName, sequenceName, start);
		return db.getSessionRPOExportBetween(sessionName, sequenceName, start, end);
	}

	protected SVCGMReportingDB getReportingDB()
	{
		return SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());
	}

	/**
	 * A time of the REST interface: milliseconds since 1970, or null when none is given.
	 */
	private static Date parseTime(String time)
	{
		if (time == null || time.trim().length() == 0)
			return null;
		try {
			return new Date(Long.parseLong(time.trim()));
		} catch (NumberFormatException e) {
			return com.ibm.csm.common.RMUtil.parseFormattedDate(time);
		}
	}

	// ------------------------------------------------------------------ log events

	public LogEventBundle getRecentTopLevelLogEvents(int count)
	{
		return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentParentEvents(count);
	}

	public LogEventBundle getRecentSessionLogEvents(String sessionName, int count)
	{
		return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentSessionEvents(sessionName, count);
	}

	public LogEventBundle getLogEventBundle(long eventNumber)
	{
		return LogDB.getLogDB(DB.getDB().getDatasource()).getLogEventWithChildren(eventNumber);
	}

	/**
	 * Records a message a client sends in the console log.
	 */
	public RMCmdResult recordLogMessage(CmdResult message)
	{
		logMessage(this, "recordLogMessage", message);
		return new RMCmdResult("IWNR1043I", new String[] { message.getMsgKey() });
	}

	public void recordLogMessage(RMCmdResult message)
	{
		logMessage(this, "recordLogMessage", message);
	}

	// ------------------------------------------------------------------ heartbeat

	public GetHeartbeatResult getHeartbeat()
	{
		String setting = SessionDBCmdHandler.findHeartbeatSetting();
		boolean on = !"off".equals(setting);
		return new GetHeartbeatResult("IWNR1044I", new String[] { on ? "on" : "off" }, on);
	}

	public RMCmdResult setHeartbeat(boolean heartbeat)
	{
		checkPermission(AdministratorPermission.permission);
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			if (SessionDBCmdHandler.findPropertySetting(HEARTBEAT_PROPERTY) == null)
				db.insertPropertySetting(HEARTBEAT_PROPERTY, heartbeat ? "on" : "off");
			else
				db.updatePropertySetting(HEARTBEAT_PROPERTY, heartbeat ? "on" : "off");
		} catch (CSMDBException e) {
			Log.exception(this, "setHeartbeat", e);
			return new RMCmdResult("IWNR1045E", new String[] { heartbeat ? "on" : "off" });
		} finally {
			closeQuietly(db);
		}
		for (DriverLocal dl : Repository.driver.findEveryDriverOnServer())
			if (dl.getCgInfo() != null)
				dl.getCgInfo().setHeartbeat(heartbeat);
		return new RMCmdResult("IWNR1044I", new String[] { heartbeat ? "on" : "off" });
	}

	/** The server property that holds the heartbeat setting. */
	private static final String HEARTBEAT_PROPERTY = "heartbeat";

	// ------------------------------------------------------------------ licence

	/**
	 * Installs a licence key the user gives. The key must be a valid key of either form
	 * (FullLicenseKey, try-and-buy LicenseKey); LicenseChecker reads the installed keys again.
	 */
	public LicenseResult updateLicense(String key)
	{
		checkPermission(AdministratorPermission.permission);
		return installLicenseKeys(key == null ? new String[0] : new String[] { key.trim() });
	}

	/**
	 * Installs the licence keys of a key file (one key a line).
	 */
	public LicenseResult updateLicenseFile(byte[] keyFile)
	{
		checkPermission(AdministratorPermission.permission);
		String text = keyFile == null ? "" : new String(keyFile, java.nio.charset.StandardCharsets.UTF_8);
		return installLicenseKeys(text.trim().split("\\s+"));
	}

	private LicenseResult installLicenseKeys(String[] keys)
	{
		final String METHOD = "installLicenseKeys";
		ArrayList<String> valid = new ArrayList<String>();
		for (String key : keys) {
			if (key.length() == 0)
				continue;
			try {
				String tail = key.substring(key.indexOf(':') + 1);
				if (tail.length() == FullLicenseKey.READABLE_KEY_LENGTH)
					new FullLicenseKey(key);
				else
					new LicenseKey(key);
				valid.add(key);
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				return new LicenseResult("IWNR1051E", new String[0]);
			}
		}
		if (valid.isEmpty())
			return new LicenseResult("IWNR1051E", new String[0]);
		String stored = SessionDBCmdHandler.findPropertySetting(LicenseChecker.LICENSE_KEYS_PROPERTY);
		StringBuilder all = new StringBuilder(stored == null ? "" : stored.trim());
		for (String key : valid)
			if (stored == null || !stored.contains(key))
				all.append(all.length() == 0 ? "" : "\n").append(key);
		SessionDBCmdHandler db = getSessionDBCmdHandler();
		try {
			if (stored == null)
				db.insertPropertySetting(LicenseChecker.LICENSE_KEYS_PROPERTY, all.toString());
			else
				db.updatePropertySetting(LicenseChecker.LICENSE_KEYS_PROPERTY, all.toString());
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			return new LicenseResult("IWNR1052E", new String[0]);
		} finally {
			closeQuietly(db);
		}
		LicenseChecker.clearLicCache();
		LicenseResult result = new LicenseResult("IWNR1053I", new String[] { Integer.toString(valid.size()) });
		logMessage(this, METHOD, result);
		return result;
	}

	/**
	 * Writes the licence agreement files and packs them into one zip file in the export folder;
	 * the first insert of the result is the path of that file.
	 */
	public RMCmdResult exportLicenseFiles()
	{
		final String METHOD = "exportLicenseFiles";
		try {
			LAFilePrinter.writeFiles();
			File licenseDir = new File(CSMConfiguration.get("install.dir", System.getProperty("server.root", ".")), "license");
			File exportDir = new File(CSMConfiguration.get("db.export.path", ReportingResultSetProcessor.DEFAULT_EXPORT_PATH)).getCanonicalFile();
			exportDir.mkdirs();
			File zip = new File(exportDir, "CSM-license.zip");
			java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
			try {
				File[] files = licenseDir.listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile()) {
							out.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
							out.write(java.nio.file.Files.readAllBytes(f.toPath()));
							out.closeEntry();
						}
			} finally {
				out.close();
			}
			return new RMCmdResult("IWNR1054I", new String[] { zip.getPath() });
		} catch (java.io.IOException e) {
			Log.exception(this, METHOD, e);
			return new RMCmdResult("IWNR1055E", new String[] { String.valueOf(e.getMessage()) });
		}
	}

	// ------------------------------------------------------------------ backups and log packages

	public RMCmdResult backupDatabase() throws CSMException
	{
		checkPermission(DatabaseBackupPermission.permission);
		return BackupManager.getBackupManager().backupDB();
	}

	public FileListResult getDatabaseBackups()
	{
		return BackupManager.getBackupManager().getBackupList(false);
	}

	public RMCmdResult makeLogPackage() throws CSMException
	{
		checkPermission(AdministratorPermission.permission);
		return makeLogPackageNoPermissionCheck();
	}

	/**
	 * Collects the diagnostics of the server into a log package, as a failed automatic restart
	 * does without a user.
	 */
	public RMCmdResult makeLogPackageNoPermissionCheck()
	{
		DiagnosticsRunner runner = new DiagnosticsRunner(true, 0);
		runner.run();
		RMCmdResult result = runner.getResult();
		return result == null ? new RMCmdResult("IWNR1046E", new String[0]) : result;
	}

	/**
	 * The log packages made so far (their file names), or the one with the given name.
	 */
	public List<String> getLogPackages(String logPackageName)
	{
		List<String> names = new ArrayList<String>();
		File[] files = getLogPackageDirectory().listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && (logPackageName == null || f.getName().equals(logPackageName)))
					names.add(f.getName());
		Collections.sort(names);
		return names;
	}

	protected File getLogPackageDirectory()
	{
		return DiagnosticsPackager.getInstance().getPackageDirectory();
	}

	/**
	 * The out of sync track history of the logical subsystems of a Global Mirror session, from
	 * the reporting tables, read and exported like the RPO history.
	 */
	private static class LssOosHistoryDB extends AbstractReportingDB
	{
		private static final String SELECT = "SELECT d.QUERYTM, h.SESSIONNAME, h.SEQUENCENAME, d.HWTIME, d.QINTERVAL, d.SESSIONNUMBER, d.BOX, d.LSS, d.OOS"
				+ " FROM TPCRREPORTING.LSSOOSHISTORY h, TPCRREPORTING.LSSOOSHISTORYDETAIL d WHERE d.LSSOOSHISTORYID = h.ID"
				+ " and h.SESSIONNAME = ? and h.SEQUENCENAME = ?";
		private static final String ORDER = " ORDER BY d.QUERYTM";

		LssOosHistoryDB()
		{
			datasource = DB.getDB().getDatasource();
		}

		@Override
		public ExportHistoryCmdResult getSessionRPO(String session, String sequence, Date start, Date end)
		{
			if (start == null && end == null)
				return getSessionHistory(SELECT + ORDER, new Object[] { session, sequence }, PROCESSOR);
			if (start == null)
				return getSessionHistory(SELECT + " and d.QUERYTM < ?" + ORDER, new Object[] { session, sequence, end }, PROCESSOR);
			if (end == null)
				return getSessionHistory(SELECT + " and d.QUERYTM >= ?" + ORDER, new Object[] { session, sequence, start }, PROCESSOR);
			return getSessionHistory(SELECT + " and d.QUERYTM >= ? and d.QUERYTM < ?" + ORDER, new Object[] { session, sequence, start, end }, PROCESSOR);
		}

		@Override
		public CSVExportCmdResult getSessionRPOExport(String session, String sequence)
		{
			return getSessionHistoryCSV(SELECT + ORDER, new Object[] { session, sequence }, PROCESSOR);
		}

		@Override
		public CSVExportCmdResult getSessionRPOExportAfter(String session, String sequence, Date start)
		{
			return getSessionHistoryCSV(SELECT + " and d.QUERYTM >= ?" + ORDER, new Object[] { session, sequence, start }, PROCESSOR);
		}

		@Override
		public CSVExportCmdResult getSessionRPOExportBefore(String session, String sequence, Date end)
		{
			return getSessionHistoryCSV(SELECT + " and d.QUERYTM < ?" + ORDER, new Object[] { session, sequence, end }, PROCESSOR);
		}

		@Override
		public CSVExportCmdResult getSessionRPOExportBetween(String session, String sequence, Date start, Date end)
		{
			return getSessionHistoryCSV(SELECT + " and d.QUERYTM >= ? and d.QUERYTM < ?" + ORDER, new Object[] { session, sequence, start, end }, PROCESSOR);
		}

		@Override
		public FileDataCmdResult getSessionRPOCSVData(String session, String sequence, Date start, Date end)
		{
			return getSessionHistoryCSVData(session, sequence, getSessionRPO(session, sequence, start, end), PROCESSOR);
		}

		private static final ReportingResultSetProcessor PROCESSOR = new ReportingResultSetProcessor() {
			private final List<String> header = Collections.unmodifiableList(Arrays.asList("Query Time", "Session Name",
					"Role Pair Name", "Hardware Time", "Query Interval (secs)", "Session Number", "Storage System", "LSS",
					"Out of Sync Tracks"));

			@Override
			public List<String> getHeader()
			{
				return header;
			}

			@Override
			public int getExportMaxDays()
			{
				return com.ibm.csm.server.CSMConfiguration.get("db.lssooshistory.export.max.days", 31);
			}

			@Override
			public Map<String, Object> buildHistoryMap(java.sql.ResultSet rs) throws java.sql.SQLException
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(header.get(0), rs.getTimestamp(1));
				map.put(header.get(1), rs.getString(2));
				map.put(header.get(2), rs.getString(3));
				map.put(header.get(3), rs.getTimestamp(4));
				map.put(header.get(4), rs.getInt(5));
				map.put(header.get(5), rs.getInt(6));
				map.put(header.get(6), rs.getString(7));
				map.put(header.get(7), rs.getInt(8));
				map.put(header.get(8), rs.getLong(9));
				return map;
			}

			@Override
			public File buildOutputFileName(String sessionName, String sequenceName) throws java.io.IOException
			{
				return buildOutputFileName(sessionName, sequenceName, getType());
			}

			@Override
			public String getOutputFileName(String sessionName, String sequenceName)
			{
				return getOutputFileName(sessionName, sequenceName, getType());
			}

			@Override
			public String getType()
			{
				return "lssoos";
			}

			@Override
			public int getQueryTimeColumn()
			{
				return 1;
			}

			@Override
			public int estimatedLineSize(String sessionName)
			{
				return 80 + 2 * sessionName.length();
			}
		};
	}
}
