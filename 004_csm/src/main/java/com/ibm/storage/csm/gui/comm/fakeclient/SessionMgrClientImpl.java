/*
 * Serves the GUI's session requests. Each method builds an anonymous SMAction whose call() invokes
 * the SessionMgr method of the same name with the method's own arguments, gives the action to the
 * FakeClient held since construction, and returns what client.cmd yields. getService is typed as
 * the concrete SessionMgr rather than SessionMgrInterface, which lets the methods without
 * @Override reach calls the interface does not declare. The manager is fetched from CSM each time
 * an action runs, so the client is the only state kept between calls.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.SessionMgr;

import java.util.List;

/**
 * Wraps the session manager: each call runs through FakeClient.cmd, as the client's user. Beside
 * the interface it offers the session manager's calls the GUI makes that the interface lacks:
 * destroying a session, its description and options, the overviews of all sessions, the pairs
 * of a role pair, the check of a command, the hardware details, snapshots and recovery point
 * history of a session.
 */
public final class SessionMgrClientImpl implements SessionMgrInterface {

	/**
	 * Runs every action of this wrapper; the constructor sets it and nothing reassigns it.
	 */
	private final FakeClient client;

	/**
	 * Returns the concrete SessionMgr, not the interface, so the calls outside SessionMgrInterface
	 * compile. It is called inside each action and never at construction.
	 */
	private SessionMgr getService() {
		return CSM.getSessionMgr();
	}

	/**
	 * A protected constructor in a final class is reachable only from this package, so only
	 * package code can build the wrapper.
	 */
	protected SessionMgrClientImpl(FakeClient conn) {
		this.client = conn;
	}

	/**
	 * @return the overviews of all sessions of the server
	 */
	public SessionList getSessionOverviews() throws CSMException {
		// A read is wrapped exactly like a change. Nothing is cached in this class, so every call
		// reaches the manager again.
		return client.cmd(new SMAction<SessionList>() {
			@Override
			public SessionList call() throws CSMException {
				return getService().getSessionOverviews();
			}
		});
	}

	public RMCmdResult destroySession(final String sessionName) throws CSMException {
		// The name is captured as a final local, as the anonymous action requires; this class does
		// no check that the session exists.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().destroySession(sessionName);
			}
		});
	}

	public RMCmdResult modifyDescription(final String sessionName, final String description) throws CSMException {
		// Session name first, then the new text, in the order SessionMgr.modifyDescription takes
		// them.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().modifyDescription(sessionName, description);
			}
		});
	}

	public RMCmdResult setOptions(final String sessionName, final Options[] options) throws CSMException {
		// The options array is handed on as the same reference; this class neither copies nor
		// checks it, so a null or empty array reaches the manager as is.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().setOptions(sessionName, options);
			}
		});
	}

	/**
	 * @return the pairs of the role pair (sequence) of the session
	 */
	public PairInfo getPairInfo(final String sessionName, final String sequenceName) throws CSMException {
		// Session and role pair names go through unchecked; resolving them is left to
		// SessionMgr.getPairInfo.
		return client.cmd(new SMAction<PairInfo>() {
			@Override
			public PairInfo call() throws CSMException {
				return getService().getPairInfo(sessionName, sequenceName);
			}
		});
	}

	/**
	 * @return what the command would do to the session, with the questions to answer first
	 */
	public CheckCmdResult checkCommand(final String sessionName, final String command) throws CSMException {
		// Takes the same two strings as runCommand further down, session name then command, so a
		// caller can check a command with the same values it later runs.
		return client.cmd(new SMAction<CheckCmdResult>() {
			@Override
			public CheckCmdResult call() throws CSMException {
				return getService().checkCommand(sessionName, command);
			}
		});
	}

	/**
	 * @return the hardware details (consistency groups) of the role pair of the session
	 */
	public SequenceSpecificsResult getSequenceSpecifics(final String sessionName, final String sequenceName) throws CSMException {
		// Same two keys as getPairInfo, session then role pair, but the manager answers with a
		// SequenceSpecificsResult.
		return client.cmd(new SMAction<SequenceSpecificsResult>() {
			@Override
			public SequenceSpecificsResult call() throws CSMException {
				return getService().getSequenceSpecifics(sessionName, sequenceName);
			}
		});
	}

	/**
	 * @return the snapshots of the snapshot group of the session
	 */
	public SnapshotInfo getSnapshotInfo(final String sessionName, final String groupName) throws CSMException {
		// The second argument names a snapshot group, not a role pair as in the other two-name
		// queries here.
		return client.cmd(new SMAction<SnapshotInfo>() {
			@Override
			public SnapshotInfo call() throws CSMException {
				return getService().getSnapshotInfo(sessionName, groupName);
			}
		});
	}

	/**
	 * @return the options of the session
	 */
	public OptionsInfo getOptions(final String sessionName) throws CSMException {
		// Reads back the options as an OptionsInfo, while setOptions above writes them as an
		// Options array.
		return client.cmd(new SMAction<OptionsInfo>() {
			@Override
			public OptionsInfo call() throws CSMException {
				return getService().getOptions(sessionName);
			}
		});
	}

	/**
	 * @return the recovery point history of the role pair of the session between the times
	 */
	public ExportHistoryCmdResult getRPOHistory(final String sessionName, final String sequenceName, final String startTime, final String endTime)
			throws CSMException {
		// The start and end times stay strings; this class does no parsing or range check on them.
		return client.cmd(new SMAction<ExportHistoryCmdResult>() {
			@Override
			public ExportHistoryCmdResult call() throws CSMException {
				return getService().getRPOHistory(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	@Override
	public RMCmdResult createSession(final String name, final String shortName, final String description) throws CSMException {
		// Long name, short name and description go through in that order; a duplicate or empty
		// name is left to the manager, because nothing here checks them.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().createSession(name, shortName, description);
			}
		});
	}

	@Override
	public RMCmdResult createCopyset(final String sessionName, final CopySet[] copySets, final CommandStatusListener listener) throws CSMException {
		// The listener travels with the copy sets to the manager, so whatever the manager reports
		// to it arrives directly, not through this wrapper.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().createCopyset(sessionName, copySets, listener);
			}
		});
	}

	@Override
	public RMCmdResult destroyCopyset(final String sessionName, final String[] copySetIDs, final boolean force, final boolean softRemoval, final CommandStatusListener listener) throws CSMException {
		// The force and softRemoval flags pass through untouched; this wrapper adds no meaning or
		// default to them.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().destroyCopyset(sessionName, copySetIDs, force, softRemoval, listener);
			}
		});
	}

	@Override
	public RMCmdResult runCommand(final String sessionName, final String command) throws CSMException {
		// Two-argument form; the overload below adds an Options value, and each is wrapped on its
		// own.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().runCommand(sessionName, command);
			}
		});
	}

	@Override
	public RMCmdResult runCommand(final String sessionName, final String command, final Options options) throws CSMException {
		// Like the form above, plus an Options value for this run; a null options value is passed
		// on unchanged.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().runCommand(sessionName, command, options);
			}
		});
	}

	@Override
	public RMCmdResult runSnapGroupCommand(final SnapGroupCommandContext context) throws CSMException {
		// The whole context object travels as one argument, so whatever session and group it names
		// are read by the manager, not here.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().runSnapGroupCommand(context);
			}
		});
	}

	@Override
	public RMCmdResult requeryStates(final String sessionName) throws CSMException {
		// Takes only the session name, like the other per-session calls in this part of the class.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().requeryStates(sessionName);
			}
		});
	}

	@Override
	public RMCmdResult setSessionGroup(final List<String> sessionNames, final String groupName) throws CSMException {
		// The list goes through as the same List reference, with one group name applied to all of
		// the listed sessions.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().setSessionGroup(sessionNames, groupName);
			}
		});
	}

	@Override
	public CmdResult setSessionRolePairCGName(final String sessionName, final String rolePair, final String cgName) throws CSMException {
		// Returns a plain CmdResult, unlike the RMCmdResult of most session changes here, because
		// that is the type the manager's method declares.
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setSessionRolePairCGName(sessionName, rolePair, cgName);
			}
		});
	}

	@Override
	public RMCmdResult setLocationsForSite(final String sessionName, final String siteName, final String[] locations) throws CSMException {
		// The locations array is passed as the same reference, for the one site named.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().setLocationsForSite(sessionName, siteName, locations);
			}
		});
	}

	@Override
	public SessionInfo getSessionInfo(final String sessionName) throws CSMException {
		// Query calls go through client.cmd exactly as changes do.
		return client.cmd(new SMAction<SessionInfo>() {
			@Override
			public SessionInfo call() throws CSMException {
				return getService().getSessionInfo(sessionName);
			}
		});
	}

	@Override
	public CopysetInfo getCopyset(final String sessionName, final String copySetID) throws CSMException {
		return client.cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Picks one copy set by its ID inside the named session; an unknown ID is for the
				// manager to report.
				return getService().getCopyset(sessionName, copySetID);
			}
		});
	}

	@Override
	public CopysetInfo getAllCopysetsMinimal(final String sessionName) throws CSMException {
		return client.cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Returns the same CopysetInfo type as getCopyset, but for every copy set of the
				// session.
				return getService().getAllCopysetsMinimal(sessionName);
			}
		});
	}

	@Override
	public CopysetInfo getSessionCopysetsByDevice(final String sessionName, final String deviceID, final String subsystemID) throws CSMException {
		return client.cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Filters on both IDs, passed in the order deviceID, then subsystemID.
				return getService().getSessionCopysetsByDevice(sessionName, deviceID, subsystemID);
			}
		});
	}

	@Override
	public DeviceInfo getSessionSystems(final String sessionName) throws CSMException {
		return client.cmd(new SMAction<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws CSMException {
				// Only the session name narrows this query; the per-system detail comes from
				// getSessionSubSystems below.
				return getService().getSessionSystems(sessionName);
			}
		});
	}

	@Override
	public DeviceInfo getSessionSubSystems(final String sessionName, final String deviceID) throws CSMException {
		return client.cmd(new SMAction<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws CSMException {
				// Narrows getSessionSystems to one device ID of the session.
				return getService().getSessionSubSystems(sessionName, deviceID);
			}
		});
	}

	@Override
	public SystemRoleInfo getSessionSystemsAndRoles(final String sessionName) throws CSMException {
		return client.cmd(new SMAction<SystemRoleInfo>() {
			@Override
			public SystemRoleInfo call() throws CSMException {
				return getService().getSessionSystemsAndRoles(sessionName);
			}
		});
	}

	@Override
	public CopyRulesResult getAvailableCopyRules() throws CSMException {
		// The only query in this block with no session argument.
		return client.cmd(new SMAction<CopyRulesResult>() {
			@Override
			public CopyRulesResult call() throws CSMException {
				return getService().getAvailableCopyRules();
			}
		});
	}

	@Override
	public CSVExportCmdResult exportLSSOOSHistory(final String sessionName, final String sequence, final String startDate, final String endDate) throws CSMException {
		return client.cmd(new SMAction<CSVExportCmdResult>() {
			@Override
			public CSVExportCmdResult call() throws CSMException {
				// Both CSV exports take the same four arguments in the same order, with the dates
				// kept as strings.
				return getService().exportLSSOOSHistory(sessionName, sequence, startDate, endDate);
			}
		});
	}

	@Override
	public CSVExportCmdResult exportRPOHistory(final String sessionName, final String sequence, final String startDate, final String endDate) throws CSMException {
		return client.cmd(new SMAction<CSVExportCmdResult>() {
			@Override
			public CSVExportCmdResult call() throws CSMException {
				return getService().exportRPOHistory(sessionName, sequence, startDate, endDate);
			}
		});
	}

	@Override
	public LogEventBundle getLogEventBundle(final long messageID) throws CSMException {
		return client.cmd(new SMAction<LogEventBundle>() {
			@Override
			public LogEventBundle call() throws CSMException {
				// The long message ID goes through as is.
				return getService().getLogEventBundle(messageID);
			}
		});
	}

	@Override
	public LogEventBundle getRecentTopLevelLogEvents(final int count) throws CSMException {
		return client.cmd(new SMAction<LogEventBundle>() {
			@Override
			public LogEventBundle call() throws CSMException {
				// The count is passed on as given; this wrapper puts no bound on it and gives zero
				// or a negative value no special treatment.
				return getService().getRecentTopLevelLogEvents(count);
			}
		});
	}

	@Override
	public void recordLogMessage(final RMCmdResult message) throws CSMException {
		// SMAction needs a result type, so the action is typed Object and returns null, and this
		// void method drops what client.cmd gives back.
		client.cmd(new SMAction<Object>() {
			@Override
			public Object call() throws CSMException {
				getService().recordLogMessage(message);
				return null;
			}
		});
	}

	@Override
	public RMCmdResult makeLogPackage() throws CSMException {
		// The wrapper adds nothing here or to the database backup calls below except the routing
		// through client.cmd.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().makeLogPackage();
			}
		});
	}

	@Override
	public RMCmdResult backupDatabase() throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().backupDatabase();
			}
		});
	}

	@Override
	public FileListResult getDatabaseBackups() throws CSMException {
		return client.cmd(new SMAction<FileListResult>() {
			@Override
			public FileListResult call() throws CSMException {
				return getService().getDatabaseBackups();
			}
		});
	}

	@Override
	public GetHeartbeatResult getHeartbeat() throws CSMException {
		return client.cmd(new SMAction<GetHeartbeatResult>() {
			@Override
			public GetHeartbeatResult call() throws CSMException {
				return getService().getHeartbeat();
			}
		});
	}

	@Override
	public RMCmdResult setHeartbeat(final boolean heartbeat) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The flag goes to the manager as given; getHeartbeat above reads the setting
				// back.
				return getService().setHeartbeat(heartbeat);
			}
		});
	}

	@Override
	public LicenseResult updateLicense(final String key) throws CSMException {
		return client.cmd(new SMAction<LicenseResult>() {
			@Override
			public LicenseResult call() throws CSMException {
				// The key string is passed unchanged; updateLicenseFile below takes the key as
				// file bytes instead.
				return getService().updateLicense(key);
			}
		});
	}

	@Override
	public LicenseResult updateLicenseFile(final byte[] keyFile) throws CSMException {
		return client.cmd(new SMAction<LicenseResult>() {
			@Override
			public LicenseResult call() throws CSMException {
				// The byte array is handed on as the same reference, not copied.
				return getService().updateLicenseFile(keyFile);
			}
		});
	}

	@Override
	public RMCmdResult exportLicenseFiles() throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().exportLicenseFiles();
			}
		});
	}

}
