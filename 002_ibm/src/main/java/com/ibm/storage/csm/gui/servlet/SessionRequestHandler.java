/*
 * Each public method is a GUI request named after it. It takes the copied parameters, the request
 * body and the client, and first looks up the session the session-name parameter names. There are
 * three kinds of answer: query runs a task to its end and answers its result; command queues a
 * task on the shared TaskManager and answers its id; server answers a session manager call. Every
 * non-error answer goes through respond, which fills the caller's inserts and formats
 * Response.xml. toXML turns maps, lists, arrays and objects with buildJSONMap into nested
 * elements. Copy-set tables are shared by key between the requests that fill them and the requests
 * that act on their selection.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.SessionMgrClientImpl;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.gui.tasks.AddCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.CreateSessionCommand;
import com.ibm.storage.csm.gui.tasks.ExportCSVDataCommand;
import com.ibm.storage.csm.gui.tasks.ExportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ImportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.MatchCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ModifySessionLocationTask;
import com.ibm.storage.csm.gui.tasks.ModifySessionPropertiesCommand;
import com.ibm.storage.csm.gui.tasks.MultiMatchCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.QueryChildMessages;
import com.ibm.storage.csm.gui.tasks.QueryCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.QueryCopySetsTableCommand;
import com.ibm.storage.csm.gui.tasks.QuerySessionCopySetsTableCommand;
import com.ibm.storage.csm.gui.tasks.QuerySessionDetails;
import com.ibm.storage.csm.gui.tasks.QuerySessionTypes;
import com.ibm.storage.csm.gui.tasks.RemoveCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.RemoveImportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSessionCommand;
import com.ibm.storage.csm.gui.tasks.RequeryPairStatesCommand;
import com.ibm.storage.csm.gui.tasks.RunSnapGroupCommand;
import com.ibm.storage.csm.gui.tasks.SetGroupNameCommand;
import com.ibm.storage.csm.gui.tasks.SetHardwareCGNamesCommand;
import com.ibm.storage.csm.gui.tasks.Task;
import com.ibm.storage.csm.gui.tasks.TaskManager;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * <p>This class is responsible for handling the requests on sessions and their copy sets. A query
 * runs its task to the end and answers its result; a command answers the id of its task, which
 * the GUI polls with the query request.
 */
public class SessionRequestHandler extends AbstractRequestHandler
{
	/**
	 * Shared by every handler instance: command submits tasks to it and query polls it.
	 */
	private static final TaskManager tasks = CSMSystem.getTaskManager();

	/** The role names of the subsystems of matchCopySets, in the order MatchCopySetsCommand reads them */
	private static final String[] ROLES = { "H1", "H2", "H3", "T1", "T2", "T3", "J1", "J2", "J3", "I1", "I2", "I3", "C1", "C2" };

	/** The option parameters and the names the options task reads them under */
	private static final String[][] OPTION_NAMES = { { FC_INCREMENTAL, ESSFCFlashCmdOption.INCREMENTAL.getText() },
			{ FC_PERSISTENT, ESSFCFlashCmdOption.PERSISTENT.getText() }, { FC_NBGC, ESSFCFlashCmdOption.NO_COPY.getText() },
			{ FC_ALLOW_PPRC, ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY.getOptionName() }, { FAIL_IF_TGT_ONLINE, "FAIL_IF_TGT_ONLINE" },
			{ RESET_SECONDARY_RESERVE, "RESET_SECONDARY_RESERVE" }, { FREEZE_STOP, "FREEZE_AND_STOP" }, { HSIB_CAPABLE, "HyperswapCapable" },
			{ HSIB_ENABLED, "HyperswapEnabled" }, { CONF_DATA_LOAD, "ConfigurationDataLoad" }, { PLANNED_SWAP, "PlannedSwapRecovery" },
			{ UNPLANNED_SWAP, "UnplannedSwapRecovery" } };

	// session views

	public String getSessions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Built from each session's overview map without running a task, so it shows the overviews
		// as they are now.
		StringBuffer xml = new StringBuffer();
		for (Session session : system.getAllSessions())
		{
			toXML(xml, "session", session.getOverview().buildJSONMap());
		}
		// The message part is empty; the data is one session element per session.
		return respond(xml.toString(), "", inserts);
	}

	public String SessionDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// A null part makes details answer the whole overview map under a session element.
		return details(parms, client, inserts, null);
	}

	public String roleView(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// roleView and sessionProgress answer the same field: the sequences entry of the overview
		// map.
		return details(parms, client, inserts, "sequences");
	}

	public String sessionProgress(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		return details(parms, client, inserts, "sequences");
	}

	public String SessionErrors(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Only the statusmessages entry of the overview, read after the details query has
		// completed.
		return details(parms, client, inserts, "statusmessages");
	}

	public String getSessionImage(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Only the image entry of the overview, rendered by toXML like any other value.
		return details(parms, client, inserts, "image");
	}

	public String getSiteNames(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Only the sites entry of the overview map.
		return details(parms, client, inserts, "sites");
	}

	public String getRoleList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// The session's roles under a roles element; no task is run.
		return (session == null) ? unknown(parms, client) : respond(toXML(new StringBuffer(), "roles", session.getRoles()).toString(), "", inserts);
	}

	/**
	 * The session's console messages newer than lastMessageId; with an id, the children of that
	 * message are read first.
	 */
	public String SessionMessages(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final Session session = system.getSession(getArg(parms, SESSION_NAME));
		// A missing or unknown session answers the error from unknown before any message is read.
		if (session == null)
			return unknown(parms, client);
		final String last = getArg(parms, LAST_MESSAGE_ID);
		String id = getArg(parms, ID);
		// The callable reads the messages after lastMessageId. Without an id it runs directly;
		// with one it runs after the QueryChildMessages task has completed. Either way its text is
		// the data of the answer.
		Callable<String> messages = () -> MessageHandler.getInstance().getNewSessionMessages(session.getSessionName(), last, client);
		// An id that is not a number makes Long.parseLong throw NumberFormatException out of this
		// method.
		return (id == null) ? respond(messages.call(), "", inserts)
				: query(client, new QueryChildMessages(Long.parseLong(id), sessionMgr(client)), messages, inserts);
	}

	public String getSessionTypes(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// The task result gives the messages; the XML is built after the task ends. For each
		// available type there is a sessionType element with name, shortName, type and numSites
		// attributes, then its roles, then one site element with role names per site.
		return query(client, new QuerySessionTypes(), () -> {
			StringBuffer xml = new StringBuffer();
			for (CopyRules rules : system.sessHandler.getAvailableSessionTypes())
			{
				xml.append(XMLUtils.createOpenTag("sessionType", new String[] { "name", rules.getName(), "shortName", rules.getShortName(), "type",
						rules.getType(), "numSites", String.valueOf(rules.getSessionSites().length) }));
				toXML(xml, "roles", rules.getRoles());
				for (SessionSiteRoleMap site : rules.getSessionSites())
				{
					toXML(xml.append(XMLUtils.createOpenTag("site", new String[] { "name", site.getSiteName() })), "roles", site.getRoleNames());
					xml.append(XMLUtils.createCloseTag("site"));
				}
				xml.append(XMLUtils.createCloseTag("sessionType"));
			}
			return xml.toString();
		}, inserts);
	}

	public String getNumSites(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String type = getArg(parms, SESSION_TYPE);
		for (CopyRules rules : system.sessHandler.getAvailableSessionTypes())
		{
			// Compared by short name. A missing type matches nothing and gets IWNG5019E, as does
			// an unknown one.
			if (rules.getShortName().equals(type))
				return respond(toXML(new StringBuffer(), "numSites", rules.getSessionSites().length).toString(), "", inserts);
		}
		return getErrorMessage("IWNG5019E", null, client, "getNumSites");
	}

	/** The locations given to the storage systems */
	public String getLocations(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// A TreeSet sorts and de-duplicates: locations B, A and B across the three kinds of system
		// answer A, then B. Systems without a location are left out.
		TreeSet<String> locations = new TreeSet<String>();
		for (StorageSystem[] systems : new StorageSystem[][] { hwManager.getAllESSDSStorageSystems(), hwManager.getAllSVCStorageSystems(),
				hwManager.getAllXIVStorageSystems() })
		{
			for (StorageSystem ss : systems)
			{
				if (ss.getLocation() != null)
					locations.add(ss.getLocation());
			}
		}
		return respond(toXML(new StringBuffer(), "locations", locations).toString(), "", inserts);
	}

	public String getSessionOptions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final String name = getArg(parms, SESSION_NAME);
		// server checks the session first, so the lambda runs only for a known one. The getOptions
		// part of the result is answered under options.
		return server(parms, client, inserts, "options", () -> sessionMgr(client).getOptions(name), "getOptions");
	}

	public String SessionCGDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final String name = getArg(parms, SESSION_NAME), role = getArg(parms, ROLE_NAME);
		// The role name may be null; it goes to the session manager as given.
		return server(parms, client, inserts, "specifics", () -> sessionMgr(client).getSequenceSpecifics(name, role), "getSeqSpecifics");
	}

	public String dataExposure(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final String name = getArg(parms, SESSION_NAME);
		// A null getter makes server write the whole CmdResult. toXML renders it through its
		// buildJSONMap if it has one.
		return server(parms, client, inserts, "rpo",
				() -> sessionMgr(client).getRPOHistory(name, getArg(parms, RPO_SEQUENCE), getArg(parms, RPO_START), getArg(parms, RPO_END)), null);
	}

	public String getSnapshotSpecifics(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final String name = getArg(parms, SESSION_NAME);
		// Unlike server, this checks the session itself and answers the snapshot info's long
		// message.
		if (system.getSession(name) == null)
			return unknown(parms, client);
		// The snapshot group parameter goes to the session manager as given, possibly null.
		SnapshotInfo info = sessionMgr(client).getSnapshotInfo(name, getArg(parms, SNAP_GROUP_ARG));
		StringBuffer xml = new StringBuffer();
		for (XIVSnapshot snapshot : info.getSnapshots())
		{
			// The attribute array alternates names and values. A snapshot without a master volume
			// gets an empty master attribute.
			xml.append(XMLUtils.createOpenTag("snapshot", new String[] { "volume", String.valueOf(snapshot.getSnapshotVolume()), "master",
					snapshot.getMasterVolume() == null ? "" : snapshot.getMasterVolume().getElementID() }));
			xml.append(XMLUtils.createCloseTag("snapshot"));
		}
		return respond(xml.toString(), MessageProvider.getLongMessageAsXML(client, info), inserts);
	}

	/**
	 * Fills the table of the pairs of a role pair; its key is the answer, its rows are read with
	 * cachedTableRequest.
	 */
	public String pairInfo(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME), role = getArg(parms, ROLE_NAME);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		if (role == null)
			return getErrorMessage("IWNG5004E", null, client, "pairInfo");
		// the key cachedTableRequest fills again when the table is gone
		String key = (getArg(parms, TABLE_KEY) == null) ? "PairsTable" + name + role : getArg(parms, TABLE_KEY);
		// With no table key, session S1 and role H1-H2 give the key PairsTableS1H1-H2. The range
		// and sort parameters pass through as given, possibly null.
		system.getPairInfo(client, name, role, key, getArg(parms, PAIR_START), getArg(parms, PAIR_STOP), getArg(parms, CachedTableManager.PRIM_SORT_COL),
				getArg(parms, CachedTableManager.SEC_SORT_COL), getArg(parms, CachedTableManager.SORT_DIR));
		// Only the key is answered, in an empty cachedTable element; the rows are not part of this
		// reply.
		return respond(XMLUtils.createOpenTag("cachedTable", new String[] { "key", key }) + XMLUtils.createCloseTag("cachedTable"), "", inserts);
	}

	public String exportRPOData(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// All parameters go to the export task unchanged; the answer is its task id.
		return (system.getSession(getArg(parms, SESSION_NAME)) == null) ? unknown(parms, client) : command(client, new ExportCSVDataCommand(parms));
	}

	// copy sets and their storage systems

	public String getSessionCopySetsTable(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// The default key is copySets followed by the session's string form and the user name, so
		// each user has one table per session.
		return (session == null) ? unknown(parms, client)
				: query(client, new QuerySessionCopySetsTableCommand(client, session, tableKey(parms, "copySets" + session, client)), null, inserts);
	}

	public String getSessionCopySetsList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// The filter may be null; it goes to the query task as given.
		return (session == null) ? unknown(parms, client) : query(client, new QueryCopySetsCommand(session, getArg(parms, FILTER)), null, inserts);
	}

	/** The copy sets of the session on the volumes of a subsystem */
	public String getSessionVolumeList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// Uses the same query task as getSessionCopySetsList, with the subsystem name in place of
		// the filter.
		return (session == null) ? unknown(parms, client) : query(client, new QueryCopySetsCommand(session, getArg(parms, LSS_NAME)), null, inserts);
	}

	public String getSessionCopySetsListTable(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// Fills the remove table that removeCopySets and csvRemoveImport use under the same
		// default key.
		return (session == null) ? unknown(parms, client)
				: query(client, new QueryCopySetsTableCommand(session, getArg(parms, FILTER), client, tableKey(parms, "removeCopySets" + session, client)),
						null, inserts);
	}

	public String getSessionSSList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME);
		// The session's storage systems from StorageDeviceHandler, answered as their element IDs
		// with the result's message.
		return (system.getSession(name) == null) ? unknown(parms, client) : respond(StorageDeviceHandler.getSystems(name), "storageSystems", client, inserts);
	}

	public String getSessionLSSList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME), device = getArg(parms, DEVICE_NAME);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		// The device is required; without it the answer is IWNG5002E. The session is checked
		// before the device.
		return (device == null) ? getErrorMessage("IWNG5002E", null, client, "getSessionLSSList")
				: respond(StorageDeviceHandler.getSubsystems(device, name), "subsystems", client, inserts);
	}

	/**
	 * Matches copy sets for the subsystems (or volumes) given per role (H1, H2 ...) into the add
	 * table of the key.
	 */
	public String matchCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		// subsystems[i] is the value of parameter ROLES[i]. With H1 and T1 given, indexes 0 and 3
		// are set and the rest stay null.
		String[] subsystems = new String[ROLES.length];
		for (int i = 0; i < ROLES.length; i++)
			subsystems[i] = getArg(parms, ROLES[i]);
		if (subsystems[0] == null)
			return getErrorMessage("IWNG5028E", null, client, "matchCopySets");
		// Fills the add table that addCopySets later reads under the same default key.
		return query(client, new MatchCopySetsCommand(session, subsystems, client, tableKey(parms, "addCopySets" + session, client)), null, inserts);
	}

	// session commands

	/**
	 * Creates a session of a type; sites are "site:location" entries.
	 */
	public String createSession(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME), type = getArg(parms, SESSION_TYPE);
		if (name == null || type == null)
			return getErrorMessage(name == null ? "IWNG5012E" : "IWNG5019E", null, client, "createSession");
		// Sites may be absent; the task then gets an empty array.
		String[] sites = parms.containsKey(SESSION_SITES) ? parms.get(SESSION_SITES) : new String[0];
		return command(client, new CreateSessionCommand(name, type, sites));
	}

	public String removeSession(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// The task gets the Session object, not its name; the answer is the task id.
		return (session == null) ? unknown(parms, client) : command(client, new RemoveSessionCommand(session));
	}

	/** Runs the session command that commandName names */
	public String sessionAction(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME), action = getArg(parms, COMMAND_NAME);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		// Unlike the other commands, the answer comes straight from runSessionCommand, and all
		// parameters are passed on to it.
		return (action == null) ? getErrorMessage("IWNG5011E", null, client, "sessionAction") : system.runSessionCommand(client, name, action, parms);
	}

	public String checkSessionCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		final String name = getArg(parms, SESSION_NAME), action = getArg(parms, COMMAND_NAME);
		// The getCmdPrompts part of the check result is answered under check.
		return server(parms, client, inserts, "check", () -> sessionMgr(client).checkCommand(name, action), "getCmdPrompts");
	}

	/**
	 * Sets the description and the options of the session; the options are the request's other
	 * parameters, under the names the options task reads.
	 */
	public String modifySessionOptions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		Map<String, String> names = new HashMap<String, String>();
		for (String[] name : OPTION_NAMES)
			names.put(name[0], name[1]);
		Hashtable<String, String> options = new Hashtable<String, String>();
		for (String parm : parms.keySet())
		{
			// Every parameter with a value becomes an option, except the page name, command,
			// session name and command text. A parameter listed in OPTION_NAMES, such as
			// FC_INCREMENTAL, is passed under its mapped name (for FC_INCREMENTAL, the text of
			// ESSFCFlashCmdOption.INCREMENTAL); any other parameter keeps its own name.
			if (getArg(parms, parm) != null && !Arrays.asList(PAGE_NAME, COMMAND, SESSION_NAME, COMMAND_TEXT).contains(parm))
				options.put(names.getOrDefault(parm, parm), getArg(parms, parm));
		}
		// putIfAbsent keeps a description the request sent. Otherwise the current description, or
		// an empty one, is sent again with the options.
		options.putIfAbsent(SESSION_DESCRIPTION, session.getDescription() == null ? "" : session.getDescription());
		return command(client, new ModifySessionPropertiesCommand(session, options));
	}

	/** Puts the sessions into the group groupName, or out of their group when isRemoval is true */
	public String setGroupName(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Only "true" in any case counts as removal. A missing or other value keeps the group
		// name, which may itself be null.
		String group = Boolean.parseBoolean(getArg(parms, SESSION_GROUP_NAME_REMOVE)) ? null : getArg(parms, SESSION_GROUP_NAME);
		// sessions runs twice and checks every session name given. No name, or any unknown one,
		// answers the unknown-session error.
		return sessions(parms, client) == null ? unknown(parms, client) : command(client, new SetGroupNameCommand(group, sessions(parms, client)));
	}

	/**
	 * Sets the consistency group names of the role pairs that fieldNames lists (comma separated);
	 * each name is the parameter of its role pair, e.g. H1-H2=name.
	 */
	public String setHardwareCGNames(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String fields = getArg(parms, FIELD_NAMES);
		if (fields == null)
			return getErrorMessage("IWNG5029E", null, client, "setHardwareCGNames");
		HashMap<String, String> names = new HashMap<String, String>();
		// E.g. fieldNames=H1-H2,H2-H3 with H1-H2=cgA gives {H1-H2=cgA, H2-H3=""}: a listed field
		// without a value becomes empty.
		for (String field : fields.split(","))
			names.put(field, getArg(parms, field) == null ? "" : getArg(parms, field));
		return sessions(parms, client) == null ? unknown(parms, client) : command(client, new SetHardwareCGNamesCommand(sessions(parms, client), names));
	}

	/** Sets the locations of the session's sites ("site:location" entries) */
	public String changeSessionLocation(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		// Sites default to an empty array, as in createSession.
		return command(client, new ModifySessionLocationTask(system, name, parms.containsKey(SESSION_SITES) ? parms.get(SESSION_SITES) : new String[0]));
	}

	/** Runs commandName on the snapshot groups of the session (snapGroups, comma separated) */
	public String submitSnapGroupCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME), action = getArg(parms, COMMAND_NAME), groups = getArg(parms, SNAP_GROUPS_ARG);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		if (action == null)
			return getErrorMessage("IWNG5011E", null, client, "submitSnapGroupCommand");
		// snapGroups=g1,g2 becomes [g1, g2]; no groups give an empty array. A missing command is
		// reported before this.
		return command(client, new RunSnapGroupCommand(new SnapGroupCommandContext(name, action, groups == null ? new String[0] : groups.split(","), null)));
	}

	public String requeryPairStates(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME);
		// Answers the id of the requery task for the named session.
		return (system.getSession(name) == null) ? unknown(parms, client) : command(client, new RequeryPairStatesCommand(name));
	}

	// copy set commands

	/** Matches the copy sets of the comma-separated ids into the add table of the key */
	public String multiMatchCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		String ids = getArg(parms, DEVICE_IDS);
		// The comma-separated ids go to the task as one string; without them the answer is
		// IWNG5020E.
		return (ids == null) ? getErrorMessage("IWNG5020E", null, client, "multiMatchCopySets")
				: command(client, new MultiMatchCopySetsCommand(session, ids, client, tableKey(parms, "addCopySets" + session, client)));
	}

	/** Adds the copy sets selected in the add table of the key */
	public String addCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		// Reads the table that matchCopySets, multiMatchCopySets or csvImport filled under the
		// same default key. A null table, or a table of another kind, answers IWNG6014E.
		CachedTable table = CachedTableManager.getInstance().getCachedTable(tableKey(parms, "addCopySets" + session, client));
		return (table instanceof AddCopySetTable) ? command(client, new AddCopySetsCommand(session.getSessionName(), ((AddCopySetTable) table).getSelectedCopySets()))
				: getErrorMessage("IWNG6014E", null, client, "addCopySets");
	}

	/** Removes the copy sets selected in the remove table of the key */
	public String removeCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		CachedTable table = CachedTableManager.getInstance().getCachedTable(tableKey(parms, "removeCopySets" + session, client));
		// Only "true" in any case sets force or soft; an absent parameter means false.
		return (table instanceof RemoveCopySetsTable) ? command(client, new RemoveCopySetsCommand(session.getSessionName(),
				((RemoveCopySetsTable) table).getSelectedCopySetIds(), Boolean.parseBoolean(getArg(parms, FORCE)), Boolean.parseBoolean(getArg(parms, SOFT))))
				: getErrorMessage("IWNG6014E", null, client, "removeCopySets");
	}

	/** Writes the copy sets of the session to a CSV file of the export folder; the task's output names it */
	public String exportCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		String name = getArg(parms, SESSION_NAME);
		if (system.getSession(name) == null)
			return unknown(parms, client);
		// The base folder is the parent of the export path made absolute. With the default
		// exportdir, that is the working directory.
		String baseDir = new File(CSMConfiguration.get("db.export.path", "exportdir")).getAbsoluteFile().getParent();
		String agent = client.getUserAgent();
		// Lines end in CR LF when the browser's user agent mentions Windows, else in LF.
		return command(client, new ExportCopySetsCommand(name, baseDir, agent != null && agent.contains("Windows") ? "\r\n" : "\n"));
	}

	/** Reads the copy sets to add from the CSV of the request body into the add table of the key */
	public String csvImport(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		// The request body, the raw POST text CSMServlet read, is the CSV. For a form post it is
		// empty.
		return (session == null) ? unknown(parms, client)
				: command(client, new ImportCopySetsCommand(csv(additionalArgs), tableKey(parms, "addCopySets" + session, client), session, client));
	}

	/** Reads the copy sets to remove from the CSV of the request body into the remove table of the key */
	public String csvRemoveImport(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		Session session = system.getSession(getArg(parms, SESSION_NAME));
		return (session == null) ? unknown(parms, client)
				: command(client, new RemoveImportCopySetsCommand(csv(additionalArgs), tableKey(parms, "removeCopySets" + session, client), session, client));
	}

	// how the requests run and answer

	/**
	 * Runs the task as the client's user.
	 *
	 * @return the task's id, which the GUI polls with the query request
	 */
	private static String command(ClientProcessor client, Task task)
	{
		// The user is set before the task is handed to the TaskManager.
		task.setUser(client);
		// The id addTask returns is both the answer of a command and what query polls on.
		return tasks.addTask(task);
	}

	/**
	 * Runs the task to its end and answers its messages with its output, or with the data read
	 * after it when data is given.
	 */
	private static String query(ClientProcessor client, Task task, Callable<String> data, Hashtable<String, String> inserts) throws Exception
	{
		String id = command(client, task);
		// Waits in 20 ms steps with no time limit, holding the request thread until the task
		// completes.
		while (!tasks.taskCompleted(id))
		{
			Thread.sleep(20);
		}
		// With data, the callable runs only after the task has completed. The messages always come
		// from the task result.
		String output = (data == null) ? tasks.getTaskOutput(id) : data.call();
		return respond(output, tasks.getTaskResult(client, id), inserts);
	}

	/**
	 * Answers the result of a server call on a known session: its message and the part of it the
	 * getter reads (the whole result without one) under the tag.
	 */
	private String server(Map<String, String[]> parms, ClientProcessor client, Hashtable<String, String> inserts, String tag, Callable<CmdResult> call,
			String getter) throws Exception
	{
		if (system.getSession(getArg(parms, SESSION_NAME)) == null)
			return unknown(parms, client);
		CmdResult result = call.call();
		// The getter is called by name through reflection, e.g. getOptions on the result. A
		// missing getter throws NoSuchMethodException out of this method.
		Object part = (getter == null) ? result : result.getClass().getMethod(getter).invoke(result);
		return respond(toXML(new StringBuffer(), tag, part).toString(), MessageProvider.getLongMessageAsXML(client, result), inserts);
	}

	private static String respond(HWQueryResult result, String tag, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
	{
		// Answers the element IDs of the hardware query under the tag, with the result's long
		// message.
		return respond(toXML(new StringBuffer(), tag, result.getElementIDs()).toString(), MessageProvider.getLongMessageAsXML(client, result), inserts);
	}

	private static String respond(String data, String messages, Hashtable<String, String> inserts) throws Exception
	{
		// The caller's inserts table is filled in place. The Response.xml template takes the data
		// and the messages from these two keys.
		inserts.put("${data}", data);
		inserts.put("${message}", messages);
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Answers the details of the session read now, whole or the part of their fields named.
	 */
	private String details(Map<String, String[]> parms, ClientProcessor client, Hashtable<String, String> inserts, final String part) throws Exception
	{
		final Session session = system.getSession(getArg(parms, SESSION_NAME));
		if (session == null)
			return unknown(parms, client);
		// The overview is read in the callable, after QuerySessionDetails has completed. A named
		// part missing from the map gives an empty element.
		return query(client, new QuerySessionDetails(session.getSessionName()), () -> {
			Map<String, Object> map = session.getOverview().buildJSONMap();
			return toXML(new StringBuffer(), part == null ? "session" : part, part == null ? map : map.get(part)).toString();
		}, inserts);
	}

	/**
	 * @return the error page of a request whose session is missing or not known
	 */
	private static String unknown(Map<String, String[]> parms, ClientProcessor client)
	{
		// IWNG5003E when no session name was given; IWNG3001E when the name matches no known
		// session.
		return getErrorMessage(getArg(parms, SESSION_NAME) == null ? "IWNG5003E" : "IWNG3001E", null, client, "session");
	}

	/**
	 * @return the sessions the request names, or null when one is not known
	 */
	private static String[] sessions(Map<String, String[]> parms, ClientProcessor client)
	{
		String[] names = parms.get(SESSION_NAME);
		// A null parameter array skips the loop and returns null, so a request with no session
		// name also counts as unknown.
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (system.getSession(names[i]) == null)
				return null;
		}
		return names;
	}

	/**
	 * @return the table key the request gives, else one of its own for the user
	 */
	private static String tableKey(Map<String, String[]> parms, String name, ClientProcessor client)
	{
		String key = getArg(parms, TABLE_KEY);
		// E.g. addCopySetsS1 for user u1 gives addCopySetsS1u1. A tableKey parameter replaces the
		// default entirely.
		return (key == null) ? name + client.getUsername() : key;
	}

	private static SessionMgrClientImpl sessionMgr(ClientProcessor client)
	{
		return (SessionMgrClientImpl) ConnectionFactory.getClient(client.getUsername()).getSessionMgr();
	}

	private static BufferedInputStream csv(String body)
	{
		// The body text is turned back into UTF-8 bytes so the import tasks can read it as a
		// stream.
		return new BufferedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Writes the value as XML elements: a map's entries (an entry whose key is no element name as
	 * an entry with that name) and the items of a list or array nest; an object with a JSON form is
	 * written as that form; any other value is text.
	 */
	private static StringBuffer toXML(StringBuffer xml, String tag, Object value)
	{
		// A tag that is a valid element name is used as is: key H1-H2 gives an H1-H2 element,
		// while key 1st gives an entry element with name 1st.
		boolean named = tag.matches("[A-Za-z_][\\w.-]*");
		xml.append(named ? XMLUtils.createOpenTag(tag) : XMLUtils.createOpenTag("entry", new String[] { "name", tag }));
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		else if (value != null && !(value instanceof Map || value instanceof Collection))
		{
			try
			{
				// An object with a public no-argument buildJSONMap is replaced by that method's
				// result. If the method is missing or throws, the object is written as text.
				value = value.getClass().getMethod("buildJSONMap").invoke(value);
			}
			catch (ReflectiveOperationException e)
			{
				// a plain value
			}
		}
		if (value instanceof Map)
		{
			// Each entry recurses with its key as the tag, so nested maps give nested elements.
			// Each list or array item becomes an item element.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				toXML(xml, String.valueOf(e.getKey()), e.getValue());
		}
		else if (value instanceof Collection)
		{
			for (Object item : (Collection<?>) value)
				toXML(xml, "item", item);
		}
		else if (value != null)
		{
			// The text is escaped; a null value leaves the element empty.
			xml.append(XMLUtils.escapeString(String.valueOf(value)));
		}
		return xml.append(XMLUtils.createCloseTag(named ? tag : "entry"));
	}
}
