/*
 * Declares the session manager calls: create, change and list sessions, add and remove copy sets,
 * run session commands, and read a session's systems and copy sets. They also export history as
 * CSV, read and write the log, back up the database, manage the licence and switch the heartbeat.
 * Most calls return RMCmdResult or a query result type, and every call may throw CSMException.
 */
package com.ibm.csm.common.iface;

import java.util.List;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SystemRoleInfo;

/**
 * The session manager: sessions and their copy sets, session commands, the log, the database
 * backups, the licence and the ESS heartbeat.
 */
public interface SessionMgrInterface
{
	RMCmdResult createSession(String name, String shortName, String description) throws CSMException;

	RMCmdResult destroySession(String sessionName) throws CSMException;

	RMCmdResult modifyDescription(String sessionName, String description) throws CSMException;

	RMCmdResult setOptions(String sessionName, Options[] options) throws CSMException;

	SessionList getSessionOverviews() throws CSMException;

	PairInfo getPairInfo(String sessionName, String sequenceName) throws CSMException;

	/**
	 * Copy sets go in as CopySet objects but are removed by their id strings in destroyCopyset,
	 * which also takes independent force and softRemoval booleans. Both calls take a
	 * CommandStatusListener.
	 */
	RMCmdResult createCopyset(String sessionName, CopySet[] copySets, CommandStatusListener listener) throws CSMException;

	RMCmdResult destroyCopyset(String sessionName, String[] copySetIDs, boolean force, boolean softRemoval,
			CommandStatusListener listener) throws CSMException;

	RMCmdResult runCommand(String sessionName, String command) throws CSMException;

	/**
	 * An overload of runCommand that adds one Options object, while setOptions takes an array of
	 * them for the whole session.
	 */
	RMCmdResult runCommand(String sessionName, String command, Options options) throws CSMException;

	RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) throws CSMException;

	RMCmdResult requeryStates(String sessionName) throws CSMException;

	RMCmdResult setSessionGroup(List<String> sessionNames, String groupName) throws CSMException;

	CmdResult setSessionRolePairCGName(String sessionName, String rolePair, String cgName) throws CSMException;

	RMCmdResult setLocationsForSite(String sessionName, String siteName, String[] locations) throws CSMException;

	SessionInfo getSessionInfo(String sessionName) throws CSMException;

	CopysetInfo getCopyset(String sessionName, String copySetID) throws CSMException;

	/**
	 * Copy sets can be read one at a time by id, all at once in minimal form, or filtered by a
	 * device id and a subsystem id.
	 */
	CopysetInfo getAllCopysetsMinimal(String sessionName) throws CSMException;

	CopysetInfo getSessionCopysetsByDevice(String sessionName, String deviceID, String subsystemID) throws CSMException;

	DeviceInfo getSessionSystems(String sessionName) throws CSMException;

	DeviceInfo getSessionSubSystems(String sessionName, String deviceID) throws CSMException;

	SystemRoleInfo getSessionSystemsAndRoles(String sessionName) throws CSMException;

	CopyRulesResult getAvailableCopyRules() throws CSMException;

	/**
	 * Both history exports take the session, a sequence name and start and end dates as strings,
	 * and return a CSVExportCmdResult.
	 */
	CSVExportCmdResult exportLSSOOSHistory(String sessionName, String sequence, String startDate, String endDate)
			throws CSMException;

	CSVExportCmdResult exportRPOHistory(String sessionName, String sequence, String startDate, String endDate) throws CSMException;

	/**
	 * Log events are read either as the bundle of one message id or as a given count of recent
	 * top-level events.
	 */
	LogEventBundle getLogEventBundle(long messageID) throws CSMException;

	LogEventBundle getRecentTopLevelLogEvents(int count) throws CSMException;

	void recordLogMessage(RMCmdResult message) throws CSMException;

	RMCmdResult makeLogPackage() throws CSMException;

	RMCmdResult backupDatabase() throws CSMException;

	/**
	 * backupDatabase makes the backups, and this call lists them as a FileListResult.
	 */
	FileListResult getDatabaseBackups() throws CSMException;

	GetHeartbeatResult getHeartbeat() throws CSMException;

	/**
	 * The heartbeat is switched by a single boolean.
	 */
	RMCmdResult setHeartbeat(boolean heartbeat) throws CSMException;

	/**
	 * A licence is updated from a key string or from the bytes of a key file.
	 */
	LicenseResult updateLicense(String key) throws CSMException;

	LicenseResult updateLicenseFile(byte[] keyFile) throws CSMException;

	RMCmdResult exportLicenseFiles() throws CSMException;
}
