package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.HAStatusQuery;
import com.ibm.storage.csm.gui.tasks.HardwareDiscoveryCommand;

/**
 * This class handles any changes to the HAStatus of the CSM server. It provides methods to determine if the
 * HA license is installed, and if so what the most current HA status is.
 */
public class HAStatusHandler extends Thread implements HAConstants, HAOverviewListener
{

	private static Logger logger = LoggerFactory.getLogger("ServletLogger",
			HAStatusHandler.class);
	
	/** Constant for the status message thrown after a normal query. */
	public static final String STATUS_NORMAL = "Normal";

	/** Constant for the status message thrown after a warning query. */
	public static final String STATUS_WARNING = "Warning";

	/** Constant for the status message thrown after a error query. */
	public static final String STATUS_ERROR = "Error";

	/** Constant for the status message thrown after a undefined query. */
	public static final String STATUS_UNDEFINED = "Undefined";
	
	/** Constant for the standby server when one is not defined. */
	public static final String NOT_DEFINED = "NOT_DEFINED";

	/** Constant for the status message when the HA license level is unknown. */
	public static final int HA_LICENSE_UNKNOWN = 0;

	/** Constant for the status message when the HA license level is not installed. */
	public static final int HA_LICENSE_NOT_INSTALLED = 1;

	/** Constant for the status message when the HA license level is installed. */
	public static final int HA_LICENSE_INSTALLED = 2;

	/** Stores the status of the HA license */
	private int haLicenseLevel = HA_LICENSE_UNKNOWN;

	/** The last server role that was recorded (0 = unknown, 1 = active, 2 = standby) */
	private int lastServerRole = 1;

	/** The InternalClient that manages communication with the server. */
	private static InternalClient client = null;
	/**
	 * Eager singleton. Class initialization runs the constructor, which starts the listener thread
	 * and resets the status.
	 */
	private static HAStatusHandler instance = new HAStatusHandler();	
	
	/** HA Result object that contains the HA Status data */
	private GUIXMLHAResult haResult = null;
	
	/**
	 * Keeps at most one HAStatusQuery queued at a time. Only setHAStatus and resetHAStatus clear
	 * it.
	 */
	private boolean queryingStatus = false;
	
	/**
	 * Private constructor
	 */
	private HAStatusHandler()
	{
		// The static field is still unassigned while this constructor runs. resetHAStatus and
		// requeryHAStatus read instance, so it is set here first. The thread starts before the
		// reset, so run may overlap with it.
		instance = this;
		instance.start();
		
		// reset HA status values
		resetHAStatus();
	}
	
	/**
	 * @return The singleton instance of HAStatusHandler.
	 */
	public static HAStatusHandler getInstance()
	{
		return instance;
	}

	/**
	 * Returns the internal client that connects the GUI to the server.
	 * @return The internal client with local or remote server connection.
	 */
	private static InternalClient getClient()
	{
		// The client is cached in a static field. The license check runs only when a client is
		// first obtained.
		if(client == null)
		{
			ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
			
			if(agent != null)
				client = ((CSMConnectionAgent)agent).getCSMClient();
			
			if (client != null)
				// find out if HA license is installed
				HAStatusHandler.checkForHALicense(client);
		}
		
		return client;
	}
	
	/** Flag used when checking to see if the thread has been run before */
	private volatile static boolean alreadyRunning = false;
	
	/**
	 * Adds this handler as an HA overview listener.
	 */
	public void run()
	{
		logger.entry("run");

		// Only one run at a time registers the listener. The flag is cleared once registration
		// succeeds.
		if(alreadyRunning)
		{
			logger.exit("run - already running");
			return;
		}
		
		alreadyRunning = true;
		InternalClient client = null;
		
		// Retries every 500 ms until a client exists and the listener is added. There is no retry
		// limit.
		while(client == null)
		{
			client = getClient();
			
			if(client != null)
			{
				try
				{
					client.getHAMgr().addHaOverviewListener(this);
					logger.debug("run", "added HAOverviewListener");
					break;
				}
				catch(CSMException csme)
				{
					logger.error("run", "Error occurred communicating with client.", csme);		
					client = null;
				}
			}
			else
			{
				logger.error("run", "Client is currently null.");
				client = null;
			}
			
			//waits before trying to get the client again
			try
			{
				// Interrupts are ignored, so the retry loop keeps going.
				Thread.sleep(500);
			}
			catch(InterruptedException e){}
		}

		alreadyRunning = false;
		
		requeryHAStatus();
		
		logger.exit("run");
	}
	
	/**
	 * Asks the HA manager to set the given server as standby.
	 * @param activeServer The name of the CSM server passed to the HA manager.
	 * @return The result of the request.
	 */
	public static GUIXMLResult setServerAsStandby(
			InternalClient client, String activeServer)
	{
		logger.entry("setServerAsStandby", activeServer);
		
		GUIXMLResult xmlResult = null;
		
		try
		{
			CmdResult result = client.getHAMgr().setServerAsStandby(activeServer, null);
			xmlResult = new GUIXMLResult(result);
			
			requeryHAStatus();
		}
		catch (CSMException csme)
		{
			logger.error("setServerAsStandby", "Error occurred while attempting to set " + 
					activeServer + " as standby", csme);
			// This parameter shadows the static client, so the cached connection is left as it
			// was.
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}
		
		logger.exit("setServerAsStandby", activeServer, null);
		return xmlResult;
	}
	
	/**
	 * Sets the defined standby server to the server contained in the string passed in.
	 * @param standbyServer The name of the standby server to define.
	 * @param standbyUsername The username used for login on the standby server.
	 * @param standbyPassword The password for the account specified using the username.
	 * @return The result of defining the standby server.
	 */
	public static GUIXMLResult defineStandbyServer(InternalClient client, 
			String standbyServer, String standbyUsername, String standbyPassword, 
			String port)
	{
		logger.entry("defineStandbyServer", standbyServer);
		
		GUIXMLResult xmlResult = null;
		
		try
		{
			CmdResult result = client.getHAMgr().setStandbyServer(standbyServer, standbyUsername, standbyPassword, null);
			xmlResult = new GUIXMLResult(result);
			
			requeryHAStatus();
		}
		catch (CSMException csme)
		{
			logger.error("defineStandbyServer", 
					"Error occurred while setting standby server to " + standbyServer, csme);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}
		
		logger.exit("defineStandbyServer", standbyServer, null);
		return xmlResult;
	}

	/**
	 * Initiates an HA takeover.
	 * @return The result of performing the takeover.
	 */
	public static  GUIXMLResult performTakeover(
			InternalClient client)
	{
		logger.entry("performTakeover");
		GUIXMLResult xmlResult = null;
		
		try
		{
			CmdResult result = client.getHAMgr().haTakeover();
			xmlResult = new GUIXMLResult(result);
			
			// IWNR3070E is the key checkForHALicense treats as "HA license not installed". With
			// it, the result becomes the status directly instead of being requeried.
			if(!result.getMsgKey().equalsIgnoreCase("IWNR3070E"))
			{
				requeryHAStatus();
			}
			else
			{
				setHAStatus(new GUIXMLHAResult(result));
			}
		}
		catch(CSMException csme)
		{
			logger.error("performTakeover", "Error performing takeover", csme);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}

		logger.exit("performTakeover");
		
		return xmlResult;
	}
	
	/**
	 * Used to attempt to reconnect dropped HA connections.
	 * @return The result of attempting the reconnection.
	 */
	public static  GUIXMLResult reconnectHAServers(InternalClient client)
	{
		logger.entry("reconnectServer");
		GUIXMLResult xmlResult = null;
		
		try
		{

			RMCmdResult result = client.getHAMgr().reconnect();

			xmlResult = new GUIXMLResult(result);
			xmlResult.setResults(result.getResults());
			if(!result.getMsgKey().equalsIgnoreCase("IWNR3070E"))
			{
				requeryHAStatus();
			}
			else
			{
				setHAStatus(new GUIXMLHAResult(result));
				
				// haResult is the object just stored by setHAStatus, so the reconnect results are
				// attached to the current status.
				HAStatusHandler.getInstance().haResult.setResults(result.getResults());
			}
		}
		catch(CSMException csme)
		{
			logger.error("reconnectHAServers", "Error reconnecting the HA servers", csme);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}

		logger.exit("reconnectHAServers");
		
		return xmlResult;
	}
	
	/**
	 * Removes the first server listed in the HA status. A non-success status result is returned as
	 * is. Null is returned if the status lists no servers.
	 */
	public static  GUIXMLResult removePrimaryServer(InternalClient client)
	{
		logger.entry("removePrimaryServer");
		GUIXMLResult xmlResult = null;
		
		try 
		{
			if(client != null)
			{
				HAStatusResult result = client.getHAMgr().getHAStatus();
				HAServerInfo [] servers = result.getServerInfo();
				
				// result type 0 means success
				if(result.getResultType() == 0)
				{
					if(servers.length > 0)
					{
						// The removal goes through getClient(), the cached static client, not the
						// client parameter.
						CmdResult removeResult = getClient().getHAMgr().removeHaServer(servers[0]);
					
						xmlResult = new GUIXMLResult(removeResult);
						
						requeryHAStatus();
					}
				}
				else
				{
					xmlResult = new GUIXMLResult(result);
					
					if(!result.getMsgKey().equalsIgnoreCase("IWNR3070E"))
					{
						requeryHAStatus();
					}
					else
					{
						setHAStatus(new GUIXMLHAResult(result));
					}
				}
			}
			else
			{
				logger.error("removePrimaryServer", "The client was not valid!");
				xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
			}
		}
		catch(CSMException csme)
		{
			logger.error("removePrimaryServer", "Error removing alternate servers", csme);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}
		
		logger.exit("removeAlternateServer");
		return xmlResult;
	}
	
	/**
	 * Same steps as removePrimaryServer. Both remove servers[0].
	 */
	public static  GUIXMLResult removeAlternateServer(InternalClient client)
	{
		logger.entry("removeAlternateServer");
		GUIXMLResult xmlResult = null;
		
		try 
		{
			if(client != null)
			{
				HAStatusResult result = client.getHAMgr().getHAStatus();
				HAServerInfo [] servers = result.getServerInfo();
				
				// result type 0 means success
				if(result.getResultType() == 0)
				{
					if(servers.length > 0)
					{
						CmdResult removeResult = getClient().getHAMgr().removeHaServer(servers[0]);
					
						xmlResult = new GUIXMLResult(removeResult);
						
						requeryHAStatus();
					}
				}
				else
				{
					xmlResult = new GUIXMLResult(result);
					
					if(!result.getMsgKey().equalsIgnoreCase("IWNR3070E"))
					{
						requeryHAStatus();
					}
					else
					{
						setHAStatus(new GUIXMLHAResult(result));
					}
				}
			}
			else
			{
				logger.error("removeAlternateServer", "The client was not valid!");
				xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
			}
		}
		catch(CSMException csme)
		{
			logger.error("removeAlternateServer", "Error removing alternate servers", csme);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
		}
		
		logger.exit("removeAlternateServer");
		return xmlResult;
	}
	
	/**
	 * Convenience method to get the name of the remote server.
	 */
	public static String getRemoteServerName()
	{
		// Stays NOT_DEFINED only while no status object is held.
		String remoteServer = NOT_DEFINED;
		
		// get HA status
		GUIXMLHAResult haStatus = getHAStatus();
		
		if (haStatus != null)
			remoteServer = haStatus.getRemoteServer();
		
		return remoteServer;
	}
	
	/**
	 * @return Returns the host name of the standby CSM server, or null if a standby server is not defined.
	 */
	public static String getStandbyServerName()
	{
		logger.entry("getStandbyServerName");
		String standbyServer = null;
		
		// get HA status
		GUIXMLHAResult haStatus = getHAStatus();
		
		if (haStatus != null && haStatus.isStandbyDefined())
		{
			// Whichever side is not active is the standby.
			if(haStatus.isLocalActive())
			{
				// local is active so standby is remote server
				standbyServer = haStatus.getRemoteServer();
			}
			else
			{
				// local is standby, remote server is active
				standbyServer = haStatus.getLocalServer();
			}
		}

		if(standbyServer == null)
		{
			logger.info("getStandbyServerName()", "There is no standby server.");
		}
		else
		{
			logger.info("getStandbyServerName()", "Standby server host name is: " + standbyServer);
		}
		
		logger.exit("getStandbyServerName");

		return standbyServer;
	}
	
	/**
	 * @return Returns true if the local server is standby, and false if it is active.
	 */
	public static boolean isLocalServerStandby()
	{
		// Asks the server's HA manager directly and does not read the cached haResult.
		if(CSM.getHaManager().isActive())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * @return Returns the hostname of the local server.
	 */
	public static String getLocalServerHostname()
	{
		// get the host name
		return CSMSystem.getInstance().getLocalCSMServerHostname();
	}
	
	/**
	 * Checks to see if the HA license is installed.
	 */
	public static void checkForHALicense()
	{	
		checkForHALicense(getClient());
	}
	
	/**
	 * Result type 0 means the license is installed. A role change since the last recorded role
	 * restarts CSMSystem. lastServerRole starts at 1, so a first check that finds the local server
	 * standby causes a restart.
	 */
	private static void checkForHALicense(InternalClient client)
	{
		logger.entry("checkForHALicense - licenseLevel = " + instance.haLicenseLevel);
		
		try
		{
			// The status query goes through getClient(), not the client parameter.
			HAStatusResult status = getClient().getHAMgr().getHAStatus();
			
			// result type 0 means success
			if(status.getResultType() == 0)
			{
				logger.debug("checkForHALicense", "HA license is installed.");
				
				// HA_LICENSE_INSTALLED = 2
				instance.haLicenseLevel = HA_LICENSE_INSTALLED;
		
				if(status.isLocalActive() && 
						!(instance.lastServerRole == 1))
				{
					// Role 0 (unknown) matches neither branch's expected role, so the next known
					// status always restarts.
					CSMSystem.getInstance().restart();
				}
				else if(!status.isLocalActive() && 
						!(instance.lastServerRole == 2))
				{
					CSMSystem.getInstance().restart();
				}
				
				// The role is compared before it is recorded. Reversing these steps would hide the
				// change and skip the restart.
				instance.haResult.setLocalActive(status.isLocalActive());
				if(status.isLocalActive())
				{
					instance.lastServerRole = 1;					
				}
				else
				{
					instance.lastServerRole = 2;
				}
					
				
				// post an update event now
				requeryHAStatus();
			}
			else if (status.getMsgKey().equalsIgnoreCase("IWNR3070E"))
			{
				logger.debug("checkForHALicense", "HA license is not installed.");
				
				GUIXMLHAResult haResult = new GUIXMLHAResult(status);
				haResult.setLocalActive(status.isLocalActive());
				haResult.setStatusLevel("No Standby");
				haResult.setHAStatus("No Standby");
				haResult.setStatusMessage("No Standby");

				setHAStatus(haResult);
				
				// HA_LICENSE_NOT_INSTALLED = 1;
				instance.haLicenseLevel = HA_LICENSE_NOT_INSTALLED;
				// Without a license the local server counts as active.
				instance.lastServerRole = 1;	
			}
			else
			{
				logger.warn("checkForHALicense", "Unable to determine if the license is installed or not - HA status is: " + status.toString());
				
				// HA_LICENSE_UNKNOWN = 0;
				instance.haLicenseLevel = HA_LICENSE_UNKNOWN;
				// Forces a restart at the next status that has a known role.
				instance.lastServerRole = 0;
			}
		}
		catch (Exception e)
		{
			logger.error("checkForHALicense", "Failed check for HA License.", e);
		}
		
		logger.exit("checkForHALicense");
	}
	
	/**
	 * @return Returns true only if the HA license is installed.
	 */
	public static boolean isHALicsenseEnabled()
	{
		return instance.haLicenseLevel == HA_LICENSE_INSTALLED;
	}
	
	/**
	 * @return Returns the latest HA Status result from the CSM query. This will return HA status no
	 *  matter what state the server is in: Normal, Error, or Warning.
	 */
	public static GUIXMLHAResult getHAStatus()
	{
		if(!isHALicsenseEnabled())
		{
			// Both branches return the same object. The license check only changes what is logged.
			logger.exit("getHAStatus - " +
				"HA Functionality is not enabled.");

			// return the normal status (no HA functionality if no license installed)
			return instance.haResult;
		}
		else
		{
			return instance.haResult;
		}
	}
	
	/**
	 * Listener callback. It queues a status query and a hardware discovery task.
	 */
	public void haOverviewChange(HaOverviewEvent e)
	{
		logger.entry("haOverviewChange");
		
		requeryHAStatus();
		
		// start hardware discovery
		CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
		
		logger.exit("haOverviewChange");
	}
	
    /**
     * Checks the given command with the HA manager and builds the XML prompt
     * messages for the client's locale.
     **/
	public static GUIXMLResult haCheckCommand(String commandName, ClientProcessor cp) {
		GUIXMLResult xmlResult = null;
		CheckCmdResult result = null;
		
		try {
			// Obtains the client through getClient(), which reconnects if the cached one is null.
			InternalClient haClient = getClient();
			if(haClient == null)
			{
				logger.error("haCheckCommand", "The client was not valid!");
				return new GUIXMLResult("IWNG9998E", new String[] {});
			}
			result = haClient.getHAMgr().checkCommand(commandName);
		} catch (CSMException e) {
			logger.error("haCheckCommand", "Error retrieving HA status", e);
			client = null;
			xmlResult = new GUIXMLResult("IWNG9998E", new String[] {});
			return xmlResult;
		}
		xmlResult = new GUIXMLResult(result);
		
		String commandResultMessage = "";
		
		CmdPrompt[] commandPrompts = result.getCmdPrompts();
		
		if(commandPrompts != null)
		{
			for(int i=0; i<commandPrompts.length; i++)
			{
				commandResultMessage += "<commandResultMessage ";
				// Prompt types 0, 1 and 2 become YES_NO, OK and CANCEL. Any other type yields an
				// element with no prompttype attribute. One OK prompt gives <commandResultMessage
				// prompttype='OK' >text</commandResultMessage>.
				switch (commandPrompts[i].getPromptType())
				{
					case 0:
						commandResultMessage += "prompttype='YES_NO'";
						break;
					case 1:
						commandResultMessage += "prompttype='OK'";
						break;
					case 2:
						commandResultMessage += "prompttype='CANCEL'";
						break;
					default:
						logger.debug("haCheckCommand", "invalid CmdPromp.resultType: + " +commandPrompts[i].getPromptType());
				}
				commandResultMessage += " >";
				
				String message = MessageProvider.getMessage(commandPrompts[i].getMsgKey(), 
						commandPrompts[i].getInserts(), cp.getLocale());
				commandResultMessage += message;
				commandResultMessage += "</commandResultMessage>";
			}
		}
		// Set to an empty string when there are no prompts.
		xmlResult.setXMLData(commandResultMessage);
		
		return xmlResult;
	}
	
	/**
	 * @return Retrieves the https port of the standby server.
	 */
	public static String getStandbyServerPort()
	{
		return String.valueOf(HAStatusHandler.getInstance().haResult.
				getRemoteGuiHttpsPort());
	}
	
	/**
	 * Resets all values in the HA status handler.
	 */
	public static void resetHAStatus()
	{
		// reset HA status values
		GUIXMLHAResult result = new GUIXMLHAResult("IWNR3048I", new String [] {});
		result.setLocalServer(HAStatusHandler.getLocalServerHostname());
		result.setLocalServerRole("Unknown");
		result.setHAStatus("Unknown");
		
		// Clearing queryingStatus ensures the requery below always queues a fresh query.
		instance.haResult = result;
		instance.queryingStatus = false;
		
		requeryHAStatus();
		
		logger.info("resetHAStatus()", "Reset HA status to: " + 
				System.getProperty("line.separator") + result);
	}
	
	/**
	 * Sets the internal HAStatus variable in this instance.
	 * 
	 * @param newStatus The HA status to set.
	 */
	public static void setHAStatus(GUIXMLHAResult newStatus)
	{
		// Clearing the flag lets the next requeryHAStatus queue a new query.
		instance.queryingStatus = false;
		instance.haResult = newStatus;
		
		logger.info("setHAStatus()", "Set HA status to: " + 
				System.getProperty("line.separator") + newStatus);
		
		// Any change between active and standby restarts CSMSystem. The check uses the old role,
		// which is updated only afterwards.
		if(newStatus.isLocalActive() && 
					!(instance.lastServerRole == 1))
		{
			CSMSystem.getInstance().restart();
		}
		else if(!newStatus.isLocalActive() && 
					!(instance.lastServerRole == 2))
		{
			CSMSystem.getInstance().restart();
		}
		
		// Host systems are rediscovered on every status update.
		CSMSystem.getHostSystemManager().discoverHostSystems();	
		
		if(newStatus.isLocalActive())
		{
			instance.lastServerRole = 1;					
		}
		else
		{
			instance.lastServerRole = 2;
		}
	}
	
	/**
	 * Adds a requery message to the task manager to re-query the HA Status and update it.
	 */
	private static void requeryHAStatus()
	{
		// Skips queuing while a query is already pending.
		if (!instance.queryingStatus)
		{
			instance.queryingStatus = true;
			CSMSystem.getTaskManager().addThreadToPool(new HAStatusQuery());
		}
	}
}
