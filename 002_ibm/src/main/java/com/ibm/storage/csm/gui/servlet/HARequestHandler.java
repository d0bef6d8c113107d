/*
 * Handles high-availability requests for the management servers. managementServers renders the HA
 * XML, the overall HA status and the result's long message into Response.xml. checkHACommand
 * renders a command check result the same way, but without a status. The other methods start an HA
 * operation on the system and return its command identifier; some first return IWNG5029E error
 * text when a required argument is missing.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>This class is responsible for handling any requests 
 * that pertain to high availability of the management servers
 */
public class HARequestHandler extends AbstractRequestHandler
{
	
	public String managementServers(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
            throws Exception {
        GUIXMLHAResult result = system.getHAStatus();
        inserts.put("${data}",result.getXMLData());
        inserts.put("${haStatus}",result.getHAStatus());
        // The long message is wrapped in an haMessage element before it fills ${message}.
        inserts.put("${message}","<haMessage>" +
        		MessageProvider.getLongMessageAsXML(client, result) + "</haMessage>");
        return xformat.getFormattedXML("Response.xml", inserts);
    }

	public String haReconnect(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		log.info("haReconnect()", " Running HA Reconnect");
		String commandIdentifier = system.ha_ReconnectServers(client);
		return commandIdentifier;
	}
	
	public String haSetStandBy(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String serverAddress = getArg(parms, "serverAd");
		  // Only serverAd is required. A missing value returns the IWNG5029E error text instead of
		  // a command identifier.
		  if (serverAddress == null) { 
			  return getErrorMessage("IWNG5029E", null, client, "haSetStandBy()"); 
		  } 
		 
		  log.info("haSetStandBy()", "HA Set Standby"); 
		  
		  String commandIdentifier = system.ha_SetServerAsStandby(client, serverAddress);
      
		  return commandIdentifier;
	}

	public String haTakeOver(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		log.info("haTakeOver()", "Running HA Takeover");

		String commandIdentifier = system.ha_Takeover(client);
      	return commandIdentifier;
	}
	
	public String haDefineStandBy(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String serverAddress = getArg(parms, "serverAd");
		String userName = getArg(parms, "userName");
		String password = getArg(parms, "password");
		String port = getArg(parms, "port");
		 
		// All four arguments must be present. If any one is missing, this returns the IWNG5029E
		// error text and no standby is defined.
		if (serverAddress == null 
				|| userName == null
				|| password == null
				|| port == null) { 
			return getErrorMessage("IWNG5029E", null, client, "haDefineStandBy()"); 
		} 
		   
		log.info("haDefineStandBy()", "Defining HA Standby Server");
		
		String commandIdentifier = system.ha_DefineStandbyServer(client, serverAddress, userName, password, port);
		return commandIdentifier;
	} 
	 
	public String haRemoveServer(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		
			log.info("haRemoveServer()", "HA Remove Server");
		 
			String commandIdentifier = system.ha_RemoveServer(client);
		 
			return commandIdentifier;
  	}
	
	public String checkHACommand(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String commandName = getArg(parms, "commandName");
		log.info("checkHACommand()", commandName); 		
		// commandName is passed to the check as read, even if it is null. The result's XML and
		// long message fill the template.
		GUIXMLResult result = system.haCheckCommand(client,commandName);		
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml", inserts);	
	}
	
	public String haRemoveActiveServer(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {		
		// Reads no request arguments and writes no log entry. It returns the system's command
		// identifier.
		String commandIdentifier = system.ha_RemoveActiveServer(client);
		return commandIdentifier;
	}
	
}
