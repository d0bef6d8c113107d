/*
 * Serves general management requests for the GUI. Every public method takes the request parameter
 * map, extra arguments, the calling client and a table of template inserts, and returns text. That
 * text is a rendered XML template, a command identifier, console output or an empty string. Read
 * requests put XML under placeholders such as ${data}, ${message} or ${detail} in the caller's
 * inserts table and render a template such as Response.xml. Action requests pass the client and
 * the request arguments to the system or the host system manager and return the identifier it
 * hands back. The query method reports a task's completion, output and result by its id.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>This class is responsible for handling general requests such as
 * health, logs, backups, licenses, console messages and host systems.
 */

public class GeneralRequestHandler extends AbstractRequestHandler 
{
	/**
	 * Taken from the inherited system when the handler is built. Only Console uses it; the refresh
	 * methods go through MessageHandler.getInstance() instead.
	 */
	private MessageHandler messageHandler = system.getMessageHandler();
    /**
     * Sent as the path attribute of every backup entry in getBackupList. The File objects' own
     * parent paths are not used for that attribute.
     */
    public static final String BACKUP_DIRECTORY = "database/backup";
	
	/**
	 * Gets the XML representation of the HA status
	 * @param parms the HTTP parms for the request
	 * @param additionalArgs the addition args on the HTTP request
	 * @param client the client
	 * @param inserts the XML inserts
	 * @return the formatted XML
	 * @throws Exception
	 */
	public String getHealth(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
            throws Exception {
        GUIXMLHAResult result = system.getHAStatus();
		// Only the basic HA data goes into ${data}, wrapped in a managementservers element.
		// HARequestHandler.managementServers sends the full data, the HA status and the message.
		inserts.put("${data}", "<managementservers>" +  result.getBasicXMLData() + "</managementservers>");
		return xformat.getFormattedXML("Response.xml", inserts);
    }
	
	 /**
	  * Starts building a log package and returns the system's command identifier unchanged. It
	  * reads no request parameters and renders no template.
	  */
	 public String createLog(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	            throws Exception {
		 	
		 	log.info("createLog()", "Creating log package...");
		 	String commandIdentifier = system.makeLogPackage(client);
		 	return commandIdentifier;		 
	 }
	 
	 /**
	  * Starts a license export and returns the system's command identifier as given.
	  */
	 public String exportLicense(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
		{
		 log.info("exportLicense()", "Exporting license...");
		 String commandIdentifier = system.exportLicense(client);
		 return commandIdentifier;		 
		}
	 
	 public String getLogList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	            throws Exception {
		 	log.info("getLogList()", "Retrieving log history...");
		 	// The diagnostics manager builds the file-list XML itself. That XML goes into ${data}
		 	// of Response.xml without further change.
		 	String xml= CSMSystem.getDiagnosticsManager().getDiagnosticsFilesAsXML(client);
		 	inserts.put("${data}", xml);
			return xformat.getFormattedXML("Response.xml", inserts);
	 }
	 
	 /**
	  * Writes the raw additionalArgs to the GUI log under the "getPage()" label and returns an
	  * empty body.
	  */
	 public String log(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	            throws Exception {
		 	guiLog.info("getPage()", additionalArgs);
			return "";
	 }
	 
	 /**
	  * Starts building a backup package and returns the system's command identifier unchanged.
	  */
	 public String createBackup(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	            throws Exception {
		 	log.info("createBackup()", "Creating backup package...");
		 	String commandIdentifier = system.makeBackupPackage(client);
		 	return commandIdentifier;	 
	 }
	 
	 public String getBackupList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	            throws Exception {
			// Get the session manager for the client's user.
	     	SessionMgrInterface sessMgr = ConnectionFactory.getClient(client.getUsername()).getSessionMgr();
	     	
	     	// Request the list of backups from the database backup directory.
			FileListResult flr = sessMgr.getDatabaseBackups();
			// Entry order in the response follows the iteration order of the map that
			// getCapacities returns.
			Map<File,Capacity> fileCapacitiyMap= flr.getCapacities();
			StringBuffer xml = new StringBuffer("");
			
			// For every backup in the backup directory return the name of the file
			// and the file size in MiB.
			for (Map.Entry<File,Capacity> fileEntry : fileCapacitiyMap.entrySet()) 
			{
				File file = fileEntry.getKey();
				Capacity capacity = fileEntry.getValue();
				String locale=capacity.localizedString(client.getLocale(), "MiB");
				// Opens a backup element with three attributes: the bare file name,
				// BACKUP_DIRECTORY as path, and the size in MiB formatted for the client's locale.
				// The close tag comes right after, so each element has no children. With no
				// backups, ${data} is an empty string.
				xml.append(XMLUtils.createOpenTag("backup",new String[] {"name", file.getName(), "path",BACKUP_DIRECTORY,"capacity",locale}));
				xml.append(XMLUtils.createCloseTag("backup"));				
			}
			log.info("getBackupList()", "Retrieving backup history...");
			String resultXml=xml.toString();
			inserts.put("${data}", resultXml);
			return xformat.getFormattedXML("Response.xml", inserts);					
	 }
	 
	public String Console(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
            throws Exception {
	 
			// Returns the message handler's HTML for this client directly. No template is rendered
			// and the inserts table is not used.
			String consoleMessages = messageHandler.getHTMLResponse(client);
		return consoleMessages;
    }
	
	public String 	getHeartbeat(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
            throws Exception {
		
	 // The heartbeat XML goes into ${data} of Response.xml.
	 GUIXMLResult result = system.getHeartbeat();
     inserts.put("${data}", result.getXMLData());
     return xformat.getFormattedXML("Response.xml", inserts);
	}
	
	public String 	setHeartbeat(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
            
			String enabledStr = getArg(parms, "enabled");
			// Boolean.valueOf yields true only for "true", ignoring case, and false for anything
			// else, including null. For example, "TRUE" enables the heartbeat, while "yes" or a
			// missing argument disables it.
			boolean enabled = Boolean.valueOf(enabledStr);
			log.info("setHeartbeat()", "Setting heartbeat to " + enabled); 
            
            String commandIdentifier = system.setHeartbeat(client, enabled);
            return commandIdentifier;
			                     
 	}
	
	public String query(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String taskID = getArg(parms, "id");
	    if (taskID == null) {
	    	// Without an id, this returns the IWNG5005E error text instead of CommandResponse.xml.
	    	return getErrorMessage("IWNG5005E", null, client, "query()");
	    } 
	    
	    log.info("query()", "Querying task " + taskID); 
	    // The completion flag is read before the output and text, and it decides below whether a
	    // result message is fetched.
	    boolean taskStatus = system.taskCompleted(taskID);
	    String queryResult = "";
	    String message = "";
	    String output = "";
	    String commandText = "";
	    
	    // Output and command text are read whether or not the task has finished. Only the result
	    // message waits for completion, so ${message} stays empty while the task is running.
	    output = system.getTaskOutput(taskID);
	    commandText = system.getTaskText(taskID);
	    log.debug("query()", "commandText = " + commandText + ", encoded = " + 
	    		EncodingUtils.toFormEncodedString(commandText));
	    
	    if (taskStatus) {
	    	message = system.getTaskResult(client, taskID);
	    } 
	    // Appending the boolean to an empty string gives "true" or "false" for ${command.status}.
	    queryResult += taskStatus;        	
	    
	    inserts.put("${command.id}", "" + taskID);
	    inserts.put("${command.status}", "" + queryResult);
	    inserts.put("${command.message}", "" + output);
	    // The command text is XML-escaped before insertion; the output and message go in as
	    // returned.
	    inserts.put("${command.text}", "" + XMLUtils.escapeString(commandText));
	    inserts.put("${message}", message);

	    
	    return xformat.getFormattedXML("CommandResponse.xml", inserts);
	}
	
	public String queryAllCommands(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		// The client supplies the XML for all of its tasks, which fills ${commands} in
		// QueryAllCommands.xml.
		inserts.put("${commands}", client.getTasksAsXML());
		return xformat.getFormattedXML("QueryAllCommands.xml", inserts);
	}
	
	public String refreshConsole(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		// lastMessageId marks the last console message the caller already has. Only newer messages
		// are returned.
		String lastMessageId = getArg(parms, "lastMessageId");
	    if (lastMessageId == null) {
	    	// A missing lastMessageId returns the IWNG5011E error text instead of Console.xml.
	    	return getErrorMessage("IWNG5011E", null, client, "refreshConsole()");
	    }	   
		String messages = MessageHandler.getInstance().getNewMessages(lastMessageId, client);
		inserts.put("${console.messages}", messages);    
    	
	    
	    return XMLFormatter.getInstance().getFormattedXML("Console.xml", inserts);
	}

	public String refreshSessionConsole(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String lastMessageId = getArg(parms, "lastMessageId");
		String sessionName = getArg(parms, "session");
	    // Both the message id and the session name are required. If either is missing, this
	    // returns the same IWNG5011E error text under the "refreshConsole()" label.
	    if (lastMessageId == null || sessionName == null) {
	    	return getErrorMessage("IWNG5011E", null, client, "refreshConsole()");
	    }	   
		// Unlike refreshConsole, only new messages for the named session are fetched.
		String messages = MessageHandler.getInstance().getNewSessionMessages(sessionName, lastMessageId, client);
		inserts.put("${console.messages}", messages);  
		return XMLFormatter.getInstance().getFormattedXML("Console.xml", inserts);
	
	}
	
	public String getAdministrationInfo(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// The system builds the administration XML for the client, and it is placed in ${data}
		// unchanged.
		String xml = system.getAdministrationInfo(client);
		inserts.put("${data}", xml);
		return XMLFormatter.getInstance().getFormattedXML("Response.xml", inserts);
	}
	
	public String updateKey(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String tryBuykey =  getArg(parms, "tryAndBuyKey");
		String keyFile = getArg(parms, "keyFile");
		 
		log.info("updateKey()", "Updating License Keys"); 
		// The try-and-buy key and the key file argument are passed as read, so either may be null.
		String commandIdentifier = system.updateLicenseKey(client, tryBuykey, keyFile);	 
		return commandIdentifier;
	}
	
	public String getHostSystems(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		// Connections are listed as XML localized for the client's locale.
		String result = CSMSystem.getHostSystemManager().getHostSystemConnectionsAsXML(client.getLocale());
		inserts.put("${data}", result);
		return xformat.getFormattedXML("Response.xml", inserts);
	}
	
	public String addHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String type = getArg(parms,"hostType");
		String username = null;
		String password = null;
		// hostType is required here, because equalsIgnoreCase is called on it directly.
		// Credentials are read only for ZOS_IP, in any letter case. For other types, username and
		// password are passed on as null.
		if (type.equalsIgnoreCase("ZOS_IP"))
		{
			username = getArg(parms, "userName");
			password = getArg(parms, "password");
		}
		// The certificate file argument is read for every host type.
		String certFile = getArg(parms, "certFile");
		log.info("addHostSystem()", "Adding host system with type: " + type + " ip:" + ip + " port: " + port
				+ " username: " + username); 
		// The arguments go to the host system manager in this order: type, ip, port, username,
		// password, certFile. The command identifier it returns is passed back.
		String commandIdentifier = CSMSystem.getHostSystemManager().addHostSystem(client, type, ip, port, username, password, certFile);	
		return commandIdentifier; 
	}
	
	public String removeHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		log.info("removeHostSystem()", "removing host system with ip:" + ip + " port: " + port + "id: " + id); 
		// A host system is identified to the manager by id, ip and port together.
		String commandIdentifier = CSMSystem.getHostSystemManager().removeHostSystem(client, id, ip, port);
		return commandIdentifier; 
	}
	
	public String removeSessionAssociation(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String session = getArg(parms, "session");
		log.info("removeSessionAssociation()", "removing session " + session + " from host system with ip:" + ip + " port: " + port + "id: " + id); 
		// Removes one session from the host system given by id, ip and port, and returns the
		// resulting command identifier.
		String commandIdentifier = CSMSystem.getHostSystemManager().removeSessionAssociation(client, id, ip, port,session);
		return commandIdentifier;
	}
	
	public String checkRemoveSessionAssociationCommand(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String session = getArg(parms, "session");
		// Returns a check result rather than starting a command. Its XML goes into ${data} and its
		// long message into ${message}.
		GUIXMLResult result = CSMSystem.getHostSystemManager().checkRemoveSessionAssociationCommand(client, id, ip, port,session);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml", inserts);
	}
	
	public String checkRemoveHostSystemCommand(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		// Only the id identifies the host system for this check, unlike the removal command
		// itself.
		GUIXMLResult result = CSMSystem.getHostSystemManager().checkRemoveHostSystemCommand(client, id);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml", inserts);
	}
	
	public String updateHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String type = getArg(parms,"hostType");
		String username = null;
		String password = null;
		// Uses the same rule as addHostSystem: credentials are read only for ZOS_IP, and hostType
		// must be present. The manager receives the type before the id.
		if (type.equalsIgnoreCase("ZOS_IP"))
		{
			username = getArg(parms, "userName");
			password = getArg(parms, "password");
		}
		String certFile = getArg(parms, "certFile");
		log.info("updateHostSystem()", "updating host system with ip:" + ip + " port: " + port + "id: " + id + "username: " + username); 
		String commandIdentifier = CSMSystem.getHostSystemManager().updateHostSystem(client, type, id, ip, port, username, password, certFile);
		return commandIdentifier;
	}
	
	public String setHostSystemActivation(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		String id = getArg(parms ,"id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		// The enabled flag is passed to the manager as the raw string, not converted to a boolean
		// as in setHeartbeat.
		String setEnabled = getArg(parms, "enabled");
		log.info("setHostSystemActivation()", "updating host system with ip:" + ip + " port: " + port + "id: " + id + "enabled: " + setEnabled); 
		String commandIdentifier = CSMSystem.getHostSystemManager().setHostSystemActivation(client, id, ip,port,setEnabled);
		return commandIdentifier;
	}
	
	public String getConnectedHostSystemTypes(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception
	{
		// Reports the connected host system types without reading any request arguments.
		GUIXMLResult storageSystemResult = CSMSystem.getHostSystemManager().getConnectedHostSystemTypes();
     	inserts.put("${data}", storageSystemResult.getXMLData());
     	return xformat.getFormattedXML("Response.xml", inserts);
	}
	
	public String checkLicenseKey(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		

		// The key arrives URL-encoded and is decoded as UTF-8. For example, "A%2BB" becomes "A+B"
		// and a bare "+" becomes a space.
		String licenseKeyString =URLDecoder.decode(getArg(parms,"licenseKeyString"),"utf-8");	
		

		GUIXMLResult result = system.checkLicenseKey(client,licenseKeyString);
		
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		// The result's toString text fills ${detail}, next to its XML data and long message.
		String msgStr = result.toString();
		inserts.put("${detail}", msgStr);
		 return xformat.getFormattedXML("Response.xml", inserts);	
	}

	public String copyLicense(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Uses the same response layout as checkLicenseKey, filled from the copy-license result.
		GUIXMLResult result = system.copyLicense(client);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		String msgStr = result.toString();
		inserts.put("${detail}", msgStr);
		 return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Unlike the other handlers, this declares no checked exception. ip, userName and password are
	 * each URL-decoded as UTF-8, and each falls back to its raw argument if that encoding is
	 * unsupported. port is used as given, and the system's reply is returned unchanged.
	 */
	public String syncServer(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) {		

		String ip;
		
		try {
			ip = URLDecoder.decode(getArg(parms,"ip"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			ip = getArg(parms, "ip");
		}
		
		String port = getArg(parms,"port");
		
		String username;
		
		try {
			username = URLDecoder.decode(getArg(parms,"userName"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			username = getArg(parms, "userName");
		}
		
		String password;
		
		try {
			password = URLDecoder.decode(getArg(parms,"password"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			password = getArg(parms, "password");
		}
		
		return system.syncServer(client, ip, port, username, password);
	}
}
