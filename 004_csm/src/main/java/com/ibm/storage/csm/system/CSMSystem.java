/*
 * Serves as the single entry point through which the GUI reaches the replication server. run wraps
 * each change the user asks for in a Command, tags it with the requesting client and queues it on
 * the shared TaskManager, and the caller gets back a task id to poll through the task methods.
 * Reads go straight to the server through getClient, which prefers the requesting user's
 * connection and falls back to the default one. Their answers become XML or CachedTable objects
 * stored under per-user keys, so a later request can act on the rows the user selected. start runs
 * once, and restart fills again the hardware, session type, HA and host caches.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.server.session.driver.paths.PortPairingReader;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.SessionMgrClientImpl;
import com.ibm.storage.csm.gui.hostsystems.HostSystemManager;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.hw.PathCommand;
import com.ibm.storage.csm.gui.hw.PathQueryManager;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AdministrationTable;
import com.ibm.storage.csm.gui.servlet.table.AllSessionsTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.PairsTable;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.UsersAndGroupsTable;
import com.ibm.storage.csm.gui.tasks.AddSnmpCommand;
import com.ibm.storage.csm.gui.tasks.ChangePasswordCommand;
import com.ibm.storage.csm.gui.tasks.Command;
import com.ibm.storage.csm.gui.tasks.CreateUserCommand;
import com.ibm.storage.csm.gui.tasks.DeleteSMTPServerCommand;
import com.ibm.storage.csm.gui.tasks.DeleteSnmpCommand;
import com.ibm.storage.csm.gui.tasks.DeleteUserCommand;
import com.ibm.storage.csm.gui.tasks.ExportLicenseCommand;
import com.ibm.storage.csm.gui.tasks.HADefineStandbyServerCommand;
import com.ibm.storage.csm.gui.tasks.HAStatusQuery;
import com.ibm.storage.csm.gui.tasks.HASetServerAsStandbyCommand;
import com.ibm.storage.csm.gui.tasks.HardwareDiscoveryCommand;
import com.ibm.storage.csm.gui.tasks.MakeBackupPackageCommand;
import com.ibm.storage.csm.gui.tasks.MakeLogPackageCommand;
import com.ibm.storage.csm.gui.tasks.ManagePathsCommand;
import com.ibm.storage.csm.gui.tasks.QuerySessionTypes;
import com.ibm.storage.csm.gui.tasks.RemoveEmailRecipientCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSessionCommand;
import com.ibm.storage.csm.gui.tasks.RemoveUserAccessCommand;
import com.ibm.storage.csm.gui.tasks.RunSessionCmdCommand;
import com.ibm.storage.csm.gui.tasks.SaveLDAPCommand;
import com.ibm.storage.csm.gui.tasks.SetAccessRightsCommand;
import com.ibm.storage.csm.gui.tasks.SetESSHeartbeatCommand;
import com.ibm.storage.csm.gui.tasks.SetEmailRecipientCommand;
import com.ibm.storage.csm.gui.tasks.SetPortPairingCSVCommand;
import com.ibm.storage.csm.gui.tasks.SetSMTPServerCommand;
import com.ibm.storage.csm.gui.tasks.SyncServerCommand;
import com.ibm.storage.csm.gui.tasks.TaskManager;
import com.ibm.storage.csm.gui.tasks.UpdateLicenseKeyCommand;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The GUI's facade of the server: the request handlers, tables and tasks ask it for what they show
 * and hand it what the user asks for. A command becomes one of the task classes, run by the
 * TaskManager, and its id is the answer; a query is answered through the client of the default
 * connection (the user's own client for what is done in the user's name).
 */
public class CSMSystem {

	private static final Logger log = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);

	/**
	 * Static and shared by every caller; run and the HWManager task methods all queue their tasks
	 * here.
	 */
	private static final TaskManager taskManager = new TaskManager();

	private static final HostSystemManager hostSystemManager = new HostSystemManager();

	private static final DiagnosticsManager diagnosticsManager = new DiagnosticsManager();

	private static final CSMSystem instance = new CSMSystem();

	/** The sessions of the server */
	public final SessionHandler sessHandler = new SessionHandler();

	/**
	 * Shut down by stop together with the task manager.
	 */
	private final PathQueryManager pathQueryManager = new PathQueryManager();

	/**
	 * Set before anything else runs, so a second start call returns at once even when the first
	 * one's initialization failed.
	 */
	private volatile boolean started = false;

	private CSMSystem() {
	}

	public static CSMSystem getInstance() {
		return instance;
	}

	public static HWManager getHWManager() {
		return HWManager.getInstance();
	}

	public static TaskManager getTaskManager() {
		return taskManager;
	}

	public static HostSystemManager getHostSystemManager() {
		return hostSystemManager;
	}

	public static DiagnosticsManager getDiagnosticsManager() {
		return diagnosticsManager;
	}

	public PathQueryManager getPathQueryManager() {
		return pathQueryManager;
	}

	public MessageHandler getMessageHandler() {
		return MessageHandler.getInstance();
	}

	/**
	 * Starts the GUI's work once: the task manager (with the first hardware discovery) and, when the
	 * server can be reached, the listeners of the hardware, user and HA events.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			// A failure here does not keep the listener thread below from being launched.
			taskManager.initialize();
		} catch (RuntimeException | ConfigurationError e) {
			// no default connection to the server yet; restart() queues the discovery later
			log.error("start", "The initial tasks could not be queued", e);
		}
		// The handlers are created on their own thread, so start returns without waiting for them
		// to reach the server and does not hold this object's monitor meanwhile.
		Thread listeners = new Thread("CSMSystem-start") {
			@Override
			public void run() {
				try {
					// Each getInstance creates its handler on first use, and restart runs only
					// after all three exist.
					StorageDeviceHandler.getInstance();
					HAStatusHandler.getInstance();
					UserHandler.getInstance();
					restart();
				} catch (RuntimeException | ConfigurationError e) {
					log.error("start", "The GUI could not connect to the server", e);
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive if shutdown comes before it ends.
		listeners.setDaemon(true);
		listeners.start();
	}

	/**
	 * Ends the GUI's work: its tasks and path queries.
	 */
	public synchronized void stop() {
		taskManager.stopAll();
		pathQueryManager.shutdown();
	}

	/**
	 * Reads again what the GUI holds of the server: hardware, session types, HA status and host
	 * systems. Run when the connection to the server is (re)established and when the server changed
	 * its role.
	 */
	public void restart() {
		log.info("restart", "Reading the server's configuration");
		// The three queries are queued on the pool, so restart returns before they finish; only
		// the host system discovery is called directly.
		taskManager.addThreadToPool(new HardwareDiscoveryCommand(1L));
		taskManager.addThreadToPool(new QuerySessionTypes());
		taskManager.addThreadToPool(new HAStatusQuery());
		hostSystemManager.discoverHostSystems();
	}

	public String getLocalCSMServerHostname() {
		try {
			// Falls back to the text localhost when the local host name cannot be resolved.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	private static String run(ClientProcessor client, Command command) {
		// The client is set before the task is queued so the task carries whose request it serves;
		// the returned string is the task id.
		command.setUser(client);
		return taskManager.addTask(command);
	}

	private static InternalClient getClient(ClientProcessor client) {
		// Looks up the requesting user's connection by user name. A null client, or a user without
		// a connection, gets the default connection from ConnectionFactory.getClient(null).
		InternalClient c = (client == null) ? null : ConnectionFactory.getClient(client.getUsername());
		return (c == null) ? ConnectionFactory.getClient(null) : c;
	}

	// tasks

	public void setTaskText(String taskID, String text) {
		taskManager.setTaskText(taskID, text);
	}

	public String getTaskText(String taskID) {
		return taskManager.getTaskText(taskID);
	}

	public boolean taskCompleted(String taskID) {
		return taskManager.taskCompleted(taskID);
	}

	public String getTaskOutput(String taskID) {
		return taskManager.getTaskOutput(taskID);
	}

	public String getTaskResult(ClientProcessor client, String taskID) {
		return taskManager.getTaskResult(client, taskID);
	}

	// sessions

	public Session getSession(String name) {
		return sessHandler.getSession(name);
	}

	public Session[] getAllSessions() {
		return sessHandler.getAllSessions();
	}

	public boolean isSessionKnown(String name) {
		return sessHandler.isSessionKnown(name);
	}

	public int[] getSessionCounts() {
		return sessHandler.getSessionCounts();
	}

	public String destroySession(ClientProcessor client, String sessionName) {
		Session session = getSession(sessionName);
		if (session == null) {
			// An unknown session is answered with -1 instead of a task id, the same convention as
			// HWManager.removeHWConnectionCommand.
			return "-1";
		}
		return run(client, new RemoveSessionCommand(session));
	}

	public String runSessionCommand(ClientProcessor client, String sessionName, String command, Map<String, String[]> parms) {
		// The command name and parameter map are passed on unchanged, and unlike destroySession
		// the session is not looked up first.
		return run(client, new RunSessionCmdCommand(sessionName, command, parms));
	}

	/**
	 * Fills the shared table of the pairs of a role pair of a session; its key names both.
	 */
	public void getPairInfo(ClientProcessor client, String sessionName, String rolePair, String key, String start, String stop,
			String primSortCol, String secSortCol, String sortDir) {
		InternalClient c = getClient(client);
		PairInfo info;
		try {
			// The cast assumes the session manager is a SessionMgrClientImpl; any other
			// implementation throws ClassCastException.
			info = ((SessionMgrClientImpl) c.getSessionMgr()).getPairInfo(sessionName, rolePair);
		} catch (CSMException e) {
			log.error("getPairInfo", e.getMessage(), e);
			// On failure nothing is stored under the key by this call.
			return;
		}
		// A null result or a null pair array gives an empty table rather than an error.
		Pair[] pairs = (info == null || info.getPairs() == null) ? new Pair[0] : info.getPairs();
		// Six columns: source, target, percent complete, state, last result and timestamp.
		PairsTable table = new PairsTable(0, 6);
		for (Pair pair : pairs) {
			Row row = table.createRow();
			// Nicknames are preferred, falling back to the raw ids.
			row.setValue(0, pair.getSourceNickname() != null ? pair.getSourceNickname() : pair.getSourceID());
			row.setValue(1, pair.getTargetNickname() != null ? pair.getTargetNickname() : pair.getTargetID());
			Progress progress = pair.getProgress();
			row.setValue(2, progress == null ? PairsTable.NOT_APPLICABLE : String.valueOf(progress.getPercentComplete()));
			row.setValue(3, String.valueOf(pair.getState()));
			// The last result type is clamped into 0..2 to index the labels. Type 1 gives Warning,
			// any negative type gives Normal, and any type above 2 gives Error.
			row.setValue(4, pair.getLastResult() == null ? "Unknown"
					: new String[] { "Normal", "Warning", "Error" }[Math.min(2, Math.max(0, pair.getLastResult().getResultType()))]);
			row.setValue(5, pair.getTimestamp() == null ? "" : pair.getTimestamp());
			// Linking the pair to its row lets later actions on selected rows reach the Pair
			// object.
			row.setLinkedObject(pair);
			table.addRow(row);
		}
		// The table is reachable only through the key the caller chose.
		CachedTableManager.getInstance().insertCachedTable(key, table);
	}

	// hardware

	public GUIXMLResult getHeartbeat() {
		return StorageDeviceHandler.getHeartbeat();
	}

	public String setHeartbeat(ClientProcessor client, boolean enabled) {
		return run(client, new SetESSHeartbeatCommand(enabled));
	}

	public String runPathsCommand(ClientProcessor client, String sourceLSS, int[] sourcePorts, String targetLSS, int[] targetPorts) {
		// Both path methods queue the same command class and differ only in the PathCommand
		// constant.
		return run(client, new ManagePathsCommand(PathCommand.ESTABLISH_PATH, sourceLSS, sourcePorts, targetLSS, targetPorts));
	}

	public String removePath(ClientProcessor client, String sourceLSS, int[] sourcePorts, String targetLSS, int[] targetPorts) {
		return run(client, new ManagePathsCommand(PathCommand.REMOVE_PATH, sourceLSS, sourcePorts, targetLSS, targetPorts));
	}

	/**
	 * @return the server's port pairing file, as the text of a portPairing element
	 */
	public GUIXMLResult getPortPairingCSV(ClientProcessor client) {
		com.ibm.csm.common.results.FileDataCmdResult file = PortPairingReader.getPortPairingReader().getFileData();
		// The file bytes are decoded as UTF-8, and missing data gives an empty string. The text is
		// escaped before it goes into the element.
		String csv = (file.getData() == null) ? "" : new String(file.getData(), StandardCharsets.UTF_8);
		return new GUIXMLResult(file, XMLUtils.createOpenTag("portPairing") + XMLUtils.escapeString(csv) + XMLUtils.createCloseTag("portPairing"));
	}

	public String setPortPairingCSV(ClientProcessor client, String csv) {
		return run(client, new SetPortPairingCSVCommand(csv));
	}

	// HA

	public GUIXMLHAResult getHAStatus() {
		return HAStatusHandler.getHAStatus();
	}

	public GUIXMLResult haCheckCommand(ClientProcessor client, String command) {
		// Answered at once by HAStatusHandler, not queued as a task.
		return HAStatusHandler.haCheckCommand(command, client);
	}

	public String ha_DefineStandbyServer(ClientProcessor client, String server, String user, String password, String port) {
		return run(client, new HADefineStandbyServerCommand(server, user, password, port));
	}

	public String ha_SetServerAsStandby(ClientProcessor client, String server) {
		return run(client, new HASetServerAsStandbyCommand(server));
	}

	public String ha_Takeover(ClientProcessor client) {
		// Inside these anonymous commands getClient() is the Command's own no-argument method,
		// because this class's static helper needs an argument. doWork runs when the task manager
		// starts the task, not during this call.
		return run(client, new Command() {
			@Override
			public void doWork() {
				addResult(HAStatusHandler.performTakeover(getClient()));
			}
		});
	}

	public String ha_ReconnectServers(ClientProcessor client) {
		return run(client, new Command() {
			@Override
			public void doWork() {
				addResult(HAStatusHandler.reconnectHAServers(getClient()));
			}
		});
	}

	/** Removes the standby server of this (active) server. */
	public String ha_RemoveServer(ClientProcessor client) {
		return run(client, new Command() {
			@Override
			public void doWork() {
				addResult(HAStatusHandler.removeAlternateServer(getClient()));
			}
		});
	}

	/** Removes the active server of this (standby) server. */
	public String ha_RemoveActiveServer(ClientProcessor client) {
		return run(client, new Command() {
			@Override
			public void doWork() {
				addResult(HAStatusHandler.removePrimaryServer(getClient()));
			}
		});
	}

	public String syncServer(ClientProcessor client, String ip, String port, String username, String password) {
		return run(client, new SyncServerCommand(ip, port, username, password));
	}

	// diagnostics and licence

	public String makeLogPackage(ClientProcessor client) {
		return run(client, new MakeLogPackageCommand());
	}

	public String makeBackupPackage(ClientProcessor client) {
		return run(client, new MakeBackupPackageCommand());
	}

	public String exportLicense(ClientProcessor client) {
		return run(client, new ExportLicenseCommand());
	}

	public String updateLicenseKey(ClientProcessor client, String tryBuyKey, String keyFile) {
		return run(client, new UpdateLicenseKeyCommand(tryBuyKey, keyFile));
	}

	/**
	 * Hands the licence key to the server at once and reports its answer.
	 */
	public GUIXMLResult checkLicenseKey(ClientProcessor client, String key) {
		try {
			// Runs at once rather than as a task. After any answer that is not an exception, the
			// HA licence check and the available session types are read again.
			GUIXMLResult result = new GUIXMLResult(getClient(client).getSessionMgr().updateLicense(key));
			HAStatusHandler.checkForHALicense();
			sessHandler.queryAvailableSessionTypes();
			return result;
		} catch (CSMException e) {
			log.error("checkLicenseKey", e.getMessage(), e);
			// IWNG9998E is the reply to every server exception in the licence and email methods;
			// the exception itself goes only to the log.
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	/**
	 * Writes the licence files of the server to its export folder at once and reports where.
	 */
	public GUIXMLResult copyLicense(ClientProcessor client) {
		try {
			return new GUIXMLResult(getClient(client).getSessionMgr().exportLicenseFiles());
		} catch (CSMException e) {
			log.error("copyLicense", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	/**
	 * @return this server's name, its HA role and status and the PST copier state
	 */
	public String getAdministrationInfo(ClientProcessor client) {
		GUIXMLHAResult ha = getHAStatus();
		// haStatus and localActive come from the HA result HAStatusHandler holds, and
		// pstCopierEnabled comes from HWManager's flag.
		return XMLUtils.createOpenTag("administration", new String[] { "localServer", getLocalCSMServerHostname(), "haStatus",
				String.valueOf(ha.getHAStatus()), "localActive", String.valueOf(ha.isLocalActive()), "pstCopierEnabled",
				String.valueOf(getHWManager().isPSTCopierEnabled()) }) + XMLUtils.createCloseTag("administration");
	}

	// alerts

	public GUIXMLResult getEmailRecipient(ClientProcessor client) {
		try {
			EmailRecipientResult result = getClient(client).getEmailMgr().getEmailRecipients();
			StringBuffer xml = new StringBuffer();
			// A null address list is treated as empty, which gives empty data but still returns
			// the server's result.
			for (String address : (result.getAddresses() == null) ? new ArrayList<String>() : result.getAddresses()) {
				xml.append(XMLUtils.createOpenTag("email", new String[] { "address", address })).append(XMLUtils.createCloseTag("email"));
			}
			return new GUIXMLResult(result, xml.toString());
		} catch (CSMException e) {
			log.error("getEmailRecipient", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	public String setEmailRecipient(ClientProcessor client, Collection<String> addresses) {
		return run(client, new SetEmailRecipientCommand(addresses));
	}

	public String removeEmailRecipient(ClientProcessor client, Collection<String> addresses) {
		return run(client, new RemoveEmailRecipientCommand(addresses));
	}

	public GUIXMLResult getSmtpServer(ClientProcessor client) {
		try {
			SMTPConfigResult result = getClient(client).getEmailMgr().getSMTPServer();
			String xml = "";
			// Without a configured SMTP server the data is empty but the server's result is still
			// returned.
			if (result.getSMTPServer() != null) {
				xml = XMLUtils.createOpenTag("smtpServer", new String[] { "host", result.getSMTPServer().getHostname(), "port",
						String.valueOf(result.getSMTPServer().getPort()), "replyTo", String.valueOf(result.getReplyto()) })
						+ XMLUtils.createCloseTag("smtpServer");
			}
			return new GUIXMLResult(result, xml);
		} catch (CSMException e) {
			log.error("getSmtpServer", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	public String setSmtpServer(ClientProcessor client, String replyTo, String mailServer, String port) {
		return run(client, new SetSMTPServerCommand(mailServer, port, replyTo));
	}

	public String removeSmtpServer(ClientProcessor client) {
		return run(client, new DeleteSMTPServerCommand());
	}

	public GUIXMLResult testSmtpServer(ClientProcessor client) {
		try {
			// Sends the test alert at once, and the answer is the server's own result.
			return new GUIXMLResult(getClient(client).getEmailMgr().testEmailAlert());
		} catch (CSMException e) {
			log.error("testSmtpServer", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	public GUIXMLResult getSnmpManager(ClientProcessor client) {
		try {
			SNMPManagersResult result = getClient(client).getSnmpMgr().getSNMPManagers();
			StringBuffer xml = new StringBuffer();
			String[] hosts = result.getHosts() == null ? new String[0] : result.getHosts();
			for (int i = 0; i < hosts.length; i++) {
				xml.append(XMLUtils.createOpenTag("snmpManager", new String[] { "host", hosts[i], "port",
						String.valueOf(result.getPorts()[i]) })).append(XMLUtils.createCloseTag("snmpManager"));
			}
			return new GUIXMLResult(result, xml.toString());
		} catch (CSMException e) {
			log.error("getSnmpManager", e.getMessage(), e);
			// SNMP failures report their own message id instead of the generic one.
			return new GUIXMLResult("IWNG6028E", null);
		}
	}

	public String setSnmpManager(ClientProcessor client, String hostname, String port) {
		return run(client, new AddSnmpCommand(hostname, port));
	}

	public String removeSnmpManager(ClientProcessor client, String[] hosts) {
		return run(client, new DeleteSnmpCommand(hosts));
	}

	// users and access

	private static String tableKeyXML(String key) {
		// Responses that build a table carry only this key element, so the client can name the
		// table in later requests such as setAccessRights.
		return XMLUtils.createOpenTag("cachedTable", new String[] { "key", key }) + XMLUtils.createCloseTag("cachedTable");
	}

	/**
	 * Fills the table of the users and groups of the registry whose names match the filter.
	 */
	public GUIXMLResult getUsersAndGroups(ClientProcessor client, String filter, int max) {
		try {
			// Users and groups are queried separately with the same filter and limit, so a table
			// can hold up to twice max rows.
			UserListResult users = getClient(client).getUserMgr().getUserIDs(filter, max);
			UserListResult groups = getClient(client).getUserMgr().getGroupNames(filter, max);
			UsersAndGroupsTable table = new UsersAndGroupsTable(0, 2);
			addUsers(table, users, User.USER);
			addUsers(table, groups, User.GROUP);
			// An empty result is reported as an error and no table is stored.
			if (table.getNumRows() == 0) {
				return new GUIXMLResult("IWNG6002E", null);
			}
			// The key includes the user name, so two users searching at once get separate tables;
			// client must not be null here.
			String key = "usersAndGroupsTable" + client.getUsername();
			CachedTableManager.getInstance().insertCachedTable(key, table);
			return new GUIXMLResult("IWNG6001I", null, tableKeyXML(key));
		} catch (CSMException e) {
			log.error("getUsersAndGroups", e.getMessage(), e);
			return new GUIXMLResult("IWNG6000E", null);
		}
	}

	private static void addUsers(CachedTable table, UserListResult list, int classification) {
		if (list == null || list.getNames() == null) {
			return;
		}
		for (String name : list.getNames()) {
			// The second column holds the classification, User.USER or User.GROUP, as text.
			Row row = new Row(new String[] { name, String.valueOf(classification) });
			row.setLinkedObject(new User(name, classification));
			table.addRow(row);
		}
	}

	/**
	 * Fills the table of the sessions, none of them selected.
	 */
	public GUIXMLResult getSessionsUserAccess(ClientProcessor client) {
		return sessionsTable(client, new String[0], false);
	}

	/**
	 * Fills the table of the sessions, those the user or group may operate selected.
	 */
	public GUIXMLResult getSessionsUserAccess(ClientProcessor client, String userName, int type) {
		CSMUserRole role = getRole(userName, type);
		// An operator's own sessions are selected, every session is selected for an Administrator,
		// and no session is selected for any other role or for no role.
		if (role instanceof SessionOperator) {
			return sessionsTable(client, ((SessionOperator) role).getSessions(), false);
		}
		return sessionsTable(client, new String[0], role instanceof Administrator);
	}

	private GUIXMLResult sessionsTable(ClientProcessor client, String[] selected, boolean all) {
		// A null selection is treated as none.
		List<String> selectedNames = Arrays.asList(selected == null ? new String[0] : selected);
		AllSessionsTable table = new AllSessionsTable(0, 2);
		for (Session session : getAllSessions()) {
			// Each known session becomes a row with its name and specific type, linked to its
			// Session object so selectedSessions can return it.
			Row row = new Row(new String[] { session.getSessionName(), session.getSessionSpecificType() });
			row.setLinkedObject(session);
			row.setSelected(all || selectedNames.contains(session.getSessionName()));
			table.addRow(row);
		}
		// Per-user key, as in getUsersAndGroups; the access-rights methods read the selected rows
		// back from it.
		String key = "allSessionsTable" + client.getUsername();
		CachedTableManager.getInstance().insertCachedTable(key, table);
		return new GUIXMLResult("IWNG3000I", new String[] { "" }, tableKeyXML(key));
	}

	/**
	 * @return the role the access control list gives the user or group, or null
	 */
	private CSMUserRole getRole(String name, int type) {
		// Reads the access control list UserHandler last held rather than asking the server.
		AccessControlListResult acl = UserHandler.getInstance().getLastACL();
		if (acl == null || acl.getAccessControlList() == null) {
			return null;
		}
		for (AccessControlListEntry entry : acl.getAccessControlList()) {
			// Name and principal type must both match, so a user and a group with the same name
			// are told apart; the first match wins.
			if (entry.getPrincipal().getName().equals(name) && entry.getPrincipal().getType() == type) {
				return acl.getRole(entry.getPrincipal());
			}
		}
		return null;
	}

	/**
	 * @return the role of the user or group and the sessions it may operate
	 */
	public GUIXMLResult getUserAccess(String userName, int type) {
		CSMUserRole role = getRole(userName, type);
		if (role == null) {
			return new GUIXMLResult("IWNG6003E", new String[] { userName });
		}
		StringBuffer xml = new StringBuffer();
		// Any role that is neither Administrator nor SessionOperator is reported as Monitor.
		String roleName = (role instanceof Administrator) ? "Administrator" : (role instanceof SessionOperator) ? "Operator" : "Monitor";
		xml.append(XMLUtils.createOpenTag("userAccess", new String[] { "name", userName, "group", String.valueOf(type == User.GROUP), "role", roleName }));
		if (role instanceof SessionOperator) {
			for (String session : ((SessionOperator) role).getSessions()) {
				xml.append(XMLUtils.createOpenTag("session", new String[] { "name", session })).append(XMLUtils.createCloseTag("session"));
			}
		}
		xml.append(XMLUtils.createCloseTag("userAccess"));
		return new GUIXMLResult("IWNG6001I", null, xml.toString());
	}

	/**
	 * Fills the table of the users and groups that have a role, kept up to date from the cache.
	 */
	public GUIXMLResult getDefinedUsers(ClientProcessor client) {
		AdministrationTable table = new AdministrationTable(0, 3);
		// Each cached user is added through itemAddedHandler rather than addRow.
		for (User user : UserHandler.getInstance().queryUsersFromCache()) {
			table.itemAddedHandler(user);
		}
		// Per-user key, like the other tables.
		String key = "adminTable" + client.getUsername();
		CachedTableManager.getInstance().insertCachedTable(key, table);
		return new GUIXMLResult("IWNG6001I", null, tableKeyXML(key));
	}

	private static Row[] selectedRows(String tableKey) {
		CachedTable table = CachedTableManager.getInstance().getCachedTable(tableKey);
		// A key with no stored table yields no rows, so the commands below then act on nobody.
		return (table == null) ? new Row[0] : table.getSelectedRows();
	}

	private static Session[] selectedSessions(String sessionTableKey) {
		List<Session> sessions = new ArrayList<Session>();
		for (Row row : selectedRows(sessionTableKey)) {
			// Rows whose linked object is not a Session are skipped.
			if (row.getLinkedObject() instanceof Session) {
				sessions.add((Session) row.getLinkedObject());
			}
		}
		return sessions.toArray(new Session[sessions.size()]);
	}

	/**
	 * Gives the users selected in the user table the access level to the sessions selected in the
	 * session table.
	 */
	public GUIXMLResult setAccessRights(ClientProcessor client, String level, String userTableKey, String sessionTableKey) {
		List<User> users = new ArrayList<User>();
		for (Row row : selectedRows(userTableKey)) {
			if (row.getLinkedObject() instanceof User) {
				users.add((User) row.getLinkedObject());
			}
		}
		// The command receives only the rows selected at this moment, and the response carries the
		// task id as its data.
		String id = run(client, new SetAccessRightsCommand(users.toArray(new User[users.size()]), selectedSessions(sessionTableKey), level));
		return new GUIXMLResult("IWNG6006I", null, id);
	}

	public GUIXMLResult setUserAccessRights(ClientProcessor client, String level, User user, String sessionTableKey) {
		// Queues the same command as setAccessRights, but for one user object given directly.
		String id = run(client, new SetAccessRightsCommand(user, selectedSessions(sessionTableKey), level));
		return new GUIXMLResult("IWNG6006I", null, id);
	}

	public GUIXMLResult createUser(ClientProcessor client, String username, String password, CSMUserRole role) {
		// Creating a user and changing a password also run as tasks, and the task id is the
		// result's data.
		return new GUIXMLResult("IWNG6006I", null, run(client, new CreateUserCommand(username, password, role)));
	}

	public GUIXMLResult changePassword(ClientProcessor client, String username, String currentPassword, String newPassword) {
		return new GUIXMLResult("IWNG6006I", null, run(client, new ChangePasswordCommand(username, currentPassword, newPassword)));
	}

	public GUIXMLResult removeUserAccess(ClientProcessor client, String userName, String group) {
		// group counts as a group when it is yes or true in any case; anything else, including
		// null, means a single user.
		User user = new User(userName, "yes".equalsIgnoreCase(group) || "true".equalsIgnoreCase(group) ? User.GROUP : User.USER);
		return new GUIXMLResult("IWNG6006I", null, run(client, new RemoveUserAccessCommand(user)));
	}

	public GUIXMLResult deleteUser(ClientProcessor client, String userName, String isGroup) {
		User user = new User(userName, "yes".equalsIgnoreCase(isGroup) || "true".equalsIgnoreCase(isGroup) ? User.GROUP : User.USER);
		return new GUIXMLResult("IWNG6006I", null, run(client, new DeleteUserCommand(user)));
	}

	// LDAP

	public GUIXMLResult getLdapConfig(ClientProcessor client) {
		try {
			LDAPConfigurationResult result = getClient(client).getUserMgr().getLDAPConfiguration();
			LDAPConfiguration config = result.getConfiguration();
			StringBuffer xml = new StringBuffer();
			if (config != null) {
				// The DN values pass through String.valueOf, and each address in the host list
				// becomes a host element with its host string and port.
				xml.append(XMLUtils.createOpenTag("ldapConfig", new String[] { "activeDirectory", String.valueOf(config.isActiveDirectory()),
						"baseDN", String.valueOf(config.getBaseDNForRegistry()), "bindDN", String.valueOf(config.getBindDNForRegistry()), "ssl",
						String.valueOf(config.isSsl()) }));
				for (java.net.InetSocketAddress host : config.getHosts()) {
					xml.append(XMLUtils.createOpenTag("host", new String[] { "name", host.getHostString(), "port", String.valueOf(host.getPort()) }))
							.append(XMLUtils.createCloseTag("host"));
				}
				xml.append(XMLUtils.createCloseTag("ldapConfig"));
			}
			// With no configuration on the server the data is empty, but the server's result is
			// still returned.
			return new GUIXMLResult(result, xml.toString());
		} catch (CSMException e) {
			log.error("getLdapConfig", e.getMessage(), e);
			// LDAP failures report IWNG6026E instead of the generic message.
			return new GUIXMLResult("IWNG6026E", null);
		}
	}

	public GUIXMLResult testLDAPConfig(ClientProcessor client, LDAPConfiguration config, byte[] cert) {
		try {
			// Tested right away with the given certificate bytes; only saving the configuration is
			// queued as a task.
			return new GUIXMLResult(getClient(client).getUserMgr().testLDAPConfiguration(config, cert));
		} catch (CSMException e) {
			log.error("testLDAPConfig", e.getMessage(), e);
			return new GUIXMLResult("IWNG6026E", null);
		}
	}

	public String saveLDAPConfig(ClientProcessor client, LDAPConfiguration config, byte[] cert) {
		return run(client, new SaveLDAPCommand(config, cert));
	}

	public GUIXMLResult removeLDAPConfig(ClientProcessor client) {
		try {
			return new GUIXMLResult(getClient(client).getUserMgr().removeLDAPConfiguration());
		} catch (CSMException e) {
			log.error("removeLDAPConfig", e.getMessage(), e);
			return new GUIXMLResult("IWNG6026E", null);
		}
	}
}
