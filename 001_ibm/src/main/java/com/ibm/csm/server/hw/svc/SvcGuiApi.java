package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.HTTPUtility;
import com.ibm.csm.server.util.Result;
import com.ibm.csm.server.util.json.JSONArray;
import com.ibm.csm.server.util.json.JSONBoolean;
import com.ibm.csm.server.util.json.JSONNull;
import com.ibm.csm.server.util.json.JSONNumber;
import com.ibm.csm.server.util.json.JSONObject;
import com.ibm.csm.server.util.json.JSONPair;
import com.ibm.csm.server.util.json.JSONParser;
import com.ibm.csm.server.util.json.JSONString;
import com.ibm.csm.server.util.json.JSONValue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.AuthenticationException;

/**
 * This class will handle all interaction with the SVC gui.  It should only talk to the actual device
 * for SVC, as opposed to the virtualization itself.
 */
public class SvcGuiApi implements ISVCHttpKeyManager {

	
	/**
	 * Creates a new object without logging in.
	 * @param clusterAddress the address of the cluster to control
	 * @param username admin username of the cluster
	 * @param password admin's password
	 * @throws UnknownHostException if the cluster's address can't be resolved
	 */
	public SvcGuiApi(String clusterAddress, String username, String password) throws UnknownHostException {
		this(InetAddress.getByName(clusterAddress), username, password);
	}
	
	/**
	 * Building the object does not contact the cluster; the first login() opens the session.
	 */
	public SvcGuiApi(InetAddress clusterAddress, String username, String password) {
		this.clusterAddress = clusterAddress;
		this.username = username;
		this.password = password;
		
		// The key file is read from the configuration when the object is built; setPublicKeyFile
		// can replace it before installKey runs.
		publicKeyFile = SVCConfiguration.getPublicKeyFile();
		
		// PREFIX tags every log line with the cluster address, so output from several clusters can
		// be told apart.
		PREFIX = "[" + clusterAddress + "]";
		httpUtil = new HTTPUtility(clusterAddress);
	}
	
	/**
	 * This method attempts to initiate a session with the given cluster.  If it succeeds, it returns
	 * true otherwise it returns false.
	 * @return true if the cluster seems to be the correct api.  False otherwise.
	 */
	public boolean isProperAPI() {
		String METHOD_NAME = "isProperAPI()";
		//Just try starting a session as that's most of what it needs to do
		boolean properAPI = initSession();
		
		Log.info(this, METHOD_NAME,  PREFIX + "properAPI=" + properAPI);
		
		return properAPI;
	}
	
	/**
	 * Checks to see if the key is installed, if it is, this method will leave it installed
	 * and return true.  If the key is not installed the method will either update an existing
	 * TPCRUser's key, or create a new TPCRUser with the SVCConfiguration.getPublicKeyFile().
	 * 
	 * This method will log in and log out from the cluster.
	 * @return true if the key has been successfully installed, false otherwise.
	 */
	@Override
	public boolean installKey() throws AuthenticationException, HardwareException {
		String METHOD_NAME = "installKey()";
		Log.entry(this, METHOD_NAME, PREFIX);
		// The login happens outside the try, so if it throws, the finally block's logout is not
		// run. Every path after this point, including the early return and the exceptions, still
		// logs out.
		login();
		try {
			if (doesTPCRUserExistWithKey()) {
				Log.exit(this, METHOD_NAME, PREFIX + "User already exists and already has a key");
				return true;
			}
			Result<String> uploadResult = getHTTP().uploadFile(FILE_UPLOAD_URL, getPublicKeyFile());
			if (!uploadResult.isSuccessful()) {
				Log.error(this, METHOD_NAME, PREFIX  + "Some failure while uploading file: " + uploadResult);
				throw new HardwareException("IWNH1412E", new String[]{uploadResult.getMessage()});
			}
			
			String uploadResults = uploadResult.getResult();
			
			String uploadJSON = uploadResults.substring(uploadResults.indexOf("{"), uploadResults.lastIndexOf("}") + 1);
			
			JSONValue root = parseJSON(uploadJSON);

			if (null == root) {
				return false;
			}

			// The upload must report success=true. Otherwise the full response, stripped of tags,
			// becomes the exception message.
			if (!JSONValue.findValueWithName("success", root, Boolean.class)) {
				Log.error(this, METHOD_NAME, PREFIX + "Key upload failed: " + uploadResults);
				throw new HardwareException("IWNH1412E", new String[]{removeHTMLTags(uploadResults)});
			}

			// The key path is read from the whole upload response after tags are removed, not from
			// the substring parsed above.
			String sshKeyPath = extractSSHKeyPath(uploadResults);
			
			Result<Long> result;
			
			// An existing user is modified to take the new key, otherwise the user is created;
			// both requests use user group "1".
			if (doesTPCRUserExist()) {
				result = modfiyUser(TPCRUSER, sshKeyPath);
			}
			else {
				result = createUser(TPCRUSER, sshKeyPath);
			}
			if (!result.isSuccessful()) {
				Log.error(this, METHOD_NAME, PREFIX + "Key install failed: " + result);
				// A failure whose message contains CMMVC6499E counts as success. A null Result or
				// null message is treated as some other error and throws.
				if (!keyIsAlreadyInstalledError(result))
				{
					throw new HardwareException("IWNH1412E", new String[]{result.getMessage()});
				}
				else {
					//If the message contains CMMVC6499E, then the key has already been uploaded, possibly
					//for a different SVC user.  This is safe to ignore.
					Log.exit(this, METHOD_NAME, "Key was already installed for a different user");
					return true;
				}
			}
			
		} finally {
			logout();
		}
		Log.exit(this, METHOD_NAME, PREFIX + "Success");
		return true;
	}
	
	/**
	 * Checks to see whether the TPCR user for this application exists with a key
	 * at the SVC cluster being administered.
	 * 
	 * Logs into and out of the SVC cluster.
	 * @return true if the user is installed, or false if it is not.
	 * @throws HardwareException if the SVC cluster can't be reached or the user isn't authorized.
	 * @throws AuthenticationException if the authenticating to the SVC cluster fails.
	 */
	@Override
	public boolean isKeyInstalled() throws AuthenticationException, HardwareException {
		login();
		boolean installed =  doesTPCRUserExistWithKey();
		logout();
		Log.info(this, "isKeyInstalled()", PREFIX + installed);
		return installed;
	}
	
	/**
	 * Removes all HTML tags from a string.  This method will ignore the contents of HTML
	 * tags, as they are meant to render them not visible.  The current implementation will
	 * also drop everything after a '<' that is never closed.  For example, the string:
	 * 
	 * "This < 20 thing is < 30"
	 * 
	 * and if this string is put through the removeHTMLTags method, the output will be:
	 * 
	 * "This "
	 * 
	 * @param input a HTML formated String
	 * @return a String without tags.
	 */
	protected static String removeHTMLTags(String input) {
		// Characters from '<' up to and including the next '>' are dropped, and a '>' outside a
		// tag is dropped as well. For example, "<b>Error</b> 5>3" becomes "Error 53". A null input
		// throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		boolean inTag = false;
		for (int i=0; i < input.length(); ++i) {
			char c = input.charAt(i);
			switch (c) {
				case '<':
					inTag = true;
					break;
				case '>':
					inTag = false;
					break;
				default:
					if (!inTag) {
						sb.append(c);
					}
					break;
			}
		}
		return sb.toString();
	}
	
	protected String getConfigUsersRPC() {
		return configUsersRPC;
	}

		
	/**
	 * TPCR user already exists and has a key
	 * @throws HardwareException
	 */
	protected boolean doesTPCRUserExistWithKey() throws HardwareException {
		JSONPair tpcrUserPair = getTPCRUserObject();
		if (null == tpcrUserPair) {
			return false;
		}
		// The user bean is the JSON object that holds the matching "name" pair; its boolean
		// "sshKey" field decides the answer.
		JSONObject tpcrUserBean = (JSONObject)tpcrUserPair.getParent();
		return JSONValue.findValueWithName("sshKey", tpcrUserBean, Boolean.class);
	}
	
	protected boolean doesTPCRUserExist() throws HardwareException
	{
		JSONPair tpcrUserPair = getTPCRUserObject();
		
		if (null == tpcrUserPair) {
			return false;
		}
		return true;
	}
	
	/**
	 * Get the TPCRUser's JSONPair
	 */
	private JSONPair getTPCRUserObject() throws HardwareException
	{
		String users = null;
		// A failed listing throws IWNH1005E and a null body throws IWNH9998E. The method returns
		// null only when no user named TPCRUSER is in the list.
		Result<String> result = listUsers();
		if (result.isSuccessful())
		{
			users = result.getResult();
		}
		else
		{
			throw new HardwareException("IWNH1005E", new String[]{clusterAddress.getCanonicalHostName()});
		}
		if (null == users) {
			throw new HardwareException("IWNH9998E", new String[0]);
		}
		
		JSONValue root = parseJSON(users);

		JSONPair tpcrUserPair = JSONValue.findPair("name", TPCRUSER, root);
		return tpcrUserPair;
	}

	/**
	 * Creates an RPC object.  The clazz property is automatically set to com.ibm.svc.gui.rpc.RPCRequest
	 * @param methodClazz the class name
	 * @param methodName the method name
	 * @param methodArgs a JSONArray of the arguments
	 */
	private JSONObject createRPC(String methodClazz, String methodName, JSONArray methodArgs) {
		// Every RPC carries the same four fields, with clazz always set to the RPCRequest class.
		JSONObject request = new JSONObject();
		request.add(new JSONPair(API_CLASS, new JSONString(API_RPC_REQUEST)));
		request.add(new JSONPair(API_METHOD_CLASS, new JSONString(methodClazz)));
		request.add(new JSONPair(API_METHOD_NAME, new JSONString(methodName)));
		request.add(new JSONPair(API_METHOD_ARGS, methodArgs));
		return request;
	}
	
	/**
	 * Lists all the users that are created at the SVC cluster specified on the constructor.
	 * @return
	 * @throws HardwareException
	 */
	protected Result<String> listUsers() throws HardwareException {
		String METHOD_NAME = "listUsers()";
		Log.entry( this, METHOD_NAME );
		
		JSONObject request = createRPC(getConfigUsersRPC(), API_CONFIG_GET_USER_DATA, new JSONArray());
		
		Result<String> result = executeJSON(request.toString());
		if (!result.isSuccessful()) {
			// Only a 401 throws here. Other failures are returned to the caller, which testRPC
			// relies on to see the RPC_INVOKE_ERROR_CODE result.
			switch (result.getReturnCode()) {
				case 401:
					throw new HardwareException("IWNH1355E", new String[]{clusterAddress.getCanonicalHostName()});
			}
		}
		Log.exit(this, METHOD_NAME);
		return result;
	}
	

	/**
	 * Creates a user at the given cluster with the SSH key specified by the sshKeyPath.
	 * @param username
	 * @param sshKeyPath
	 * @return
	 * @throws HardwareException
	 */
	protected Result<Long> createUser(String username, String sshKeyPath) throws HardwareException  {
		String METHOD_NAME = "createUser(String, String)";
		Log.entry(this, METHOD_NAME);
		// The last event ID is read before the task is submitted, so the polling in queryTask
		// starts just before the new task's events. If that poll fails, 0 is used.
		long lastID =  queryLastEventID();
		JSONArray args = new JSONArray();

		JSONObject tpcrUser = new JSONObject();
		tpcrUser.add(new JSONPair("name", new JSONString(username)));
		tpcrUser.add(new JSONPair("usergrp", new JSONString("1")));
		tpcrUser.add(new JSONPair("keyfile", new JSONString(sshKeyPath)));
		tpcrUser.add(new JSONPair("clazz", new JSONString("com.ibm.svc.devicelayer.api.input.CreateUserInput")));

		args.add(tpcrUser);
		
		JSONObject createUser = createRPC(getConfigUsersRPC(), API_CONFIG_CREATE_USER, args);

		Result<Long> result = runLRT(createUser.toString(), lastID);
		Log.exit(this, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * Initiates a session and the normal SVC Gui login cookies.
	 * @return true if the session was initiated, or false if it wasn't
	 */
	private boolean initSession() {
		return getHTTP().initiateSession(LOGIN_URL);
	}
	
	protected boolean login() throws HardwareException {
		String METHOD_NAME = "login()";
		Log.entry(this, METHOD_NAME);
		
		// login() is idempotent while loggedIn is set. The flag is set only after the session, the
		// credentials and testRPC have all succeeded, so any failure leaves it false and the next
		// call repeats the whole sequence.
		if (loggedIn) {
			Log.exit(this, METHOD_NAME, "Already logged in.");
			return true;
		}
		else {
			if (!initSession()) {
				throw new HardwareException("IWNH1100E", new String[0]);
			}
			if (!login(username, password)) {
				throw new HardwareException("IWNH1355E", new String[]{clusterAddress.getCanonicalHostName()});
			}
			else {
				testRPC();
			}
			loggedIn = true;
			Log.exit(this, METHOD_NAME, "Freshly logged in.");
			return true;
		}
	}
	
	protected boolean login(String username, String password) throws HardwareException {
		// A TreeMap keeps the form fields in key order.
		Map<String, String> loginProperties = new TreeMap<String, String>();
		loginProperties.put("login", username);
		loginProperties.put("password", password);
		loginProperties.put("lofi", "on");
		loginProperties.put("tzoffset", "420");
		
		return getHTTP().postForm(LOGIN_URL, loginProperties);
	}
	
	protected Result<String> logout () {
		String METHOD_NAME = "logout()";
		Log.entry(this, METHOD_NAME);
		Result<String> result = getHTTP().getHTML(LOGOUT_URL);
		// loggedIn is cleared only when the logout page is fetched successfully. After a failed
		// logout, login() will still return early on the old session.
		if (result.isSuccessful()) {
			getHTTP().closeSession();
			loggedIn = false;
		}
		Log.exit(this, METHOD_NAME, result);
		return result;
	}
	
	protected Result<Long> runLRT(String jsonTask, long lastID) throws HardwareException {
		String METHOD_NAME = "runLRT(String, int)";
		
		Result<String> result = executeJSON(jsonTask);
		
		if (!result.isSuccessful()) {
			// If submitting the task fails, progress is -1 and the transport message is kept; no
			// polling is done.
			return new Result(-1L, false, result.getMessage());
		}
		String json = result.getResult();
		
		JSONValue root = parseJSON(json);
		
		String id = JSONValue.findValueWithName(ID, root, String.class);
		
		// This pause comes before the first poll. If the thread is interrupted, the exception is
		// logged and polling starts at once.
		try {
			// Sleep for 500 ms, could possibly be moved to after the first poll.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Log.exception(this, METHOD_NAME, ex);
			//Just continue on.
		}
		
		return queryTask(id, lastID);
	}
	
	protected Result<Long> modfiyUser(String username, String sshKeyPath) throws HardwareException {
		String METHOD_NAME = "modifyUser(String,String)";
		Log.entry(this, METHOD_NAME);
		// As in createUser, the event ID is captured before the modify request is sent, so the new
		// task's events come after it.
		long lastID =  queryLastEventID();
		JSONArray args = new JSONArray();

		JSONObject tpcrUser = new JSONObject();
		tpcrUser.add(new JSONPair("userid", new JSONString(username)));
		tpcrUser.add(new JSONPair("remote", new JSONString("no")));
		tpcrUser.add(new JSONPair("usergrp", new JSONString("1")));
		tpcrUser.add(new JSONPair("keyfile", new JSONString(sshKeyPath)));
		tpcrUser.add(new JSONPair("clazz", new JSONString("com.ibm.svc.devicelayer.api.input.ChangeUserInput")));

		args.add(tpcrUser);
		
		JSONObject modifyUser = createRPC(getConfigUsersRPC(), API_CONFIG_MODIFY_USER, args);
		
		Result<Long> result = runLRT(modifyUser.toString(), lastID);
		Log.exit(this, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * Executes a JSON object or list on the SVC Gui to do some action.  Returns a
	 * JSON string that has the result of the execution, or the error message if
	 * something went wrong.
	 */
	protected Result<String> executeJSON(String jsonCommand) throws HardwareException {
		String METHOD_NAME = "executeJSON(String)";
		
		Result<String> result = getHTTP().postHTML(RPC_ADAPTER_URL, jsonCommand);
		if (!result.isSuccessful()) {
			return result;
		}
	
		String json = result.getResult();
		// Even if the result was "successful", it was at the transport level, did the
		// server return an error in its JSON result?
		JSONValue root = parseJSON(json);
		
		// A transport-level success is not enough: a non-null "messages" value means the server
		// rejected the call. Only the first message, with tags stripped, is returned. The return
		// code is -2 when some message names ClassNotFoundException and -1 otherwise. An empty
		// array gives -1 with no message.
		JSONPair messages = JSONValue.findPairWithName("messages", root);
		//If this is not null, then something went wrong at the server
		if (JSONNull.NULL != messages.getValue()) {
			JSONArray arr = (JSONArray)messages.getValue();
			//Either the user doesn't have access or some other error occurred, I'm not worried about the second case here though
			if (arr.size() >= 1) { 
										
								
			    Log.error(this, METHOD_NAME,arr.toString());
    			int error = GENERIC_ERROR_CODE;
    			if (isClassException(arr)) {
	    			error = RPC_INVOKE_ERROR_CODE;
    			}
                
                return new Result(null, false, error, removeHTMLTags(arr.get(0).getValue()+""));
				
			}
            else {
                return new Result(null, false, GENERIC_ERROR_CODE);
            }
		}
		else {
			return result;
		}
	}
	
	/**
	 * Queries a task id until it is complete, or returns an error
	 * @param taskID the taskID to query
	 * @param lastEventID the last event ID to tag the query so the server doesn't return the same state from the last query.
	 * @return a Result with the task's progress, successful if the progress reached 100
	 * @throws HardwareException if there is an unrecoverable error
	 */
	protected Result<Long> queryTask(String taskID, long lastEventID) throws HardwareException {
		String METHOD_NAME="queryTask(String, long)";
		Log.entry(this, METHOD_NAME);
		
		String state = null;
		long progress = -1L;
		
		String status = null;
		do {
			Result<String> result = queryLRT(lastEventID);
			if (!result.isSuccessful()) {
				return new Result(-1L, false, result.getMessage());
			}
			String lrt = result.getResult();
			
			JSONValue root = parseJSON(lrt);
			
			JSONArray events = (JSONArray)JSONValue.findPairWithName(EVENTS, root).getValue();
			for (JSONValue value : events.getList()) {
				JSONPair pair = JSONValue.findPair(ID, taskID, value);
				if (null != pair) {
					// The state is trimmed because it is compared with equals against the fixed
					// state names; a trailing space would otherwise end the loop early.
					state = JSONValue.findValueWithName(STATE, pair.getParent(), String.class).trim();
					if (state.equals(FAILURE)) {
						//Get the status of the failure.
						status = JSONValue.findValueWithName(STATUS, pair.getParent(), String.class);
						status = status.trim();//I had noticed some trailing spaces on some of the JSON responces
						status = removeHTMLTags(status);
						Log.error(this, METHOD_NAME, "Failure - " + status);
						
					}
					progress =  JSONValue.findValueWithName(PROGRESS, pair.getParent(), Long.class);
				}
			}
			//Regardless of the event found, update the lastEventID
			lastEventID =  (Long)JSONValue.findValueWithName(LAST_EVENT_ID, root, Long.class);
		} while (RUNNING.equals(state) || SYNCHRONIZING_CACHE.equals(state));
		Result<Long> result = new Result(progress, 100 == progress, status);
		Log.exit(this, METHOD_NAME, "Progress: " + progress + " State: " + state + " - " + status);
		return result;
	}
	
	
	private long queryLastEventID() throws HardwareException {
		Result<String> result = queryLRT();
		if (!result.isSuccessful()) {
			return 0;
		}
		String lrt = result.getResult();
		
		JSONValue root = parseJSON(lrt);
		// The last event ID is returned as found in the poll; a failed poll gives 0 instead.
		long lastID =  JSONValue.findValueWithName(LAST_EVENT_ID, root, Long.class);
		return lastID;
	}
	
	/**
	 * Obtains the last task run.  If you want to follow a specific task,
	 * you should use the other queryLRT method.
	 * @return a Result object with the JSON data from the query (not parsed yet).  If the Result.getResult()
	 * is called, a JSON String is returned.  Otherwise, use the Result.getMessage() to find any errors.
	 */
	protected Result<String> queryLRT() {
		// Asks for the latest state from event 0, with false and 0 as the other two arguments,
		// whereas queryLRT(long) passes true and 1.
		return queryLRT(0, false, 0);
	}
	
	/**
	 * Obtains to latest event id past the lastEventID.  In most cases, the lastEventID is the same as the current last ID,
	 * but if you want to make sure that the latest LRT is running currently, you can query the lastEventID, start a task
	 * and then query again, the next with the lastEventID.  The first time with the same lastEventID will return the state
	 * of the last task with the same lastEventID for Running.  The second time you query it in order to wait for it to 
	 * complete.
	 * @return a Result object with the JSON data from the query (not parsed yet).  If the Result.getResult()
	 * is called, a JSON String is returned.  Otherwise, use the Result.getMessage() to find any errors.
	 */
	protected Result<String> queryLRT(long lastID) {
		return queryLRT(lastID, true, 1);
	}
	
	protected Result<String> queryLRT(long lastID, boolean  unknownBoolean, long pid) {
		String METHOD_NAME = "queryLRT(long)";
		Log.entry(this, METHOD_NAME, "lastID: " + lastID );
		JSONArray args = new JSONArray();
		args.add(new JSONNumber(lastID));
		args.add(new JSONBoolean(unknownBoolean));
		args.add(new JSONNumber(pid));
		JSONObject lrtQuery = createRPC(API_POLLING_RPC, API_POLLING_POLL, args);
		// This posts directly instead of going through executeJSON, so a server "messages" error
		// is not turned into a failed Result here.
		Result<String> result = getHTTP().postHTML(RPC_ADAPTER_URL, lrtQuery.toString());
		Log.exit(this, METHOD_NAME);
		return result;
	}
	/**
	 * If a task fails, check if its because the SVC GUI has already installed the key for a different user.
	 * This case can safely be ignored by the appliance.
	 * @param result
	 * @return
	 */
	private boolean keyIsAlreadyInstalledError(Result<Long> result)
	{
		String METHOD_NAME = "keyIsAlreadyInstalledError";
		if (result == null)
		{
			Log.warning(this, METHOD_NAME, "Result passed in was null - returning false");
			return false;
		}
		String msg = result.getMessage();
		if (msg == null)
		{
			Log.warning(this, METHOD_NAME, "Message in result is null - returning false");
			return false;
		}
		return msg.contains(SVC_KEY_FOR_SSH_KEY_ALREADY_INSTALLED);
	}

	/**
	 * Checks to see if the given JSONArray has a java class exception in it.
	 * @param arr JSONArry to check.
	 * @return true if a class exception is found, or false.
	 */
	private boolean isClassException(JSONArray arr) {
		// The scan stops and returns false at the first message that is not a string, even if a
		// later message would have matched.
		for (JSONValue val: arr.getList()) {
			try {
				String str = (String)val.getValue();
				if (str.contains("java.lang.ClassNotFoundException")) {
					return true;
				}
			}
			catch (ClassCastException ex) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * This method will parse the raw server response and get the sshKey-filepath property.
	 * This is used on a successful key upload in installKey().
	 * @param serverResponse
	 * @return the path to the remote SSH key on the SVC cluster.
	 * @throws HardwareException 
	 */
	protected String extractSSHKeyPath(String serverResponse) throws HardwareException {
		String jsonUploadResponse = removeHTMLTags(serverResponse);

		JSONValue root = parseJSON(jsonUploadResponse);

		return JSONValue.findValueWithName(SSH_KEY_FILEPATH, root, String.class);
	}
	
	/**
	 * Tries a test query at the SVC cluster to see whether it is the correct version.
	 * If it isn't tries a different class.  If it still doesn't work, throw an exception.
	 * @throws HardwareException
	 */
	private void testRPC() throws HardwareException {
		
		//Test the current one names configUsersRPC first, then try the other if it isn't correct

		Result<String> userResult = listUsers();
		
		// Only RPC_INVOKE_ERROR_CODE (a ClassNotFoundException reported by the server) triggers a
		// retry, and only one switch of the users RPC class is tried. Any other failure, or a
		// failure after the switch, throws IWNH1005E. The switched class stays in configUsersRPC
		// for all later calls.
		if (userResult.getReturnCode() == RPC_INVOKE_ERROR_CODE)
		{
			tryDifferentClass();
			userResult = listUsers();
		}
		
		if (!userResult.isSuccessful()) {
			throw new HardwareException("IWNH1005E", new String[]{clusterAddress.getCanonicalHostName()});
		}
	}
	
	/**
	 * A helper method to retry a request with a different class.  Whenever a class can't be found,
	 * this is called to try the other known class name for the user RPC.
	 */
	private void tryDifferentClass() {
		String METHOD_NAME="tryDifferentClass()";
		
		Log.entry(this, METHOD_NAME, configUsersRPC);
		
		// This toggles between the two known classes. Any current value other than ConfigRPC
		// becomes ConfigRPC.
		if (configUsersRPC.equals(API_CONFIG_RPC)) {
			configUsersRPC = API_DEFAULT_CONFIG_USERS_RPC;
		}
		else {
			configUsersRPC = API_CONFIG_RPC;
		}

		Log.exit(this, METHOD_NAME, configUsersRPC);
	}
	
	protected String getPublicKeyFile() {
		return publicKeyFile;
	}

	protected void setPublicKeyFile(String publicKeyFile) {
		this.publicKeyFile = publicKeyFile;
	}
	
	/**
	 * Parses a JSON String sent over from the server
	 * @param json
	 * @return
	 * @throws HardwareException if the json passed in can't be parsed.
	 */
	private JSONValue parseJSON(String json) throws HardwareException {
		JSONValue value = JSONParser.parse(json);
		// A response that cannot be parsed always throws IWNH1005E, so callers never receive null
		// from this method.
		if (null == value) {
			throw new HardwareException("IWNH1005E", new String[]{clusterAddress.getCanonicalHostName()});
		}
		return value;
	}
	
	protected HTTPUtility getHTTP() {
		return httpUtil;
	}
	
	private InetAddress  clusterAddress;
	private String username;
	private String password;
	private String publicKeyFile;
	private  boolean loggedIn = false;
	
	private String configUsersRPC = API_DEFAULT_CONFIG_USERS_RPC;
	
	private HTTPUtility httpUtil;
	
	private final String PREFIX;
	
	/**
	 * The name of the SVC user that holds the key, read from the configuration with
	 * "TPCRUser" as the default.
	 */
	private static final String  TPCRUSER = CSMConfiguration.get("hw.svc.TPCRSvcUser", "TPCRUser");
	
	//JSON token names
	
	private static final String SSH_KEY_FILEPATH = "sshKey-filepath";
	private static final String LAST_EVENT_ID = "lastEventId";
	private static final String PROGRESS = "progress";
	private static final String STATUS = "status";
	private static final String STATE = "state";
	private static final String EVENTS = "events";
	private static final String ID = "id";
	
	//Status vlaues
	private static final String RUNNING = "Running";
	private static final String SYNCHRONIZING_CACHE = "SyncCache";
	private static final String FAILURE="Failure";
	
	private static final String LOGIN_URL = "/login";
	private static final String LOGOUT_URL = "/logout";
	private static final String RPC_ADAPTER_URL = "/RPCAdapter";
	private static final String FILE_UPLOAD_URL = "/FileUploadHandler";
	
	private static final String API_CLASS = "clazz";
	private static final String API_METHOD_CLASS = "methodClazz";
	private static final String API_METHOD_NAME = "methodName";
	private static final String API_METHOD_ARGS = "methodArgs";
	private static final String API_RPC_REQUEST = "com.ibm.svc.gui.rpc.RPCRequest";
	private static final String API_POLLING_RPC = "com.ibm.svc.gui.rpc.PollingManager";
	
	
	private static final String API_USERS_RPC  = "com.ibm.svc.gui.logic.UsersRPC";
	private static final String API_CONFIG_RPC = "com.ibm.svc.gui.logic.ConfigRPC";
	
	private static final String API_DEFAULT_CONFIG_USERS_RPC = API_USERS_RPC;
	private static final String API_CONFIG_GET_USER_DATA = "getUserData";
	private static final String API_CONFIG_CREATE_USER = "createUser";
	private static final String API_CONFIG_MODIFY_USER = "modifyUser";

	private static final String API_POLLING_POLL = "poll";
	
	//Of the form CMMVC6499E
	private static final String SVC_KEY_FOR_SSH_KEY_ALREADY_INSTALLED = "CMMVC6499E";
	
	//JSON return codes here
	private static final int GENERIC_ERROR_CODE =-1;
	private static final int RPC_INVOKE_ERROR_CODE =-2;
}
