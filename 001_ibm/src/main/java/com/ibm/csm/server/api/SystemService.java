/*
 * Exposes a JAX-RS resource under /system that turns HTTP requests into calls on the session
 * manager, the HA manager, the alert agent, the user manager and the system manager, and turns
 * each result into JSON through its buildJSONMap method or ServiceHelper plus Obj2Json. Every
 * endpoint works through one statically held session manager or looks up the other managers from
 * CSM on each call. The event endpoints follow a fixed order: a POST registers a listener in the
 * shared EventListener and returns a queue URL and number, repeated DELETEs on that queue URL
 * collect pending events, and a DELETE on a listener path removes the listener by its number. The
 * class also extends Thread, so makeLogPackage can start a fresh instance whose run method builds
 * the log package apart from the request.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.CopyRulesManager;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.notification.AlertNotification;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.replication.hw.Volume;
import com.ibm.replication.util.json.Obj2Json;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/system")
public class SystemService extends Thread
{
    /**
     * Fetched once when the class is initialized and shared by every instance, including the
     * threads that makeLogPackage starts; because it is static final, whatever CSM returned at
     * that moment is used for the life of the class.
     */
    private static final SessionMgr sessionMgr = CSM.getSessionMgr();
    /**
     * Base type given to the bare Element in isVolumeInUse, so that the Volume built from it is
     * typed as a volume and not left untyped.
     */
    private static final String TYPE_VOLUME = "VOL";
    
    /**
     * Lists every copy rule the session manager offers as a two-key map, in the order of the rules
     * array; a rule with name N and short name S becomes {"shortname": S, "name": N}, and an empty
     * rules array yields an empty JSON list.
     */
    @GET
    @Path("/sessiontypes")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionTypes() throws Exception
    {
    	CopyRulesResult result = sessionMgr.getAvailableCopyRules();
        CopyRules[] rules = result.getRules();
        List<Map<String,String>> types = new ArrayList<Map<String, String>>();
        for (CopyRules r : rules) 
        {
        	Map<String,String> map = new HashMap<String,String>();
        	String name = r.getName();
        	String shortName = r.getShortName();
        	map.put("shortname", shortName);
        	map.put("name", name);
        	types.add(map);
        }
    	
        return Obj2Json.toJson(types).serialize();
    }

    /**
     * Hands the client's API version to the session manager and returns its verdict as JSON; if
     * the apiversion query parameter is missing, JAX-RS binds the primitive int to 0, so the check
     * runs against version 0.
     */
    @GET
    @Path("/checkcompatibility")
    @Produces(MediaType.APPLICATION_JSON)
    public String checkCompatibility(@QueryParam("apiversion") int clientApiVersion) 
    throws IOException
    {
		CheckCompatibilityResult result = sessionMgr.checkCompatibility(clientApiVersion);
		return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    /**
     * A token takes precedence over credentials: with a non-empty authtoken the parcel carries
     * only the token and any username or password sent with it is ignored, and otherwise the
     * parcel carries the username and password exactly as received, possibly null.
     */
    @POST
    @Path("/authenticateuser")
    @Produces(MediaType.APPLICATION_JSON)
    public String authenticateUser(@FormParam("authuser") String username, @FormParam("authpass") String password, @FormParam("authtoken") String token) 
    throws IOException
    {
    	final String METHOD = "authenticateUser";
    	// Only the username goes to the entry trace; the password and token are not passed to the
    	// log.
    	Log.entry(this, METHOD, username);
    	AuthenticationParcel authParcel;
    	// An empty token string counts as absent, so a form that sends authtoken="" still falls
    	// back to username and password.
    	if (token != null && !token.isEmpty()) {
    		authParcel = new AuthenticationParcel(token);
    	}
    	else {
    		authParcel = new AuthenticationParcel(username, password);
    	}
    	AuthenticationResult result = UserMgr.getUserMgr().authenticate(authParcel);
    	Log.exit(this, METHOD, result);
		return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    /**
     * Returns the session mapping for one volume, optionally narrowed to the session types listed
     * in the sessiontypes query parameter.
     */
    @GET
    @Path("/volumes/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionInfoByVolume(@PathParam("id") String volumeID, @QueryParam("sessiontypes") String sessionTypes)
    throws CSMException, IOException
    {
        final String METHOD = "getSessionInfoByVolume";
        Log.entry(this, METHOD, "parameter sessiontypes = " + sessionTypes);

        ArrayList<String> lstSessionTypes = null;
        // Without sessiontypes the list stays null and the session manager receives null rather
        // than an empty list, so the two cases reach it differently.
        if (sessionTypes != null) {
        	// For "A,B", where A is a known short name and B is not, the list becomes the full
        	// name of A followed by B unchanged; tokens are not trimmed, so the space in "A, B"
        	// stays part of the second name and of its lookup.
        	String[] types = sessionTypes.split(",");
        	lstSessionTypes = new ArrayList<String>();
        	for (String type : types) {
        		// accept short names as well as full session type names
        		String possibleFullName = CopyRulesManager.shortNameToFullName(type);
        		if (possibleFullName != null)
        			lstSessionTypes.add(possibleFullName);
        		else
        			lstSessionTypes.add(type);
        	}
        }
        SessionVolumeMapResult result = sessionMgr.getSessionInfoByVolume(volumeID, lstSessionTypes);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
	/**
     * Maps the given comma-separated volume IDs to their sessions.
     * @param volumeIDs
     * @return
     * @throws CSMException
     * @throws IOException
     */
    @POST
    @Path("/volumes/")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionsByVolume(@FormParam("volumeids") String volumeIDs)
    throws CSMException, IOException
    {
    	// The volumeids form field is split on commas without trimming; "v1,,v2" gives three
    	// entries, with an empty string in the middle, while a missing field passes a null array
    	// to the session manager.
    	final String METHOD = "getSessionsByVolume";
    	Log.entry(this, METHOD, "parameter volumeids = " + volumeIDs);
    	String[] volumes = null;
    	if (volumeIDs != null) 
    	{
    		volumes = volumeIDs.split(",");
    	}
    	VolumeSessionMapping result = sessionMgr.getSessionsByVolume(volumes);
    	Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
     
	/**
     * Gets the sessions for a storage system.
     * @param systemName
     * @param activeSessions
     * @return
     * @throws CSMException
     * @throws IOException
     */
    @GET
    @Path("/storagesystems/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionsByStorageSystem(@PathParam("id") String systemName, @QueryParam("activesessions") boolean activeSessions) 
    throws CSMException, IOException
    {
		// When the activesessions query parameter is absent it binds to false. The response shape
		// depends on the result: an error gives the status object from ServiceHelper, while
		// success gives a JSON array with one map per session overview, in the order of the
		// overviews array.
		final String METHOD = "getSessionsByStorageSystem";
		List<Map<String, Object>> sessions = new ArrayList<Map<String, Object>>();
		SessionList sessionList = sessionMgr.getSessionsByStorageSystem(systemName, activeSessions);
        // Entry is not traced in this method, so only the exit appears in the log on both
        // branches.
        if (sessionList.isError()) {
            Log.exit(this, METHOD);
        	return ServiceHelper.buildResultJSON(sessionList);
        }
        else 
        {
        	// An empty overviews array yields an empty JSON array, which is different from the
        	// error object above.
        	SessionOverview[] sessionOverviews = sessionList.getOverviews();
        	for (SessionOverview sessionOverview: sessionOverviews) {
                Map<String,Object> map = sessionOverview.buildJSONMap();
        		sessions.add(map);
        	}
        }
        Log.exit(this, METHOD);
        return Obj2Json.toJson(sessions).serialize();
    }
    
	/**
	 * Answers with a bare JSON boolean rather than a result object, so callers get no message key
	 * or status fields from this endpoint.
	 */
	@GET
	@Path("/volumes/{id}/isinuse")
	@Produces(MediaType.APPLICATION_JSON)
	public String isVolumeInUse(@PathParam("id") String id)
	throws Exception
	{
    	final String METHOD = "isVolumeInUse";
    	Log.entry(this, METHOD, id);
    		
		// Only the id and the base type are set on the Element, so the in-use check can depend on
		// nothing but those two values.
		Element element = new Element(id);
		element.setBaseType(TYPE_VOLUME);
		Volume volume = new Volume(element);
		
		boolean inUse = sessionMgr.isVolumeInUse(volume);
        Log.exit(this, METHOD);
    
   	    return Obj2Json.serializeBoolean(inUse);
	}

    /**
     * Retrieve the last 'count' top level log events.
     * The events are returned in JSON format.
     * 
     * @param count The number of top level log events to retrieve.
     * @param sessionName Can either be null or the name of a session.
     * A non-null value indicates that only log events for that particular session should be retrieved.
     * A null value indicates that log events for all sessions are to be retrieved.
     * @return The last 'count' top level log events in JSON format.
     * @throws CSMException
     * @throws IOException
     */
    @GET
    @Path("/logevents")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRecentTopLevelLogEvents(@QueryParam("count") int count, @QueryParam("session") String sessionName) throws CSMException, IOException
    {
        // Without the session query parameter, events for all sessions are returned; an empty
        // string is not null, so session= with no value takes the per-session branch with the name
        // "". A missing count binds to 0.
        final String METHOD = "getRecentTopLevelLogEvents";
        LogEventBundle logEventBundle = null;
        if (sessionName == null)
        {
            logEventBundle = sessionMgr.getRecentTopLevelLogEvents(count);
        }
        else
        {
            logEventBundle = sessionMgr.getRecentSessionLogEvents(sessionName, count);
        }
        Log.exit(this, METHOD);
        
        // A null bundle from either branch would fail here with an exception, and the exit trace
        // above has already been written by then.
        return Obj2Json.toJson(logEventBundle.buildJSONMap()).serialize();
    }

    /**
     * Retrieve the log event bundle for the specified event number.
     * The results are returned in JSON format.
     *      
     * @param eventNumber The event for which the log should be retrieved.
     * @return The log event bundle in JSON format.
     * @throws CSMException
     * @throws IOException
     */
    @GET
    @Path("/logevents/{eventnumber}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogEventBundle(@PathParam("eventnumber") long eventNumber) throws CSMException, IOException
    {
        // The eventnumber path segment must parse as a long; under JAX-RS a segment that does not
        // convert is answered with 404 before this method runs.
        final String METHOD = "getLogEventBundle";
        LogEventBundle logEventBundle = sessionMgr.getLogEventBundle(eventNumber);
        Log.exit(this, METHOD);
        
        return Obj2Json.toJson(logEventBundle.buildJSONMap()).serialize();
    }
    
    @GET
    @Path("/heartbeat")
    @Produces(MediaType.APPLICATION_JSON)    
    public String getHeartbeat() throws CSMException, IOException
    {
        // Reads the heartbeat setting through the session manager and returns its result map as
        // JSON.
        final String METHOD = "getHeartbeat";
        Log.entry(this, METHOD);
        GetHeartbeatResult result = sessionMgr.getHeartbeat();
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    @POST
    @Path("/heartbeat")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setHeartbeat(@FormParam("heartbeat") boolean heartbeat) throws CSMException, IOException
    {
        // A request without the heartbeat form field binds the primitive to false, so it is passed
        // on exactly as an explicit false would be.
        final String METHOD = "setHeartbeat";
        Log.entry(this, METHOD, heartbeat);
        CmdResult result = sessionMgr.setHeartbeat(heartbeat);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    @PUT
    @Path("/backupdatabase")
    @Produces(MediaType.APPLICATION_JSON)    
    public String backupDatabase() throws CSMException, IOException
    {
        // Starts a database backup through the session manager on PUT and returns the command
        // result as JSON.
        final String METHOD = "backupdatabase";
        Log.entry(this, METHOD);
        CmdResult result = sessionMgr.backupDatabase();
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    @GET
    @Path("/backupdatabase")
    @Produces(MediaType.APPLICATION_JSON)    
    public String getDatabaseBackups(@Context UriInfo uriInfo) throws CSMException, IOException
    {
        // Builds the status map for the backup listing and adds a "backups" list with one
        // {"backup": URL, "size": text} entry per file, in the order of the file list.
        final String METHOD = "getDatabaseBackups";
        Log.entry(this, METHOD);
        FileListResult result = sessionMgr.getDatabaseBackups();
        Map<String, Object> map = ServiceHelper.buildResultMap(result);
        List<File> files = result.getFiles();
        Map<File, Capacity> capacities = result.getCapacities();
        ArrayList<Map<String, String>> backups = new ArrayList<Map<String, String>>();
        URI baseuri = uriInfo.getBaseUri().resolve("..");
        for (File file : files)
        {
            URI uri = baseuri.resolve(file.getPath());
            String size = "";
            // A file with no entry in the capacities map still appears, with size "" rather than
            // being dropped.
            Capacity capacity = capacities.get(file);
            Map<String , String> m = new HashMap<String, String>();
            m.put("backup", uri.toURL().toString());
            if (capacity != null)
                size = capacity.toString();
            m.put("size", size);
            backups.add(m);
        }
        map.put("backups", backups);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(map).serialize();
    }

    @GET
    @Path("/logpackages")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogPackages() throws CSMException, IOException
    {
        // Passes null where the overload below passes its path id; both return the session
        // manager's list as a JSON array of strings.
        final String METHOD = "getLogPackages";
        Log.entry(this, METHOD);
        List<String> logpackages = sessionMgr.getLogPackages(null);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logpackages).serialize();
    }

    @GET
    @Path("/logpackages/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogPackages(@PathParam("id") String logfileName) throws CSMException, IOException
    {
        // The id segment is URL-decoded by JAX-RS before it reaches the session manager as the log
        // file name.
        final String METHOD = "getLogPackages(id)";
        Log.entry(this, METHOD);
        List<String> logpackages = sessionMgr.getLogPackages(logfileName);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logpackages).serialize();
    }

    /**
     * Starts building a log package in the background and returns at once.
     * 
     * @return
     * @throws CSMException
     * @throws IOException
     */
    @PUT
    @Path("/logpackages")
    @Produces(MediaType.APPLICATION_JSON)    
    public String makeLogPackage() throws CSMException, IOException
    {
        // Responds at once with a fixed message key and does not wait for the build, so a failure
        // during the build never reaches this response and shows up only in the log written by
        // run. Each call starts its own thread, so two requests can run two builds at the same
        // time.
        final String METHOD = "makeLogPackage";
        Log.entry(this, METHOD);
        (new SystemService()).start();
        CmdResult result = new CmdResult();
        result.setMsgKey("IWNR6027I");
        Log.exit(this, METHOD);
		return ServiceHelper.buildResultJSON(result);
    }
    
    /**
     * Builds the log package in a separate thread so as not to block the request.
     */
    @Override
    public void run() {
        // Runs on the thread that makeLogPackage starts and uses the shared static session
        // manager. Only CSMException is caught and logged; on success, only the result's message
        // key is traced.
        final String METHOD = "run makeLogPackage()";
        Log.entry(this, METHOD);
		try {
			CmdResult result = sessionMgr.makeLogPackage();
	        Log.trace(this, METHOD, result.getMsgKey());
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
		}
        Log.exit(this, METHOD);
    }
    

    public LicenseResult queryLicense() throws CSMException
    {
    	return null;
    }

    public LicenseResult updateLicense(String licenseKey) throws CSMException
    {
    	return null;    	
    }
    
    /**
     * Records a log message built from the given message key and inserts.
     * @param msgKey
     * @param inserts
     * @return
     * @throws IOException
     */
    @PUT
    @Path("/logevents")
    @Produces(MediaType.APPLICATION_JSON)
    public String recordLogMessage(@FormParam("key") String msgKey, @FormParam("inserts") String inserts)
    throws IOException
    {
        // The inserts form field is converted by ServiceHelper into a string array and paired with
        // the key in a CmdResult, which the session manager records; the finally block writes the
        // exit trace even when recording throws.
        final String METHOD = "recordLogMessage";
        Log.entry(this, METHOD);
        String[] realInserts = ServiceHelper.convertToRealStringArray(inserts);
        CmdResult cmdResult = new CmdResult(msgKey, realInserts);
        try {
        	return ServiceHelper.buildResultJSON(sessionMgr.recordLogMessage(cmdResult));
        } finally {
	        Log.exit(this, METHOD);
        }
    }

    /**
     * Registers a session-overview listener with no filter and returns the 202 response that
     * addListener builds.
     */
    @POST
    @Path("/events/listeners/sessionoverview")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionOverviewListener(@Context Request r, @Context UriInfo uriInfo)
    throws Exception
    {
        final String METHOD = "addSessionOverviewListener";
        Log.entry(this, METHOD);
        try {
            return addListener(uriInfo, SessionOverviewEvent.class, null);
        } finally {
            Log.exit(this, METHOD);
        }
    }
    
    private Response addListener(UriInfo uriInfo, Class<? extends CSMEvent> clazz, String filter)
    throws IOException
    {
        final String METHOD = "addListener";
        Log.entry(this, METHOD, clazz.getCanonicalName(), filter);
		// The filter is null for all registrations except session-info listeners, which pass the
		// session name from the path.
		int listenerIndex = EventListener.getEventListener().addListener(clazz, filter);
		// The queue URL points at getEvents, so the number a client receives is the id it must
		// later use both to poll and to remove.
		URI uri = uriInfo.getBaseUriBuilder().path("system/events/queues/" + listenerIndex).build();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("location", uri.toURL().toString());
        result.put("number", Integer.toString(listenerIndex));
        String body = Obj2Json.toJson(result).serialize();
		Log.exit(this, METHOD, uri.toString());
		return Response.status(Response.Status.ACCEPTED).header("location", uri).entity(body).build();
    }
    
    /**
     * Registers a command-status listener with no filter.
     */
    @POST
    @Path("/events/listeners/commandstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCommandStatusListener(@Context UriInfo uriInfo)
    throws Exception
    {
        final String METHOD = "addCommandStatusListener";
        Log.entry(this, METHOD);
        try {
        	return addListener(uriInfo, CommandStatusEvent.class, null);
        } finally {
	        Log.exit(this, METHOD);
        }
    }

    /**
     * Removal goes by number alone; the listener kind in the path is not checked against the kind
     * that was registered. The reply is 202 with no body in every case that returns normally.
     */
    @DELETE
    @Path("events/listeners/commandstatus/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeCommandStatusListener(@PathParam("id") int id)
    throws Exception
    {
        final String METHOD = "addCommandStatusListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }

    /**
     * The session path segment becomes the filter for the session-info listener.
     */
    @POST
    @Path("/events/listeners/sessioninfo/{session}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionInfoListener(@Context UriInfo uriInfo, @PathParam("session") String session)
    throws Exception
    {
        final String METHOD = "addSessionInfoListener";
        Log.entry(this, METHOD);
    	try {
    		return addListener(uriInfo, SessionInfoEvent.class, session);
    	} finally {
            Log.exit(this, METHOD);
    	}
    }
    
    /**
     * Registers a log-event listener with no filter.
     */
    @POST
    @Path("events/listeners/logevent")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addLogEventListener(@Context UriInfo uriInfo)
    throws Exception
    {
        final String METHOD = "addLogEventListener";
        Log.entry(this, METHOD);
        try {
        	return addListener(uriInfo, LogEvent.class, null);
        } finally {
	        Log.exit(this, METHOD);
        }
    }

    /**
     * Registers an RPO-alert listener with no filter.
     */
    @POST
    @Path("events/listeners/sessionrpoalert")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionRPOAlertListener(@Context UriInfo uriInfo)
    throws Exception
    {
        final String METHOD = "addSessionRPOAlertListener";
        Log.entry(this, METHOD);
        try {
        	return addListener(uriInfo, SessionRPOAlertEvent.class, null);
        } finally {
	        Log.exit(this, METHOD);
        }
    }
    
    /**
     * Registers a listener for HA overview events with no filter.
     */
    @POST
    @Path("events/listeners/hastatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addHAStatusListener(@Context UriInfo uriInfo)
    throws Exception
    {
        final String METHOD = "addHAStatusListener";
        Log.entry(this, METHOD);
        try {
        	return addListener(uriInfo, HaOverviewEvent.class, null);
        } finally {
	        Log.exit(this, METHOD);
        }
    }
    
    /**
     * Removes by number only, as the other remove endpoints do, and answers 202.
     */
    @DELETE
    @Path("events/listeners/hastatus/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeHAStatusListener(@PathParam("id") int id)
    throws Exception
    {
        final String METHOD = "removeHAStatusListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }
    
    @DELETE
    // the misspelt path of earlier releases stays for the clients that use it
    @Path("events/listeners/{kind: sessionrpoalert|sessoinrpoalert}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSessionRPOAlertListener(@PathParam("id") int id)
    throws Exception
    {
        // The kind segment only decides which spelling matches; the method binds nothing but id.
        final String METHOD = "removeSessionRPOAlertListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }
    
    @DELETE
    @Path("events/listeners/logevent/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeLogEventListener(@PathParam("id") int id)
    throws Exception
    {
        // Removes the log-event listener with the given number and answers 202.
        final String METHOD = "removeSessionOverviewListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }
    
    @DELETE
    @Path("/events/listeners/sessionoverview/{id}")
    public Response removeSessionOverviewListener(@PathParam("id") int id)
    throws Exception
    {
        final String METHOD = "removeSessionOverviewListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }
    
    /**
     * The session segment must be present for the path to match but is not bound, so only id
     * decides which listener is removed.
     */
    @DELETE
    @Path("events/listeners/sessioninfo/{session}/{id}")
    public Response removeSessionInfoListener(@PathParam("id") int id)
    throws Exception
    {
        final String METHOD = "removeSessionInfoListener";
        Log.entry(this, METHOD);
    	EventListener.getEventListener().removeListener(id);
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();
    }
    
    @DELETE
    @Path("/events/queues/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getEvents(@PathParam("id") int id)
    throws IOException
    {
        // Served on DELETE at the queue URL that addListener returned. The pending events for
        // listener id come from pollEvents, and the exit trace records how many were returned.
        final String METHOD = "getEvents";
        Log.entry(this, METHOD, id);
        		
		List<CSMEvent> list = EventListener.getEventListener().pollEvents(id);
		String result = buildEventList(list);
        Log.exit(this, METHOD, list.size());
        
        return result;
    }
    
    /**
     * Converts each event to its JSON map in list order; an empty list serializes to "[]".
     */
    private String buildEventList(List<CSMEvent> list)
    throws IOException
    {
        List<Object> newList = new ArrayList<Object>();
        for (CSMEvent e : list)
        {
        	Object obj = e.buildJSONMap();
        	newList.add(obj);
        }
        return Obj2Json.toJson(newList).serialize();
    }
    
	/**
	 * The try/finally covers only serialization, so the exit trace is written when serialization
	 * throws but not when getHAStatus throws.
	 */
	@GET
	@Path("/ha")
	@Produces(MediaType.APPLICATION_JSON)
	public String getHAStatus() throws IOException
	{
        final String METHOD = "getHAStatus";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        HAStatusResult result = haMgr.getHAStatus();
        try {
            String out = Obj2Json.toJson(result.buildJSONMap()).serialize();
            return out;
        } finally {
	        Log.exit(this, METHOD);
        }
	}

    /**
     * Finds the server by a linear scan of the current HA status, using exact, case-sensitive host
     * name equality; if several match, the last one wins, and if none match, null goes to
     * removeHaServer.
     */
    @PUT
    @Path("/ha/removeHaServer/{haServer}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String removeHaServer(@PathParam("haServer") String haServer) throws CSMException, IOException
    {
        final String METHOD = "removeHaServer";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        HAStatusResult status = haMgr.getHAStatus();
        HAServerInfo[] servers = status.getServerInfo();
        HAServerInfo serverToRemove = null;
        for (HAServerInfo server : servers)
        {
        	if (server.getServerHostName().equals(haServer))
        		serverToRemove = server;
        }
        CmdResult result = haMgr.removeHaServer(serverToRemove);
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * Asks the HA manager to take over and returns its command result through ServiceHelper.
     */
    @PUT
    @Path("/ha/takeover")
    @Produces(MediaType.APPLICATION_JSON)    
    public String haTakeover() throws CSMException, IOException
    {
        final String METHOD = "haTakeover";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.haTakeover();
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * JAX-RS chooses between this method and the next by the number of path segments: two segments
     * supply the active server and its HA port as a string, and one segment supplies only the
     * server.
     */
    @PUT
    @Path("/ha/setServerAsStandby/{activeServer}/{activeHAPort}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setServerAsStandby(@PathParam("activeServer") String activeServer, @PathParam("activeHAPort") String activeHAPort) throws CSMException, IOException
    {
        final String METHOD = "setServerAsStandby";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setServerAsStandby(activeServer, activeHAPort);
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * The port-less variant shares its METHOD trace name with the one above, so log entries do not
     * show which one ran.
     */
    @PUT
    @Path("/ha/setServerAsStandby/{activeServer}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setServerAsStandby(@PathParam("activeServer") String activeServer) throws CSMException, IOException
    {
        final String METHOD = "setServerAsStandby";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setServerAsStandby(activeServer);
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * The standby server and username come from the path and the password from the form body; the
     * overload below adds a port segment and is chosen by JAX-RS when that fourth segment is
     * present.
     */
    @PUT
    @Path("/ha/setStandbyServer/{standbyServer}/{standbyUsername}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setStandbyServer(@PathParam("standbyServer") String standbyServer,@PathParam("standbyUsername") String standbyUsername, @FormParam("standbyPassword") String standbyPassword) 
    throws CSMException, IOException
    {
        final String METHOD = "setStandbyServer";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setStandbyServer(standbyServer, standbyUsername, standbyPassword);
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    @PUT
    @Path("/ha/setStandbyServer/{standbyServer}/{standbyUsername}/{standByPort}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setStandbyServer(@PathParam("standbyServer") String standbyServer,@PathParam("standbyUsername") String standbyUsername, @FormParam("standbyPassword") String standbyPassword, @PathParam("standByPort") String standByPort) 
    throws CSMException, IOException
    {
        // Same as above, with the port passed as the string taken from the path.
        final String METHOD = "setStandbyServer";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setStandbyServer(standbyServer, standbyUsername, standbyPassword, standByPort);
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * Asks the HA manager to reconnect; its result type, RMCmdResult, is sent through the same
     * ServiceHelper builder as the other command results.
     */
    @PUT
    @Path("/ha/reconnect")
    @Produces(MediaType.APPLICATION_JSON)    
    public String reconnect() throws CSMException, IOException
    {
        final String METHOD = "reconnect";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        RMCmdResult result = haMgr.reconnect();
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result);
    }

    @GET
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)    
    public String getSMTPConfiguration() throws CSMException, IOException
    {
    	// Shares its map building with setSMTPConfiguration, so reads and updates return the same
    	// field set.
    	return buildSMTPConfigResultJSON();
    }

    @PUT
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)    
    public String setSMTPConfiguration(@FormParam("host") String host, @FormParam("port") String portStr, @FormParam("replyto") String replyto) throws CSMException, IOException
    {
        // The port is passed on as the raw form string, leaving parsing and range checks to the
        // alert agent; the reply describes the configuration held in the returned result, not the
        // values that were submitted.
        AlertNotification agent = CSM.getAlertAgent();
        Map<String,Object> map = new HashMap<String,Object>(); 
        SMTPConfigResult result = agent.setSMTPServer(host, portStr, replyto);
        map = buildSMTPConfigMapFromResult(result);
        return Obj2Json.toJson(map).serialize();
    }

    @DELETE
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)    
    public String removeSMTPConfiguration() throws CSMException, IOException
    {
        // Returns only the status fields, with no server, port or replyto keys.
        AlertNotification agent = CSM.getAlertAgent();
        CmdResult result = agent.removeSMTPServer();
        Map<String,Object> map = ServiceHelper.buildResultMap(result);
        return Obj2Json.toJson(map).serialize();
    }

    @GET
    @Path("/notification/email/recipient")
    @Produces(MediaType.APPLICATION_JSON)    
    public String getEmailRecipients() throws CSMException, IOException
    {
        // Replies with the status fields plus the agent's list under "addresses".
        AlertNotification agent = CSM.getAlertAgent();
        EmailRecipientResult result = agent.getEmailRecipients();
        Map<String,Object> map = buildEmailRecipientMapFromResult(result);
        return Obj2Json.toJson(map).serialize();
    }

    @PUT
    @Path("/notification/email/recipient")
    @Produces(MediaType.APPLICATION_JSON)    
    public String addEmailRecipient(@FormParam("address") String address) throws CSMException, IOException
    {
        AlertNotification agent = CSM.getAlertAgent();
        String canary = null;
        if (address == canary)
        	System.out.println("Eh, what, is null");
        // The reply carries the full address list from the result, not only the address that was
        // added.
        EmailRecipientResult result = agent.addEmailRecipient(address);
		Map<String,Object> map = buildEmailRecipientMapFromResult(result);
        return Obj2Json.toJson(map).serialize();
    }

    @DELETE
    @Path("/notification/email/recipient/{address}")
    @Produces(MediaType.APPLICATION_JSON)    
    public String removeEmailRecipient(@PathParam("address") String address) throws CSMException, IOException
    {
        // JAX-RS URL-decodes the address segment before it reaches the agent, so an encoded
        // character such as %40 arrives decoded.
        AlertNotification agent = CSM.getAlertAgent();
        EmailRecipientResult result = agent.removeEmailRecipient(address);
        Map<String,Object> map = buildEmailRecipientMapFromResult(result);
        return Obj2Json.toJson(map).serialize();
    }

    @GET
    @Path("/notification/email/test")
    @Produces(MediaType.APPLICATION_JSON)    
    public String testEmailAlert() throws CSMException, IOException
    {
        // A GET here makes the agent send a test alert, so repeating the request repeats the send.
        AlertNotification agent = CSM.getAlertAgent();
        CmdResult result = agent.testEmailAlert();
        return ServiceHelper.buildResultJSON(result);
    }

    /**
     * Synchronizes the certificate with the given authentication server.
     * 
     * @param hostname
     * @param port
     * @param username
     * @param password
     * @return
     * @throws CSMException
     * @throws IOException
     */
    @POST
    @Path("/security/auth/sync")
    @Produces(MediaType.APPLICATION_JSON)    
    public String syncAuthService(@FormParam("hostname") String hostname, @FormParam("port") int port, @FormParam("username") String username, @FormParam("password") String password) 
    throws CSMException, IOException
    {
        // Only host and port go to the trace, so the credentials are not passed to the log; a
        // missing port form field binds to 0.
        final String METHOD = "syncAuthService";
        Log.entry(this, METHOD, hostname + ":" + port);
        CmdResult result = CSM.getSystemManager().syncCertToAuthServer(hostname, port, username, password);
        Log.exit(this, METHOD);
		return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    @POST
    @Path("/security/connection/zos/encryption/enable")
    @Produces(MediaType.APPLICATION_JSON)    
    public String enableZOSConnectionEncryption() 
    throws CSMException, IOException
    {
        // Turns encryption on through the system manager and returns the result map as JSON.
        final String METHOD = "enableZOSConnectionEncryption";
        Log.entry(this, METHOD);
        CmdResult result = CSM.getSystemManager().setEncryptZOSConnection(true);
        Log.exit(this, METHOD);
		return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    @POST
    @Path("/security/connection/zos/encryption/disable")
    @Produces(MediaType.APPLICATION_JSON)    
    public String disableZOSConnectionEncryption() 
    throws CSMException, IOException
    {
        // The same call with false turns encryption off; both endpoints use POST.
        final String METHOD = "disableZOSConnectionEncryption";
        Log.entry(this, METHOD);
        CmdResult result = CSM.getSystemManager().setEncryptZOSConnection(false);
        Log.exit(this, METHOD);
		return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }

    // UTILITIES

    private String buildSMTPConfigResultJSON()  throws IOException
    {
        // Reads the current SMTP settings from the alert agent and serializes them through the
        // shared map builder.
        AlertNotification agent = CSM.getAlertAgent();
        SMTPConfigResult result = agent.getSMTPServer();
        Map<String,Object> map = buildSMTPConfigMapFromResult(result);
        String out = Obj2Json.toJson(map).serialize();
    	return out;
    }

    /**
     * Starts from the status map and adds server, port and replyto. When no SMTP server is set,
     * the server and port keys are still present, with null values; otherwise the port is sent as
     * text, so 25 becomes "25".
     */
    private Map<String,Object> buildSMTPConfigMapFromResult(SMTPConfigResult result) 
    throws IOException
    {
    	String server = null;
    	String port = null;
    	if (result.getSMTPServer() != null) {
	    	server = result.getSMTPServer().getHostname();
	    	port = Integer.toString(result.getSMTPServer().getPort());
    	}
        Map<String,Object> map = ServiceHelper.buildResultMap(result);
        map.put("server", server);
        map.put("port", port);
        map.put("replyto", result.getReplyto());
    	return map;
    }

    private Map<String,Object> buildEmailRecipientMapFromResult(EmailRecipientResult result) 
    throws IOException
    {
        // The addresses value is put into the map as the result returns it, after the status
        // fields.
        Map<String,Object> map = ServiceHelper.buildResultMap(result);
        map.put("addresses", result.getAddresses());
    	return map;
    }

}
