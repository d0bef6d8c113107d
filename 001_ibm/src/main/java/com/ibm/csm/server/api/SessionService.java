package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResult;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.CommandSnapGroupOptions;
import com.ibm.csm.common.options.DeleteOptions;
import com.ibm.csm.common.options.DisbandOptions;
import com.ibm.csm.common.options.DuplicateOptions;
import com.ibm.csm.common.options.LockOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.OverwriteOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.options.UnlockOptions;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.CapacityTools;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.rest.options.OptionsEntry;
import com.ibm.replication.util.json.Json2Obj;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Represents a REST API for a session
 *
 */
@Path("/sessions")
public class SessionService {
	/**
	 * A reference to the SessionMgr object.
	 * Performs the requested command for us.
	 */
	private static final SessionMgr sessionMgr = CSM.getSessionMgr();

	/**
	 * API for retrieving the overviews of all sessions
	 * 
	 * @return the String message that will go back in the REST response
	 * @throws Exception 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessions() throws Exception {
		final String METHOD = "getSessions";
		Log.entry(this, METHOD);

		SessionList sl = sessionMgr.getSessionOverviews();
		List<Map<String,Object>> sessions = new ArrayList<>();
		// One map per session overview, kept in the order the manager returned them.
		for(SessionOverview overview : sl.getOverviews()){
			Map<String,Object> map = overview.buildJSONMap();
			sessions.add(map);
		}

		Log.exit(this, METHOD);
		return Obj2Json.toJson(sessions).serialize();
	}

	/**
	 * API for querying a session's state and triggering a session refresh
	 *
	 * @return the String message that will go back in the REST response
	 * @throws CSMException 
	 * @throws IOException 
	 */
	@PUT
	@Path("/{name}/requerystates")
	@Produces(MediaType.APPLICATION_JSON)
	public String requeryStates(@PathParam("name") String sessionName) throws CSMException, IOException {
		final String METHOD = "requerystates";
		Log.entry(this, METHOD);
		CmdResult result = sessionMgr.requeryStates(sessionName);

		Log.exit(this, METHOD);
		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * Module where the session is created
	 *
	 * @param sessionName
	 *            - name you want to give this session
	 * @param copyType
	 *            - type of copy you want to use
	 * @param description
	 *            - description for this session
	 * @return - the command result encoded in JSON
	 * @throws Exception 
	 */
	@PUT
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public String createSession(@PathParam("name") String sessionName, @FormParam("type") String copyType,
			@FormParam("description") String description) throws Exception {
		final String METHOD = "createSession";

		Log.entry(this, METHOD, sessionName, copyType, description);
		RMCmdResult result = sessionMgr.createSession(sessionName, copyType, description);
		
		String jsonResult = ServiceHelper.buildResultJSON(result);

		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}

	/**
	 * API for retrieving a session's information
	 * 
	 * @param sessionName
	 * @return the session information encoded in JSON
	 * @throws IOException 
	 */
	@GET
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionInfo(@PathParam("name") String sessionName) throws IOException {
		SessionInfo si = sessionMgr.getSessionInfo(sessionName);
		String jsonResult = Obj2Json.toJson(si.buildJSONMap()).serialize();
		return jsonResult;
	}

	/**
	 * Module where the session is destroyed
	 *
	 * @param sessionName
	 * @return - the command result encoded in JSON
	 * @throws Exception 
	 */
	@DELETE
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public String destroySession(@PathParam("name") String sessionName) throws Exception {
		final String METHOD = "destroySession";
		Log.entry(this, METHOD, sessionName);

		CmdResult result = sessionMgr.destroySession(sessionName);
		String jsonResult = ServiceHelper.buildResultJSON(result);

		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}

	/**
	 * Workhorse method for running a session command
	 *
	 * @param sessionName
	 * @param command
	 * @param options
	 * @throws IOException 
	 */
	@POST
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public String runSessionCmd(@PathParam("name") String sessionName, @FormParam("cmd") String command,
			@FormParam("options") String options) throws IOException {
		final String METHOD = "runSessionCmd";

		Log.entry(this, METHOD, sessionName + " " + command + " options = " + options);

		Options opt = null;

		// A missing or empty options field runs the command with null options. Otherwise the JSON
		// object goes through buildOption, which can also yield null.
		if (options != null && !options.isEmpty()) {
			JSONObject optionInJsonFormat = JSONObject.parse(options);
			opt = buildOption(optionInJsonFormat);
		}

		CmdResult result = sessionMgr.runCommand(sessionName, command, opt);

		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for retrieving a session's pair information
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @return an HTTP response with the pairs encoded in JSON
	 * @throws IOException 
	 */
	@GET
	@Path("/{name}/pairs/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response getPairInfo(@PathParam("name") String sessionName,
			@PathParam("seqname") String sequenceName) throws IOException {
		PairInfo pairInfo = sessionMgr.getPairInfo(sessionName, sequenceName);
		// On success the body is only the list of pair maps. On failure it is the PairInfo's own
		// map with status 400, so clients tell the two apart by status code.
		if (pairInfo.isSuccessful()) {
			List<Map<String, Object>> pairs = buildPairs(pairInfo);
			String jsonResult = Obj2Json.toJson(pairs).serialize();
			return javax.ws.rs.core.Response.ok().entity(jsonResult).build();
		} else {
			String jsonResult = Obj2Json.toJson(pairInfo.buildJSONMap()).serialize();
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(jsonResult)
					.build();
		}
	}

	/**
	 * API for checking commands for a session
	 * 
	 * @param sessionName
	 * @param cmd
	 * @throws IOException 
	 */
	@GET
	@Path("/{name}/checkcmd")
	@Produces(MediaType.APPLICATION_JSON)
	public String checkCommand(@PathParam("name") String sessionName, @QueryParam("cmd") String cmd) throws IOException {
		final String METHOD = "checkCommand";
		Log.entry(this, METHOD, sessionName, cmd);
		CheckCmdResult result = sessionMgr.checkCommand(sessionName, cmd);

		// The finally block logs the exit even when building or serializing the map throws.
		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for retrieving available commands for a session
	 * 
	 * @param sessionName
	 * @return the available commands as a JSON array
	 * @throws IOException 
	 */

	@GET
	@Path("/{name}/availablecommands")
	@Produces(MediaType.APPLICATION_JSON)
	public String getAvailableCommands(@PathParam("name") String sessionName) throws IOException {

		AvailableCmds avalCmds = sessionMgr.getAvailableCommands(sessionName);
		String[] cmds = avalCmds.getAvailCmds();
		// The available commands are sent as a plain JSON array of command names.
		return Obj2Json.toJson(cmds).serialize();
	}

	/**
	 * API for modifying a session's description
	 *
	 * @param sessionName
	 * @param newDescription
	 * @return - the command result encoded in JSON
	 * @throws IOException 
	 */
	@POST
	@Path("/{name}/description")
	@Produces(MediaType.APPLICATION_JSON)
	public String modifyDescription(@PathParam("name") String sessionName,
			@FormParam("description") String newDescription) throws IOException {
		final String METHOD = "modifyDescription";

		Log.entry(this, METHOD, newDescription);
		CmdResult result = sessionMgr.modifyDescription(sessionName, newDescription);

		Log.exit(this, METHOD);
		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for setting a session's group
	 *
	 * @param sessionName
	 * @param group
	 * @return - the command result encoded in JSON
	 * @throws Exception 
	 */
	@POST
	@Path("/{name}/group")
	@Produces(MediaType.APPLICATION_JSON)
	public String setSessionGroup(@PathParam("name") String sessionName, @FormParam("group") String group) throws Exception {
		final String METHOD = "setSessionGroup";

		Log.entry(this, METHOD, group);

		// setSessionGroup works on a list of sessions, so the one session named in the path is
		// wrapped in a single-element list.
		List<String> l = new ArrayList<>();
		l.add(sessionName);

		CmdResult result = sessionMgr.setSessionGroup(l, group);

		Log.exit(this, METHOD);
		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for getting all the copysets of a session
	 * 
	 * @param sessionName
	 * @return String
	 * @throws Exception 
	 */
	@GET
	@Path("/{name}/copysets")
	@Produces(MediaType.APPLICATION_JSON)
	public String getAllCopysets(@PathParam("name") String sessionName) throws Exception {
		CopysetInfo cs = sessionMgr.getAllCopysets(sessionName);
		return Obj2Json.toJson(buildCopySets(cs)).serialize();
	}

	/**
	 * Forwards command status events to the REST event listener with the
	 * given number.
	 */
	private class InternalRestCommandStatusListener implements CommandStatusListener {
		/**
		 * One listener is created per request that supplies a positive number. Every status event
		 * is posted unchanged under that number.
		 */
		private final int listenerNumber;

		public InternalRestCommandStatusListener(int listenerNumbner) {
			this.listenerNumber = listenerNumbner;
		}

		@Override
		public void commandStatusEvent(CommandStatusEvent event) {			
			EventListener.getEventListener().postEvent(listenerNumber, event);
		}
	}

	/**
	 * API for creating copysets for a session
	 * 
	 * @param copySetStr
	 *            - a list of copysets sorted in the format {[x,
	 *            y],[z,q],...,[a,b]}
	 * @throws IOException 
	 */
	@POST
	@Path("/{name}/copysets")
	@Produces(MediaType.APPLICATION_JSON)
	public String createCopysets(@PathParam("name") String sessionName, @FormParam("copysets") String copySetStr, @FormParam("listenernumber") int listenerNumber) throws IOException {
		final String METHOD = "createCopysets";

		Log.entry(this, METHOD, sessionName, copySetStr, listenerNumber);

		InternalRestCommandStatusListener listener = null;

		// Only a positive number gets status events. An absent listenernumber form field arrives
		// as 0, and the command then runs without a listener.
		if(listenerNumber > 0){
			listener = new InternalRestCommandStatusListener(listenerNumber);
		}

		JSONArray array = JSONArray.parse(copySetStr);

		List<CopySet> copysets = new ArrayList<>();

		// The form value is a JSON array of arrays of strings. Each inner array becomes one
		// copyset, with its element IDs added in order: [["a","b"],["c","d"]] creates two copysets
		// of two elements each. A non-array or non-string entry throws ClassCastException.
		for(Object o : array) {
			JSONArray jsonObj = (JSONArray) o;
			CopySet c = new CopySet();
			for(Object inner : jsonObj){
				String elementID = (String)inner;
				Element e = new Element(elementID);
				c.addElement(e);
			}
			copysets.add(c);
		}

		CopySet[] cpArray = copysets.toArray(new CopySet[copysets.size()]);

		CmdResult result = sessionMgr.createCopyset(sessionName, cpArray, listener);

		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for deleting copysets for a session
	 * 
	 * @param sessionName
	 * @param copysets
	 * @param force
	 * @param softDelete
	 * @throws IOException 
	 */
	@DELETE
	@Path("/{name}/{force}/{soft}/copysets")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String destroyCopyset(@PathParam("name") String sessionName,
			@FormParam("copysets") String copysets, @PathParam("force") boolean force,
			@PathParam("soft") boolean softDelete, @FormParam("listenernumber") int listenerNumber) throws IOException {
		// "force" and "soft" come from the path and are converted by JAX-RS as booleans, so any
		// text other than "true" (in any case) is false.
		final String METHOD = "destroyCopyset";

		Log.entry(this, METHOD, sessionName, copysets, force, softDelete, listenerNumber);

		InternalRestCommandStatusListener listener = null;

		// Same rule as createCopysets: a listener is only attached for a positive number.
		if(listenerNumber > 0){
			listener = new InternalRestCommandStatusListener(listenerNumber);
		}

		// Unlike createCopysets, this value is a flat JSON array of element ID strings, for
		// example ["a","c"].
		JSONArray array = JSONArray.parse(copysets);
		List<String> cps = new ArrayList<>();

		for(Object elementID : array){
			cps.add((String)elementID);
		}

		String[] arrayElementIDs = cps.toArray(new String[cps.size()]);

		CmdResult result = sessionMgr.destroyCopyset(sessionName, arrayElementIDs, force, softDelete, listener);

		Log.exit(this, METHOD, result);

		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for checking a SnapGroup command for a session
	 * 
	 * @param sessionName
	 * @param cmd
	 * @throws IOException 
	 */
	@POST
	@Path("/{name}/checksnapgroupcmd")
	@Produces(MediaType.APPLICATION_JSON)
	public String checkSnapGroupCommand(@PathParam("name") String sessionName, @FormParam("cmd") String cmd,
			@FormParam("groups") String groups,  @FormParam("options") String options) throws IOException {
		final String METHOD = "checkSnapGroupCommand";

		Log.entry(this, METHOD, sessionName, cmd, groups, options);

		String[] snapGroupName = ServiceHelper.convertToRealStringArray(groups);

		SnapGroupCommandContext context = getSnapGroupOptions(sessionName, cmd, snapGroupName, options);

		CheckCmdResult result = sessionMgr.checkSnapGroupCommand(context);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for returning the LSSOOS for a session and sequence, over a specified
	 * time frame
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param startTime
	 * @param endTime
	 * @return ExportHistoryCmdResult
	 * @throws IOException 
	 */
	@PUT
	@Path("/{name}/getlssooshistory/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getLSSOOSHistory(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName,
			@FormParam("starttime") String startTime, @FormParam("endtime") String endTime) throws IOException {
		final String METHOD = "getLSSOOSHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		ExportHistoryCmdResult result = sessionMgr.getLSSOOSHistory(sessionName, sequenceName, startTime, endTime);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for exporting the LSSOOS for a session and sequence, over a specified
	 * time frame
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param startTime
	 * @param endTime
	 * @return CSVExportCmdResult - encoded in JSON
	 * @throws IOException 
	 */
	@PUT																														   
	@Path("/{name}/exportlssooshistory/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String exportLSSOOSHistory(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName,
			@FormParam("starttime") String startTime, @FormParam("endtime") String endTime) throws IOException {
		final String METHOD = "exportLSSOOSHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		CSVExportCmdResult result = sessionMgr.exportLSSOOSHistory(sessionName, sequenceName,
				startTime, endTime);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for getting the CSV file for the RPO constraints for the specified
	 * session
	 * 
	 * @param sessionName
	 *            - name of the session
	 * @return a CSVExportConstraints
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/exportrpoconstraints")
	@Produces(MediaType.APPLICATION_JSON)
	public String exportRPOConstraints(@PathParam("name") String sessionName) throws IOException, CSMException {
		final String METHOD = "exportRPOConstraints";
		CSVExportConstraints result = sessionMgr.exportRPOConstraints(sessionName);
		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for returning the RPO for a session and sequence, over a specified
	 * time frame
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param startTime
	 * @param endTime
	 * @throws IOException 
	 */
	@PUT
	@Path("/{name}/getrpohistory/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getRPOHistory(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName,
			@FormParam("starttime") String startTime, @FormParam("endtime") String endTime) throws IOException {
		final String METHOD = "getRPOHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		ExportHistoryCmdResult result = sessionMgr.getRPOHistory(sessionName, sequenceName, startTime, endTime);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for exporting the RPO for a session and sequence, over a specified
	 * time frame
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param startTime
	 * @param endTime
	 * @return CSVExportCmdResult - encoded in JSON
	 * @throws IOException 
	 */
	@PUT
	@Path("/{name}/exportrpohistory/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String exportRPOHistory(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName,
			@FormParam("starttime") String startTime, @FormParam("endtime") String endTime) throws IOException {
		final String METHOD = "exportRPOHistory";

		Log.entry(this, METHOD, sessionName, sequenceName, startTime, endTime);

		CSVExportCmdResult result = sessionMgr.exportRPOHistory(sessionName, sequenceName,
				startTime, endTime);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for getting the last results of command
	 * 
	 * @param sessionName
	 * @param resultTypes
	 * @throws IOException 
	 */
	@GET
	@Path("/{name}/lastresults")
	public String getLastCommandResults(@PathParam("name") String sessionName,
			@QueryParam("types") String resultTypes) throws IOException {
		final String METHOD = "getLastCommandResults";
		Log.entry(this, METHOD, sessionName, resultTypes);

		int types[] = ServiceHelper.convertToRealIntArray(resultTypes);
		RMCmdResult result = sessionMgr.getLastCommandResults(sessionName, types);

		try {
			return Obj2Json.toJson(result.buildJSONMap()).serialize();
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * API for setting options for a session
	 * 
	 * @param sessionName
	 * @param optionList
	 * @throws Exception 
	 * @throws IOException 
	 */
	@PUT
	@Path("/{name}/options")
	public String setOptions(@PathParam("name") String sessionName, @FormParam("options") String optionList)
			throws Exception, IOException {
		final String METHOD = "SetOptions";

		Log.entry(this, METHOD, "Option List = " + optionList);

		JSONArray listofOptions = JSONArray.parse(optionList);

		// Each raw entry is traced before any conversion, so an entry that fails the cast below
		// has still been logged.
		for (int i = 0; i < listofOptions.size(); i++) {
			Log.trace(this, METHOD, "LISTPARSED=" + i + '=' + listofOptions.get(i));
		}
		// Build the options out of the JSON list; convert
		// through Json2Obj to get a com.ibm.csm.common.options.Options...
		Options options[] = new Options[listofOptions.size()];
		// The array keeps the order and size of the JSON list. An entry that buildOption cannot
		// translate stays null in its slot and is passed on that way.
		for (int i = 0; i < listofOptions.size(); i++) {
			JSONObject option = (JSONObject) listofOptions.get(i);
			options[i] = buildOption(option);
		}

		RMCmdResult result = sessionMgr.setOptions(sessionName, options);
		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * Converts one JSON option into a common Options. The JSON is first read as an OptionsEntry
	 * holding a class type and properties, and the properties are then converted to that class.
	 * Returns null when the entry has no class type, when the type is not an options class, or
	 * when the converted object is neither options kind. Callers can therefore receive null.
	 */
	private Options buildOption(JSONObject option) throws IOException {
		final String METHOD = "buildOption";
		Log.entry(this, METHOD, "Option = " + option.toString());

		// Convert the JSON option through Json2Obj
		// to get a com.ibm.csm.common.options.Options...

		OptionsEntry optionsEntry = Json2Obj.convert(option, OptionsEntry.class);
		if (optionsEntry.getClassType() != null) {
			// The type is checked before its properties are converted, so Json2Obj is only asked
			// to build classes assignable to one of the two Options types.
			if (!isOptionsType(optionsEntry.getClassType())) {
				Log.error(this, METHOD, "don't know how to translate type " + optionsEntry.getClassType());
				return null;
			}
			Object obj = Json2Obj.convert(optionsEntry.getProperties(), optionsEntry.getClassType());
			// REST-side options are turned into common options through build(). Common options are
			// returned as they are.
			if (obj instanceof com.ibm.replication.rest.options.Options) {
				com.ibm.replication.rest.options.Options options = (com.ibm.replication.rest.options.Options) obj;
				return options.build();
			} else if (obj instanceof Options) {
				return (Options) obj;
			} else {
				Log.error(this, METHOD, "don't know how to translate type " + obj.getClass());
			}
		}

		return null;
	}

	/**
	 * Determines whether the given class type denotes an options class
	 * 
	 * @param classType
	 *            a Class or a class name
	 * @return true if the type is an options type
	 */
	private boolean isOptionsType(Object classType) {
		Class<?> type;
		if (classType instanceof Class) {
			type = (Class<?>) classType;
		} else {
			try {
				// The class is loaded through this class's loader with initialize set to false, so
				// its static initializers do not run here. A name that cannot be found or linked
				// counts as not an options type.
				type = Class.forName(classType.toString(), false, getClass().getClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}
		// Either options hierarchy is accepted, matching the two branches in buildOption.
		return Options.class.isAssignableFrom(type)
				|| com.ibm.replication.rest.options.Options.class.isAssignableFrom(type);
	}

	@GET
	@Path("/{name}/options")
	public String getOptions(@PathParam("name") String sessionName) throws CSMException, IOException {
		List<Map<String,Object>> options = buildOptions(sessionMgr.getOptions(sessionName));
		String jsonResult = Obj2Json.toJson(options).serialize();
		return jsonResult;
	}

	/**
	 * Gets pair info using a copyset ID
	 * 
	 * @param sessionName
	 * @param copysetID
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/copysets/{id}/pairs")
	public String getPairInfoByCopyset(@PathParam("name") String sessionName, @PathParam("id") String copysetID)
			throws CSMException, IOException {
		List<Map<String,Object>> pairs = buildPairs(sessionMgr.getPairInfoByCopyset(sessionName, copysetID));
		String jsonResult = Obj2Json.toJson(pairs).serialize();
		return jsonResult;
	}

	/**
	 * Finds the copyset matches for the given element IDs
	 * 
	 * @param sessionName
	 *            the name of the session to process
	 * @return the copyset matches encoded in JSON
	 * @throws Exception 
	 */
	@POST
	@Path("/{name}/copysetmatches")
	public String getCopySetMatches(@PathParam("name") String sessionName,
			@FormParam("ids") String idsStr, @FormParam("listenernumber") int listenerNumber) throws Exception {
		final String METHOD = "getCopySetMatches";
		Log.entry(this, METHOD, sessionName);

		JSONArray array = JSONArray.parse(idsStr);
		List<String> ids = new ArrayList<>();

		for(Object o : array){
			String id = (String)o;
			ids.add(id);
		}

		InternalRestCommandStatusListener listener = null;

		// A listener is only attached for a positive number; 0 or an absent field means none.
		if(listenerNumber > 0){
			listener = new InternalRestCommandStatusListener(listenerNumber);
		}

		try {

			// Matching is done by the EC manager rather than the session manager, and the
			// listener, if any, is passed along to it.
			CopySetMatches matches = CSM.getECMgr().getCopySetMatches(sessionName, ids.toArray(new String[ids.size()]), listener);

			return Obj2Json.toJson(matches.buildJSONMap()).serialize();
		}
		finally{
			Log.exit(this, METHOD);
		} 
	}

	/**
	 * Obtain log events from a session
	 * 
	 * @param sessionName
	 *            the name of the session to process
	 * @param count
	 *            how many most recent log events to retrieve
	 * @return always null
	 * @throws CSMException
	 */
	public LogEventBundle getRecentSessionLogEvents(String sessionName, int count) throws CSMException {
		// Carries no HTTP annotation, so it is not a REST resource. It returns null whatever the
		// arguments.
		return null;
	}

	/**
	 * API for getting an overview of a session's sequence
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/sequences/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSequenceInfo(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName) throws CSMException, IOException {
		final String METHOD = "getSequenceInfo";
		Log.entry(this, METHOD, sessionName, sequenceName);

		SequenceInfo info = sessionMgr.getSequenceInfo(sessionName, sequenceName);

		Log.exit(this, METHOD);
		return Obj2Json.toJson(info.buildJSONMap()).serialize();
	}

	/**
	 * API for getting the specifics of a session's sequence
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/sequencespecs/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSequenceSpecifics(@PathParam("name") String sessionName, @PathParam("seqname") String sequenceName) throws CSMException, IOException {
		final String METHOD = "getSequenceSpecifics";
		Log.entry(this, METHOD);

		SequenceSpecificsResult ssResult = sessionMgr.getSequenceSpecifics(sessionName, sequenceName);
		SequenceSpecifics[] seq = ssResult.getSeqSpecifics();

		Map<String, Object> map = new HashMap<String, Object>();
		if (seq != null) {
			// Only the first entry of the specifics array is sent, wrapped together with the
			// session and sequence names.
			map = buildSequenceSpecifics(sessionName, sequenceName, seq[0] );
			Log.exit(this, METHOD);
			return Obj2Json.toJson(map).serialize();
		}
		// When the result carries no specifics array, the result object itself is returned,
		// serialized as a command result.
		return ServiceHelper.buildResultJSON(ssResult);
	}

	/**
	 * Retrieves the copysets of a session on a storage device
	 * 
	 * @param sessionName
	 * @param deviceName
	 * @param subSystemName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/copysets/{devicename}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionCopysetsByDevice(
			@PathParam("name") String sessionName,
			@PathParam("devicename") String deviceName,
			@QueryParam("subsystemname") String subSystemName) throws CSMException, IOException {
		CopysetInfo cs = sessionMgr.getSessionCopysetsByDevice(sessionName, deviceName, subSystemName);
		String jsonResult = Obj2Json.toJson(buildCopySets(cs)).serialize();
		return jsonResult;
	}

	/**
	 * Retrieves subsystems for a session
	 * 
	 * @param sessionName
	 * @param deviceName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/storagedevices/{devicename}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSubSystems(@PathParam("name") String sessionName,
			@PathParam("devicename") String deviceName) throws CSMException, IOException {
		String[] subsystems = sessionMgr.getSessionSubSystems(sessionName, deviceName).getDeviceNames();
		String jsonResult = Obj2Json.toJson(subsystems).serialize();
		return jsonResult;
	}

	/**
	 * gets the systems that are in the session
	 * 
	 * @param sessionName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/storagedevices")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSystems(@PathParam("name") String sessionName) throws CSMException, IOException {
		String[] systems = sessionMgr.getSessionSystems(sessionName).getDeviceNames();
		String jsonResult = Obj2Json.toJson(systems).serialize();
		return jsonResult;
	}

	/**
	 * gets the systems and their roles
	 * 
	 * @param sessionName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/storagedevices/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSystemsAndRoles(@PathParam("name") String sessionName) throws CSMException, IOException {
		List<Map<String, Object>> systemsAndRoles = buildSystemRoles(sessionMgr.getSessionSystemsAndRoles(sessionName));
		String jsonResult = Obj2Json.toJson(systemsAndRoles).serialize();
		return jsonResult;
	}

	/**
	 * retrieves the snapshot info for a session
	 * 
	 * @param sessionName
	 * @param groupName
	 * @throws IOException 
	 * @throws CSMException 
	 */
	@GET
	@Path("/{name}/snapshots/{groupname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSnapshotInfo(@PathParam("name") String sessionName, @PathParam("groupname") String groupName) throws CSMException, IOException {
		List<Map<String, Object>> snapshotInfo = buildSnapshots(sessionMgr.getSnapshotInfo(sessionName, groupName));
		String jsonResult = Obj2Json.toJson(snapshotInfo).serialize();
		return jsonResult;
	}

	/**
	 * Workhorse method for running a snapgroup command
	 * 
	 * @param sessionName
	 * @param cmd
	 * @param groups
	 * @param options
	 * @throws Exception 
	 */
	@POST
	@Path("/{name}/snapgroups")
	@Produces(MediaType.APPLICATION_JSON)
	public String runSnapGroupCommand(@PathParam("name") String sessionName, @FormParam("cmd") String cmd,
			@FormParam("groups") String groups, @FormParam("options") String options) throws Exception {
		final String METHOD = "runSnapGroupCommand";
		Log.entry(this, METHOD, sessionName, cmd, groups, options);

		String[] snapGroupName = ServiceHelper.convertToRealStringArray(groups);

		SnapGroupCommandContext context = getSnapGroupOptions(sessionName, cmd, snapGroupName, options);

		RMCmdResult result = sessionMgr.runSnapGroupCommand(context);

		Log.exit(this, METHOD, result);
		return ServiceHelper.buildResultJSON(result);
	}

	/**
	 * API for associating locations to a type of site
	 * 
	 * @param sessionName
	 * @param siteName
	 * @param locationNames
	 * @throws Exception 
	 */
	@POST
	@Path("/{name}/sites/{sitename}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String setLocationsForSite(@PathParam("name") String sessionName, @PathParam("sitename") String siteName,
			@FormParam("locations") String locationNames) throws Exception {
		final String METHOD = "setLocationForSite";

		Log.entry(this, METHOD, sessionName, siteName, locationNames);

		String[] names = ServiceHelper.convertToRealStringArray(locationNames);

		RMCmdResult result = sessionMgr.setLocationsForSite(sessionName, siteName, names);

		Log.exit(this, METHOD, result);

		return ServiceHelper.buildResultJSON(result);
	}


	// Helper methods

	/**
	 * Builds the pairs as a list of maps, one per pair, holding the pair's
	 * values for JSON serialization
	 * 
	 * @param pairInfo
	 * @throws IOException 
	 */
	private List<Map<String,Object>> buildPairs(PairInfo pairInfo) throws IOException {

		List<Map<String,Object>> pairList = new ArrayList<Map<String,Object>>();
		// Each pair becomes one flat map. A pair's last result, when present, is nested as a map
		// built by buildCmdResult.
		for (Pair pair : pairInfo.getPairs()) {
			String sourceID = pair.getSourceID();
			String targetID = pair.getTargetID();
			String sourceNickname = pair.getSourceNickname();
			String targetNickname = pair.getTargetNickname();
			String state = pair.getState();
			boolean isRecoverable = pair.isRecoverable();
			boolean isShadowing = pair.isShadowing();
			boolean isNew = pair.isNew();
			String timestamp = pair.getTimestamp();
			Map<String,Object> lastResult = null;
			// The last result is converted only when present, because buildCmdResult reads its
			// base date.
			if(pair.getLastResult() != null){
				lastResult = buildCmdResult(pair.getLastResult());
			}
			String copyset = pair.getCopyset();
			boolean isConsistent = pair.isConsistent();
			String pendingState = pair.getPendingState();
			String seqName = pair.getSeqName();

			// These keys are the JSON field names of each pair. They are sent exactly as spelled,
			// so renaming one changes the response shape.
			Map<String,Object> pairMap = new HashMap<String,Object>();
			pairMap.put("sourceid",sourceID);
			pairMap.put("targetid",targetID);
			pairMap.put("sourcenickname",sourceNickname);
			pairMap.put("targetnickname",targetNickname);
			pairMap.put("state",state);
			pairMap.put("isrecoverable",isRecoverable);
			pairMap.put("isshadowing",isShadowing);
			pairMap.put("isnew",isNew);
			pairMap.put("timestamp",timestamp);
			pairMap.put("copyset",copyset);
			pairMap.put("isconsistent",isConsistent);
			pairMap.put("pendingstate",pendingState);
			pairMap.put("seqname",seqName);
			// The "lastresult" key is left out entirely when the pair has no last result, rather
			// than sent as null.
			if(lastResult != null){
				pairMap.put("lastresult",lastResult);
			}
			pairList.add(pairMap);
		}

		return pairList;
	}

	/**
	 * Takes a CopysetInfo and converts it to a collection of Objects that
	 * contain the JSON representation of the CopySet.
	 * 
	 * @param copysetInfo
	 * @throws IOException 
	 */
	private List<Map<String,Object>> buildCopySets(CopysetInfo copysetInfo) throws IOException {
		List<Map<String,Object>> copysetList = new ArrayList<Map<String,Object>>();
		for (CopySet copySet : copysetInfo.getCopysets()) {
			copysetList.add(copySet.buildJSONMap());
		}
		return copysetList;
	}

	private Map<String,Object>[] buildElements(List<Element> elements) throws IOException{
		// Java cannot create an array of a generic type, so a raw HashMap array is created and the
		// unchecked warning is suppressed. The array has one slot per element, filled in list
		// order.
		@SuppressWarnings("unchecked")
		Map<String, Object>[] elementsMap = new HashMap[elements.size()];
		int index = 0;
		for(Element element : elements){
			elementsMap[index] = element.buildJSONMap();
			index++;
		}
		return elementsMap;
	}

	/**
	 * converts a CmdResult to a collection of JSON objects, and returns the
	 * collection
	 * 
	 * @param cmdResult
	 * @throws IOException 
	 */
	private Map<String,Object> buildCmdResult(CmdResult cmdResult) throws IOException {
		String key = cmdResult.getMsgKey();
		// The timestamp is sent as milliseconds since the epoch, taken from the result's base
		// date.
		long timestamp = cmdResult.getBaseDate().getTime();
		String inserts[] = cmdResult.getInserts();
		Map<String,Object> map = new HashMap<>();
		map.put("msg", key);
		map.put("timestamp",timestamp);
		map.put("inserts",inserts);
		return map;
	}

	/**
	 * Converts a SystemRoleInfo into a collection of objects that contains the
	 * JSON representation of the SystemRole
	 * 
	 * @param systemRoleInfo
	 * @throws IOException 
	 */
	private List<Map<String,Object>> buildSystemRoles(SystemRoleInfo systemRoleInfo) throws IOException {
		List<Map<String,Object>> systemRoleList = new ArrayList<Map<String,Object>>();
		List<SystemRole> systemRoles = systemRoleInfo.getDevices();
		// Each device becomes a map of system name, role text and role number.
		for (SystemRole systemRole : systemRoles) {
			Map<String,Object> systemRoleMap = new HashMap<String,Object>();
			String systemName = systemRole.getSystemName();
			String role = systemRole.getRole();
			int roleNumber = systemRole.getRoleNumber();

			systemRoleMap.put("systemname",systemName);
			systemRoleMap.put("role",role);
			systemRoleMap.put("rolenumber",roleNumber);

			systemRoleList.add(systemRoleMap);
		}
		return systemRoleList;
	}

	/**
	 * Converts an OptionsInfo object into a collection of JSON Options objects
	 * and returns the collection
	 * 
	 * @param optionsInfo
	 * @throws IOException 
	 */
	private List<Map<String,Object>> buildOptions(OptionsInfo optionsInfo) throws IOException {
		List<Map<String,Object>> optionsList = new ArrayList<>();
		Options options[] = optionsInfo.getOptions();
		// One map per option, in the order the manager returned them; each option builds its own
		// map.
		for (int i = 0; i < options.length; i++) {
			Map<String,Object> optionsMap = options[i].buildJSONMap();
			optionsList.add(optionsMap);
		}
		return optionsList;
	}

	/**
	 * Converts a SnapshotInfo Object into a collection of objects that contain
	 * the JSON representation of the XIVSnapshot
	 * 
	 * @param snapshotInfo
	 */
	private List<Map<String,Object>> buildSnapshots(SnapshotInfo snapshotInfo) {
		List<Map<String, Object>> xivSnapshotList = new ArrayList<Map<String, Object>>();
		Collection<XIVSnapshot> xivSnapshots = snapshotInfo.getSnapshots();
		for (XIVSnapshot xivSnapshot : xivSnapshots) {
			Map<String,Object> elementMap = xivSnapshot.getMasterVolume().buildJSONMap();
			Map<String,Object> xivVolumeMap = buildXIVVolume(xivSnapshot.getSnapshotVolume());
			Capacity capacity = xivSnapshot.getSnapshotCapacity();
			String defaultUnits = capacity.getDefaultUnits();
			String specificType = capacity.getSpecificType();
			// The track count is derived from the capacity by CapacityTools and is sent alongside
			// the raw value and its units.
			long trackCnt = CapacityTools.getTracks(capacity);
			String type = capacity.getType().toString();
			long capacityValue = capacity.getValue();

			XIVSnapGroup xivSnapGroup = xivSnapshot.getSnapGroup();
			String snapGroupName = xivSnapGroup.getName();
			// The deletion priority, like the capacity type above, is sent as its toString() text.
			String deletionPriority = xivSnapGroup.getDeletionPriority().toString();
			Date timestamp = xivSnapGroup.getTimestamp();
			int volumeCnt = xivSnapGroup.getVolumeCount();

			// These keys are the JSON field names of each snapshot and are sent exactly as
			// spelled. The master volume uses its own map, and the snapshot volume uses
			// buildXIVVolume.
			Map<String,Object> xivSnapshotMap = new HashMap<String,Object>();
			xivSnapshotMap.put("mastervolume",elementMap);
			xivSnapshotMap.put("xivvolume",xivVolumeMap);
			xivSnapshotMap.put("defaultunits",defaultUnits);
			xivSnapshotMap.put("specifictype",specificType);
			xivSnapshotMap.put("trackcnt",trackCnt);
			xivSnapshotMap.put("type",type);
			xivSnapshotMap.put("capacity",capacityValue);
			xivSnapshotMap.put("snapgroupname",snapGroupName);
			xivSnapshotMap.put("deletionprioity",deletionPriority);
			xivSnapshotMap.put("timestamp",timestamp);
			xivSnapshotMap.put("volumecnt",volumeCnt);

			xivSnapshotList.add(xivSnapshotMap);
		}
		return xivSnapshotList;
	}

	/**
	 * Converts and XIVVolume into a collection of objects and returns the
	 * collection of objects
	 * 
	 * @param xivVolume
	 */
	private Map<String,Object> buildXIVVolume(XIVVolume xivVolume) { 
		String capacity = xivVolume.getCapacity();
		String cgId = xivVolume.getCgId();
		String cgName = xivVolume.getCgName();
		String creator = xivVolume.getCreator();
		String creatorCategory = xivVolume.getCreatorCategory();
		String deletionPriority = xivVolume.getDeletePriority();
		String id = xivVolume.getId();
		String internal = xivVolume.getInternal();
		String locked = xivVolume.getLocked();
		String lockedByPool = xivVolume.getLockedByPool();
		String masterID = xivVolume.getMasterId();
		String masterName = xivVolume.getMasterName();
		String mirrrored = xivVolume.getMirrored();
		String modified = xivVolume.getModified();
		String msecMcTime = xivVolume.getMsecMctime();
		String name = xivVolume.getName();
		String pool = xivVolume.getPool();
		String poolName = xivVolume.getPoolName();
		String remoteCopyUID = xivVolume.getRemoteCopyUid();
		String serial = xivVolume.getSerial();
		String sgName = xivVolume.getSgName();
		String sgSnapshotof = xivVolume.getSgSnapshotOf();
		String shortlivedIo = xivVolume.getShortLivedIo();
		String volumeSize = xivVolume.getSize();
		String sizeMib = xivVolume.getSizeMiB();
		String snapshotof = xivVolume.getSnapshotOf();
		String snapshotofUid = xivVolume.getSnapshotOfUid();
		String snapshotSerial = xivVolume.getSnapshotSerial();
		String snapshotTime = xivVolume.getSnapshotTime();
		String snapshotTimeOnMaster = xivVolume.getSnapshotTimeOnMaster();
		String usedCapacity = xivVolume.getUsedCapacity();
		String usedCapacityMib = xivVolume.getUsedCapacityMiB();
		String volume = xivVolume.getVolume();
		String wwn = xivVolume.getWwn();

		// All volume fields are sent as strings under the keys spelled here. Renaming a key
		// changes the field name in the response.
		Map<String,Object> xivVolumeMap = new HashMap<String,Object>();
		xivVolumeMap.put("capacity",capacity);
		xivVolumeMap.put("cgid",cgId);
		xivVolumeMap.put("cgname",cgName);
		xivVolumeMap.put("creator",creator);
		xivVolumeMap.put("creatorcategory",creatorCategory);
		xivVolumeMap.put("deletionpriority",deletionPriority);
		xivVolumeMap.put("id",id);
		xivVolumeMap.put("internal",internal);
		xivVolumeMap.put("locked",locked);
		xivVolumeMap.put("lockedbypool",lockedByPool);
		xivVolumeMap.put("masterid",masterID);
		xivVolumeMap.put("mastername",masterName);
		xivVolumeMap.put("mirrrored",mirrrored);
		xivVolumeMap.put("modified",modified);
		xivVolumeMap.put("msecmctime",msecMcTime);
		xivVolumeMap.put("name",name);
		xivVolumeMap.put("pool",pool);
		xivVolumeMap.put("poolname",poolName);
		xivVolumeMap.put("remotecopyuid",remoteCopyUID);
		xivVolumeMap.put("serial",serial);
		xivVolumeMap.put("sgname",sgName);
		xivVolumeMap.put("sgsnapshotof",sgSnapshotof);
		xivVolumeMap.put("shortlivedio",shortlivedIo);
		xivVolumeMap.put("volumesize",volumeSize);
		xivVolumeMap.put("sizemib",sizeMib);
		xivVolumeMap.put("snapshotof",snapshotof);
		xivVolumeMap.put("snapshotofuid",snapshotofUid);
		xivVolumeMap.put("snapshotserial",snapshotSerial);
		xivVolumeMap.put("snapshottime",snapshotTime);
		xivVolumeMap.put("snapshottimeonmaster",snapshotTimeOnMaster);
		xivVolumeMap.put("usedcapacity",usedCapacity);
		xivVolumeMap.put("usedcapacitymib",usedCapacityMib);
		xivVolumeMap.put("volume",volume);
		xivVolumeMap.put("wwn",wwn);

		return xivVolumeMap;
	}


	/**
	 * Converts a sequence specific into a Collection of objects and returns the
	 * collection of objects
	 * 
	 * @param seq
	 * @throws IOException 
	 */
	private Map<String,Object> buildSequenceSpecifics(String sessionName, String sequenceName, SequenceSpecifics seq) throws IOException {
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("sessionname", sessionName);
		map.put("sequencename", sequenceName);
		
		if (seq instanceof GMESSSequenceSpecifics) {
			GMESSSequenceSpecifics gmESS = (GMESSSequenceSpecifics) seq;
			QueryAsyncMasterStatusResult result = gmESS.getGMSpecifics();
			int AsyncPPRCState = result.getAsyncPPRCState();
			int CGIntervalTime = result.getConsistencyGroupIntervalTime();
			Long currentRPO = result.getCurrentRPO();
			Long currentTime = result.getCurrentTime();
			int fatalReasonCode = result.getFatalReasonCode();
			Long formationTimeLastSuccessfulCG = result.getFormationTimeForLastSuccessfulCG();
			String masterEssname = result.getMasterEssName();
			int masterLss = result.getMasterLss();
			int masterSsid = result.getMasterSsid();
			int numberofSucessfulCGs = result.getNumberOfSuccessfulCGs();
			int numberofUnsuccessfulAttempts = result.getNumberOfUnsuccessfulAttempts();
			int numberOfUnsuccessfulCGs = result.getNumberOfUnsuccessfulCGs();
			int queryTimeIntervalSecs = result.getQueryTimeIntervalSecs();
			int sessionNumber = result.getSessionNumber();
			int totalNumberOfSuccessfulConsistencyGroups = result.getTotalNumberOfSuccessfulConsistencyGroups();
			int totalNumberOfUnsuccessfulConsistencyGroups = result.getTotalNumberOfUnsuccessfulConsistencyGroups();

			// "sequenceSpecificType" tells the client which set of keys follows: 1 for GM ESS, 2
			// for MM SVC, 3 for GM SVC, 4 for XIV.
			map.put("sequenceSpecificType",1);
			map.put("asyncpprcstate", AsyncPPRCState);
			map.put("cgintervaltime", CGIntervalTime);
			map.put("currentRPO", currentRPO);
			map.put("currenttime", currentTime);
			map.put("fatalreasoncode", fatalReasonCode);
			map.put("formationtimelastsuccessfulcg", formationTimeLastSuccessfulCG);
			map.put("masteressname", masterEssname);
			map.put("masterLss", masterLss);
			map.put("masterSsid", masterSsid);
			map.put("numberofSucessfulcgs", numberofSucessfulCGs);
			map.put("numberofunsuccessfulattempts", numberofUnsuccessfulAttempts);
			map.put("numberofunsuccessfulcgs", numberOfUnsuccessfulCGs);
			map.put("querytimeintervalsecs", queryTimeIntervalSecs);
			map.put("sessionnumber", sessionNumber);
			map.put("maxCGDrainTime",result.getMaxCGDrainTime());
			map.put("maxCoordTime",result.getMaxCoordTime());
			map.put("subordinateArrayString",result.getSubordinateArrayString());
			map.put("successfulPercentage", result.getSuccessfulPercentage());
			map.put("totalNumberOfSuccessfulConsistencyGroups", totalNumberOfSuccessfulConsistencyGroups);
			map.put("totalNumberOfUnsuccessfulConsistencyGroups", totalNumberOfUnsuccessfulConsistencyGroups);
		}
		else if (seq instanceof MMSVCSequenceSpecifics || seq instanceof GMSVCSequenceSpecifics) {
			// Both the MM and the GM SVC specifics are read through the MMSVCSequenceSpecifics
			// view. This cast holds only while GMSVCSequenceSpecifics is a MMSVCSequenceSpecifics;
			// any other type reaching this branch throws ClassCastException.
			MMSVCSequenceSpecifics mmSVC = (MMSVCSequenceSpecifics) seq;
			String clusters[] = mmSVC.getClusters();
			String listOfClusters = " ";
			for (String cluster : clusters) {
				listOfClusters += cluster + ",";
			}
			// Drops the trailing comma added in the loop but keeps the leading space: clusters
			// {"A","B"} build " A,B," and this leaves " A,B". With no clusters, the single leading
			// space is the character removed.
			listOfClusters = listOfClusters.substring(0, listOfClusters.length() - 1);

			String tgtClusters[] = mmSVC.getTgtClusters();
			String listOfTgtClusters = " ";
			for (String cluster : tgtClusters) {
				listOfTgtClusters += cluster + ",";
			}
			// Same trimming for the target clusters: {"C"} builds " C," and becomes " C".
			listOfTgtClusters = listOfTgtClusters.substring(0, listOfTgtClusters.length() - 1);

			String ioGroup = mmSVC.getIoGroup();
			String type = mmSVC.getTypeStr(mmSVC.getType());

			map.put("iogroup", ioGroup);
			map.put("type", type);
			map.put("clusters", listOfClusters);
			map.put("tgtclusters", listOfTgtClusters);


			// GM SVC specifics send the MM fields above plus query interval and exposure time with
			// type code 3. Plain MM SVC specifics get code 2.
			if(seq instanceof GMSVCSequenceSpecifics){
				GMSVCSequenceSpecifics gmsvc = (GMSVCSequenceSpecifics) mmSVC;
				Long expTime = gmsvc.getExposureTime();
				map.put("queryInterval",gmsvc.getQueryInterval());
				map.put("exposureTime",expTime);
				map.put("sequenceSpecificType", 3);
			}
			else{
				map.put("sequenceSpecificType",2);
			}
		}
		else if (seq instanceof XIVSequenceSpecifics) {
			XIVSequenceSpecifics xiv = (XIVSequenceSpecifics) seq;
			String h1BoxID = xiv.getH1BoxID();
			// Each pool is nested as its own JSON map rather than flattened into this one.
			Map<String,Object> h1Pool = xiv.getH1Pool().buildJSONMap();
			String h2BoxID = xiv.getH2BoxID();
			Map<String,Object> h2Pool = xiv.getH2Pool().buildJSONMap();

			map.put("sequenceSpecificType",4);
			map.put("h1boxid", h1BoxID);
			map.put("h1pool", h1Pool);
			map.put("h2boxid", h2BoxID);
			map.put("h2pool", h2Pool);
		}
		else {
			// Any other specifics type is sent as a generic result map under "results", and no
			// "sequenceSpecificType" key is set.
			Map<String, Object> resultMap = ServiceHelper.buildResultMap(seq);
			map.put("results", resultMap);
		}

		return map;
	}

	/**
	 * Maps a snap group command name to its options object. Names are matched exactly and
	 * case-sensitively, including the space in "Set Priority". An unknown name leaves the options
	 * null in the context. The command name must not be null, since equals is called on it.
	 */
	private SnapGroupCommandContext getSnapGroupOptions(String sessionName, String commandName,
			String[] snapGroupNames, String options) throws IllegalArgumentException {
		CommandSnapGroupOptions userInputOptions = null;
		if (commandName.equals("Delete")) {
			userInputOptions = new DeleteOptions();
		} else if (commandName.equals("Disband")) {
			userInputOptions = new DisbandOptions();
		} else if (commandName.equals("Duplicate")) {
			userInputOptions = new DuplicateOptions();
		} else if (commandName.equals("Lock")) {
			userInputOptions = new LockOptions();
		} else if (commandName.equals("Unlock")) {
			userInputOptions = new UnlockOptions();
		} else if (commandName.equals("Overwrite")) {
			userInputOptions = new OverwriteOptions();
		} else if (commandName.equals("Rename")) {
			// Only Rename and Restore receive the raw options string, and Set Priority parses it.
			// The other commands ignore it.
			userInputOptions = new RenameOptions(options);
		} else if (commandName.equals("Restore")) {
			userInputOptions = new RestoreOptions(options);
		} else if (commandName.equals("Set Priority")) {
			// The options string must be a decimal integer here. Otherwise Integer.parseInt throws
			// NumberFormatException, which is the IllegalArgumentException this method declares.
			userInputOptions = new ChangePriorityOptions(XIVDeletionPriority.fromInt(Integer.parseInt(options)));
		}
		SnapGroupCommandContext context = new SnapGroupCommandContext(sessionName, commandName, snapGroupNames,
				userInputOptions);
		return context;
	}
}
