/*
 * Collects high-availability status for the management servers and renders it as XML for the GUI,
 * either as a full managementservers fragment or as a status-only element. Callers fill the fields
 * through the setters, then call getXMLData or getBasicXMLData. Both methods read the fields
 * through the getters, so the "NOT_DEFINED" value from getRemoteServer decides whether a remote
 * server element is written. getXMLData is overridden here to build the output from the fields on
 * every call, so the parent's stored XML string is not returned. toString gives a plain dump of
 * the fields instead of the parent's message text.
 */
package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

/**
 * Extend the XML result class to provide functionality to generate XML
 * for HA status data.
 */
public class GUIXMLHAResult extends GUIXMLResult
{
	private static final long serialVersionUID = 1L;
	public static final String HA_NORMAL_STR = "Normal";
	public static final String HA_WARNING_STR = "Warning";
	public static final String HA_ERROR_STR = "Error";
	
	private static final String XML_MGMT_SERVERS_TAG = "managementservers";
	private static final String XML_STATUS_TAG = "status";
	private static final String XML_SERVER_TAG = "server";
	private static final String XML_COMMANDS_TAG = "commands";
	private static final String XML_COMMAND_TAG = "command";
	
	/**
	 * Starts as HA_WARNING_STR until a caller sets it. The setter accepts any string, and the
	 * servlet's health overview compares it with values such as "No Standby" and "Synchronization
	 * Pending".
	 */
	private String HAStatus = HA_WARNING_STR;
	private boolean standbyDefined = false;
	private String statusMessage = null;
	private String statusLevel = null;	
	/**
	 * Not written to either XML form; only toString and outside callers, such as the servlet's
	 * health overview, read it.
	 */
	private boolean localActive = false;
	private String localServer = null;
	private String localServerRole = null;
	/**
	 * Ports are kept as strings and written as given into the port attribute of the matching
	 * server element; both ports start at "5120" until set.
	 */
	private String localServerPort = "5120";
	private String remoteServer = null;
	private String remoteServerRole = null;
	private String remoteServerPort = "5120";
	/**
	 * Empty by default, so getXMLData writes an empty commands element when setCommands is never
	 * called.
	 */
	private String[] availableCommands = new String[]{};
	/**
	 * Only held for callers; neither XML form nor toString includes it.
	 */
	private int remoteGuiHttpsPort = 3443;


	public GUIXMLHAResult(String msgKey, String[] msgInserts)
	{
		super(msgKey, msgInserts);
	}
	
	public GUIXMLHAResult(CmdResult rmCmdResult) 
	{
		super(rmCmdResult);
	}

	/**
	 * @return Returns the HAStatus.
	 */
	public String getHAStatus() 
	{
		return HAStatus;
	}
	/**
	 * @param status The HA status to set.
	 */
	public void setHAStatus(String status) 
	{
		HAStatus = status;
	}
	/**
	 * @return Returns the standbyDefined.
	 */
	public boolean isStandbyDefined() 
	{
		return standbyDefined;
	}
	/**
	 * @param standbyDefined The standbyDefined to set.
	 */
	public void setStandbyDefined(boolean standbyDefined) 
	{
		this.standbyDefined = standbyDefined;
	}
	/**
	 * @return Returns the statusLevel.
	 */
	public String getStatusLevel() 
	{
		return statusLevel;
	}
	/**
	 * @param statusLevel The statusLevel to set.
	 */
	public void setStatusLevel(String statusLevel) 
	{
		this.statusLevel = statusLevel;
	}
	/**
	 * @return Returns the statusMessage.
	 */
	public String getStatusMessage() 
	{
		return statusMessage;
	}
	/**
	 * @param statusMessage The statusMessage to set.
	 */
	public void setStatusMessage(String statusMessage) 
	{
		this.statusMessage = statusMessage;
	}
	/**
	 * @return Returns the localActive.
	 */
	public boolean isLocalActive() 
	{
		return localActive;
	}
	/**
	 * @param localActive The localActive to set.
	 */
	public void setLocalActive(boolean localActive) 
	{
		this.localActive = localActive;
	}
	/**
	 * @return Returns the localServer.
	 */
	public String getLocalServer() 
	{
		return localServer;
	}
	/**
	 * @param localServer The localServer to set.
	 */
	public void setLocalServer(String localServer) 
	{
		this.localServer = localServer;
	}
	/**
	 * @return Returns the remoteServer, or "NOT_DEFINED" if none is set.
	 */
	public String getRemoteServer() 
	{
		// A null remote server reads back as the text "NOT_DEFINED", which getXMLData tests to
		// skip the remote element. A remote server set to that exact text is skipped the same way.
		if (remoteServer != null)
			return remoteServer;
		else
			return "NOT_DEFINED";
	}
	/**
	 * @param remoteServer The remoteServer to set.
	 */
	public void setRemoteServer(String remoteServer) 
	{
		this.remoteServer = remoteServer;
	}
	/**
	 * @return Returns the remoteServerRole.
	 */
	public String getRemoteServerRole() 
	{
		return remoteServerRole;
	}
	/**
	 * @param remoteServerRole The remoteServerRole to set.
	 */
	public void setRemoteServerRole(String remoteServerRole) 
	{
		this.remoteServerRole = remoteServerRole;
	}
	
	public void setRemoteServerPort(String remoteServerPort) 
	{
		this.remoteServerPort = remoteServerPort;
	}
	
	public void setRemoteGuiHttpsPort(int remoteGuiHttpsPort) 
	{
		this.remoteGuiHttpsPort = remoteGuiHttpsPort;
	}
	public int getRemoteGuiHttpsPort() 
	{
		return remoteGuiHttpsPort;
	}
	public String getRemoteServerPort() 
	{
		return remoteServerPort;
	}
	
	/**
	 * @return Returns the localServerRole.
	 */
	public String getLocalServerRole() 
	{
		return localServerRole;
	}	
	/**
	 * @param localServerPort The localServerPort to set.
	 */
	public void setLocalServerPort(String localServerPort) 
	{
		this.localServerPort = localServerPort;
	}
	/**
	 * @return Returns the localServerPort.
	 */
	public String getLocalServerPort() 
	{
		return localServerPort;
	}
	
	/**
	 * @param localServerRole The localServerRole to set.
	 */
	public void setLocalServerRole(String localServerRole) 
	{
		this.localServerRole = localServerRole;
	}	
	
	/**
	 * getBasicXMLData - generate a "stripped down" XML output string containing
	 * basic HA status only.
	 */
	public String getBasicXMLData() 
	{
		// Writes one status element with no content, holding standbyDefined, statusMessage and
		// statusLevel, plus the local server role under the attribute name localServer, followed
		// by a line separator; nothing else from the result is included.
		StringBuffer buf = new StringBuffer();
		// Create <status> open tag...
		buf.append(XMLUtils.createOpenTag(XML_STATUS_TAG, new String[] { "standbyDefined",
																Boolean.toString(this.isStandbyDefined()), 
																"statusMessage", this.getStatusMessage(),
																"statusLevel", this.getStatusLevel(), 
																"localServer", this.getLocalServerRole() }));
		// <status> close tag...
		buf.append(XMLUtils.createCloseTag(XML_STATUS_TAG)).
		   append(System.getProperty("line.separator"));
		return buf.toString();
	}
	
	/**
	 * getXMLData() - generate XML output string. 
	 */
	public String getXMLData() 
	{
		// Create <managementservers> open tag...
		StringBuffer buf = new StringBuffer(XMLUtils.createOpenTag(XML_MGMT_SERVERS_TAG)).
			append(System.getProperty("line.separator"));

		// Create <status> open tag...
		buf.append(XMLUtils.createOpenTag(XML_STATUS_TAG, new String[] { "standbyDefined",
																Boolean.toString(this.isStandbyDefined()), 
																"statusMessage", this.getStatusMessage(),
																"statusLevel", this.getStatusLevel(), 
																"localServer", this.getLocalServerRole() }));
		// <status> close tag...
		buf.append(XMLUtils.createCloseTag(XML_STATUS_TAG)).
		   append(System.getProperty("line.separator"));

		// <server> tag for the local server...
		buf.append(XMLUtils.createOpenTag(XML_SERVER_TAG, new String[] { "location", this.getLocalServer(), 
		                           									      "role", this.getLocalServerRole(),																									"port", this.getLocalServerPort() } ));
					
		// <server> close tag...
		buf.append(XMLUtils.createCloseTag(XML_SERVER_TAG)).
			 append(System.getProperty("line.separator"));
		
		// <server> tag for the remote server (only if it's defined)..
	    if (!this.getRemoteServer().equals("NOT_DEFINED"))
		{
			// Only reached once a remote server has been set, so a result without one yields just
			// the local server element. The remote role and port come from their own fields and
			// keep their defaults if never set.
			buf.append(XMLUtils.createOpenTag(XML_SERVER_TAG, new String[] { "location", this.getRemoteServer(), 
				                              					             "role", this.getRemoteServerRole(),																							     "port", this.getRemoteServerPort() } ));
						
			buf.append(XMLUtils.createCloseTag(XML_SERVER_TAG)).
		 		append(System.getProperty("line.separator"));
		}  

		// Create <commands> open tag...
		   buf.append(XMLUtils.createOpenTag(XML_COMMANDS_TAG, new String[] {})); 
		// Each available command becomes one command element whose name and action attributes both
		// carry the same string. For example, setCommands(new String[]{"a","b"}) yields two
		// elements, a then b, in array order.
		for (int i=0; i<availableCommands.length; i++)
		{
			// Create <command> open tag...
			buf.append(XMLUtils.createOpenTag(XML_COMMAND_TAG, new String[] { "name", availableCommands[i], "action", availableCommands[i] } )); 
			// Create <command> close tag...
			buf.append(XMLUtils.createCloseTag(XML_COMMAND_TAG)).
			 append(System.getProperty("line.separator"));
		}
		// Create <commands> close tag...
		   buf.append(XMLUtils.createCloseTag(XML_COMMANDS_TAG)).
			 append(System.getProperty("line.separator"));

		// Create </managementservers> tag...
		buf.append(XMLUtils.createCloseTag(XML_MGMT_SERVERS_TAG));
		
		// The output nests status, one or two server elements and the commands list inside a
		// single managementservers element, with a line separator after each inner closing tag but
		// none after the outer one.
		return buf.toString();
	}
	
	/**
	 * method that returns a string representation of this object.
	 */
	public String toString()
	{
		// Lists standby, status, activity, and the local and remote servers with their roles, one
		// per line. Ports and commands are left out, and a missing remote server shows as
		// NOT_DEFINED through getRemoteServer.
		StringBuffer buf = new StringBuffer("HA Result:").append(System.getProperty("line.separator"));
		buf.append("\tStandby Defined: ").append(this.isStandbyDefined()).append(System.getProperty("line.separator"));
		buf.append("\tStatus Message: ").append(this.getStatusMessage()).append(System.getProperty("line.separator"));
		buf.append("\tStatus Level: ").append(this.getStatusLevel()).append(System.getProperty("line.separator"));
		buf.append("\tActive: ").append(this.isLocalActive()).append(System.getProperty("line.separator"));
		buf.append("\tLocal Server: ").append(this.getLocalServer()).append(System.getProperty("line.separator"));
		buf.append("\tLocal Server Role: ").append(this.getLocalServerRole()).append(System.getProperty("line.separator"));
		buf.append("\tRemote Server: ").append(this.getRemoteServer()).append(System.getProperty("line.separator"));
		buf.append("\tRemote Server Role: ").append(this.getRemoteServerRole()).append(System.getProperty("line.separator"));
		return buf.toString();
	}
	
	public void setCommands(String[] commands)
	{
		// Keeps the caller's array itself rather than a copy, so later changes to that array show
		// up in the next getXMLData call.
		availableCommands = commands;
	}
	
	public String[] getCommands(String[] commands)
	{
		return availableCommands;
	}
}
