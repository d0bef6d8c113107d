/*
 * Presents a z/OS host connection to the GUI, combining its ZOSServerConfig with a
 * HostSystemConnection looked up by connection ID. The host system lookup is repeated on every
 * call rather than cached, and when no host system is registered, host-derived values fall back to
 * Unknown, empty text or the -1 codes. Storage systems under the connection come from the config's
 * ESS entries, keyed by device element ID. The XML builders emit them sorted by that ID, or only
 * the entries matching a requested ID.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.storage.csm.gui.hostsystems.HostSystemConnection;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeMap;

public class ZOSConnection extends HWConnection {
    /**
     * Returned both as the general type and as the specific connection type.
     */
    public static final String ZOS_CONNECTION = "ZOS";

    /**
     * Text returned for the host connection name and statuses when no host system is registered
     * under connectionID.
     */
    public static final String UNKNOWN = "Unknown";
    
    /**
     * Key used to find the host system, passed as its decimal string, so ID 7 is looked up as "7".
     */
    private int connectionID;
    
	public ZOSConnection(ZOSServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems
			, int connectionID) {
		super(_serverConfig, _storageSystems);
		this.connectionID = connectionID;
	}

	
	public String getConnectionXML() {
		return null;
	}

	@Override
	public String getType() {
		return(ZOS_CONNECTION);
	}
	
	@Override
	public String getName() {
		// A null or empty display name falls back to the device name.
		String nameWithHostname = ((ZOSServerConfig)serverConfig).getDisplayName();
		if(nameWithHostname!=null && nameWithHostname.length()>0)
			return nameWithHostname;
		
		
		return(((ZOSServerConfig)serverConfig).getDeviceName());
	}
	
	@Override
	public String getSpecificConnectionType() {
		return(ZOS_CONNECTION);  
	}
	
	@Override
	public String getDetailsAsXML(Locale locale) {		
		StringBuffer xml = new StringBuffer();

		// Host-related attributes come from the registered host system, and the message attributes
		// become empty strings when there is none.
		xml.append(XMLUtils.createOpenTag(
																					 "Connection",
																					 new String[] {
				 "name",							getName(),
				 "type",							getType(),
				 "localConnectionStatus", 		getStatus(),
				 "localConnectionState", 		getState(),				 		 
				 "remoteConnectionState", 		getRemoteState(),
				 "remoteConnectionStatus", 	getRemoteStatus(),
				 "hostConnection", 				getHostConnection(),
				 "hostConnectionState", 		getHostConnectionStatus(),
				 "hostProxyName", 	getProxyName(),
				 "remoteHostConnectionState", getRemoteHostConnectionStatus(),
				 "hostConnectionMsg", 			getHostConnectionMsg(locale),
				 "remoteHostConnectionMsg", 	getRemoteHostConnectionMsg(locale)
																					 }));		
		//for ess we need to bring gather the info from all the storage systems under this zos connection
		ZOSServerConfig zOSConfig = (ZOSServerConfig)serverConfig;
		
		ZOSEssServerConfig[] essConfigs = zOSConfig.getEssConfigs();
		
		//we are using a sorted map here to sort by ess server config id
		//and the value is the xml string of that ess server config data
		
		TreeMap<String,String> map = new TreeMap<String,String>();
		for(ZOSEssServerConfig zOSEssConfig:essConfigs){
			StringBuffer xmlTemp = new StringBuffer();
			xmlTemp.append(XMLUtils.createOpenTag("StorageSystem"
					 , new String[]{ 
								"name", 				zOSEssConfig.getDeviceElementID(),	
								"localConnectionStatus", 	getStatusString(zOSEssConfig.getServerState()),
								"localConnectionState", 	getStateString(zOSEssConfig.getServerState())
				}));
			xmlTemp.append(XMLUtils.createCloseTag("StorageSystem"));
			map.put(zOSEssConfig.getDeviceElementID(), xmlTemp.toString());
		}
		Collection<String> collection = map.values(); 
   		 for(String zosEssConfig: collection){ // iterating through all the zosEssConfig elements 
   			 xml.append(zosEssConfig);
   		 }

		xml.append(XMLUtils.createCloseTag("Connection"));
		
		return(xml.toString());
	}
	
	@Override
	public String getOverviewAsXML() {
		StringBuffer xml = new StringBuffer();
	 
		 xml.append(XMLUtils.createOpenTag(
				 "Connection",
				 new String[] {
			 "name",							getName(),
			 "localConnectionStatus", 		getStatus(),
			 "type",								 getType(),
			 "localConnectionState", 		getState(),				 		 
			 "remoteConnectionState", 		getRemoteState(),			 		 
			 "remoteConnectionStatus", 	getRemoteStatus(),	
			 "specificType",					getSpecificConnectionType()
				 }));
		 
		//we are using a sorted map here to sort by ess server config id
		//and the value is the xml string of that ess server config data
		ZOSServerConfig zOSConfig = (ZOSServerConfig)serverConfig;
		ZOSEssServerConfig[] essConfigs = zOSConfig.getEssConfigs();
		// Same sorting and de-duplication as the details XML, but each child carries only a state
		// attribute.
		TreeMap<String,String> map = new TreeMap<String,String>();
		for(ZOSEssServerConfig zOSEssConfig:essConfigs){
			StringBuffer xmlTemp = new StringBuffer();
			xmlTemp.append(XMLUtils.createOpenTag("StorageSystem"
					 , new String[]{ 
								"name", 				zOSEssConfig.getDeviceElementID(),	
								"state", 	getStateString(zOSEssConfig.getServerState())
				}));
			xmlTemp.append(XMLUtils.createCloseTag("StorageSystem"));
			map.put(zOSEssConfig.getDeviceElementID(), xmlTemp.toString());
		}
		Collection<String> collection = map.values(); 
   		 for(String zosEssConfig: collection){ // iterating through all the zosEssConfig elements 
   			 xml.append(zosEssConfig);
   		 }

		 xml.append(XMLUtils.createCloseTag("Connection"));
		 
		 return(xml.toString());		 		
	}
	
	public String getStorageSystemState(String storageSystemName){
		ZOSEssServerConfig[] deviceList = ((ZOSServerConfig)serverConfig).getEssConfigs();
        for (ZOSEssServerConfig device : deviceList ) {
            // Matching is exact and case-sensitive, and the first matching config wins. Without a
            // match the literal "UNKNOWN" is returned, not the UNKNOWN constant.
            if (device.getDeviceElementID().equals(storageSystemName)) {
                return device.getState();
            }
        }
		return "UNKNOWN";
	}
	
	public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections(String storageSystemName){
		ZOSEssServerConfig[] deviceList = ((ZOSServerConfig)serverConfig).getEssConfigs();
        for (ZOSEssServerConfig device : deviceList ) {
            if (device.getDeviceElementID().equals(storageSystemName)) {
                return device.getHAStorageSystemConnInfo();
            }
        }
		// Returns an empty array rather than null when no config matches the name.
		return new HAStorageSystemConnInfo[0];
	}
	
	
	 @Override
	 public String getStorageSystemConnectionXML(String storageSystemName) {
			StringBuffer xml = new StringBuffer();
			ZOSServerConfig zosConfig = (ZOSServerConfig)serverConfig;
			ZOSEssServerConfig[] essConfigs = zosConfig.getEssConfigs();
			// The loop does not stop at the first match, so every config whose ID equals the name
			// adds its own Connection element. With no match the result is an empty string.
			for(ZOSEssServerConfig essConfig :  essConfigs){
				
				if ( essConfig.getDeviceElementID().equals( storageSystemName)){
					
					HAStorageSystemConnInfo[] connInfoArray = essConfig.getHAStorageSystemConnInfo();
					 xml.append(XMLUtils.createOpenTag(
							 "Connection",
							 new String[] {
						 "name",							getName(),
						 "type",									getType(),
						 "specificType",				getSpecificConnectionType(),
						 "id",											String.valueOf( getConnectionID() ),
							 "localConnectionState",		essConfig.getState(),
							 "localConnectionStatus", 		essConfig.getStatus(),
							 "remoteConnectionState", 	calculateRemoteState(connInfoArray),
							 "remoteConnectionStatus", calculateRemoteStatus(connInfoArray)			 
							 }));
					
					 xml.append(XMLUtils.createCloseTag("Connection"));
				}
			}
			

			return(xml.toString());
		}


	/**
	 * @return the connectionID
	 */
	public int getConnectionID() {
		return connectionID;
	}
	
	public boolean isNative(){
		return((ZOSServerConfig)serverConfig).isNative();
	}
	
	
	
	private String getHostConnection(){
		// Performs the same registry lookup as getHostSystem, returning the host system's proper
		// name.
		HostSystemConnection hostSystem = CSMSystem.getHostSystemManager().getHostSystem(String.valueOf( connectionID) );
	
		if(hostSystem==null)
			return UNKNOWN;
	
		return hostSystem.getProperName();
	}
	
	private String getHostConnectionStatus(){
		HostSystemConnection hostSystem = getHostSystem();
	
		if(hostSystem==null)
			return UNKNOWN;
	
		return hostSystem.getStatusAsString();
	}
	
	
	private String getRemoteHostConnectionStatus(){
		HostSystemConnection hostSystem = getHostSystem();
	
		if(hostSystem==null)
			return UNKNOWN;
	
		return hostSystem.getRemoteStatus();
	}
	
	private String getHostConnectionMsg(Locale locale){
		HostSystemConnection hostSystem = getHostSystem();
	
		// The message getters fall back to an empty string instead of UNKNOWN.
		if(hostSystem==null)
			return "";
			
		return hostSystem.getConnectionMessage(locale);
		
	}
	
	private String getRemoteHostConnectionMsg(Locale locale){
		HostSystemConnection hostSystem = getHostSystem();
	
		if(hostSystem==null)
			return "";
			
		return hostSystem.getRemoteConnectionMessage(locale);
		
	}


	/**
	 * @return													ServerConfig.XXX that is associated with the HostSystemConnection status
	 */
	@Override
	public String getStatus() {
		// Maps the host system's status to a ServerConfig code: Connected gives 0, Disconnected
		// and Inactive give 1, Connecting gives 2, Degraded gives 21, and any other status or a
		// missing host system gives -1.
		HostSystemConnection hostSystem = getHostSystem();
		if(hostSystem==null)
			return ServerConfig.getStatus(-1);
		
		com.ibm.csm.common.connections.ConnectionStatus connectionStatus = hostSystem.getStatus();
		switch (connectionStatus) {
			
			case Connected:
				return ServerConfig.getStatus(0);			
			case Degraded:
				return ServerConfig.getStatus(21);	
			case Connecting:
				return ServerConfig.getStatus(2);
			case Disconnected:
				return ServerConfig.getStatus(1);
			case Inactive:
				return ServerConfig.getStatus(1);
		default:
			return ServerConfig.getStatus(-1);
		}		
		
	}

	/**
	 * @return													ServerConfig.XXX that is associated with the HostSystemConnection status
	 */
	@Override
	public String getState() {
		// Uses the same status-to-code table as getStatus so that status and state stay paired. A
		// change to one switch must be made in the other as well.
		HostSystemConnection hostSystem = getHostSystem();
		
		if(hostSystem==null)
			return ServerConfig.getState(-1);
		
		com.ibm.csm.common.connections.ConnectionStatus connectionStatus = hostSystem.getStatus();
		switch (connectionStatus) {
			
			case Connected:
				return ServerConfig.getState(0);			
			case Degraded:
				return ServerConfig.getState(21);	
			case Connecting:
				return ServerConfig.getState(2);
			case Disconnected:
				return ServerConfig.getState(1);
			case Inactive:
				return ServerConfig.getState(1);
		default:
			return ServerConfig.getState(-1);
		}				
	}
	
	private HostSystemConnection getHostSystem(){
		// Looked up on every call, so results follow the host system manager's current
		// registrations.
		HostSystemConnection hostSystem = CSMSystem.getHostSystemManager().getHostSystem(String.valueOf( connectionID ));
		return hostSystem;
		
	}
	
	
	
	
	private String getProxyName(){
		 
		
		// The proxy name comes from the server config even when no host system is registered.
		return ((ZOSServerConfig)serverConfig).getProxyName();
	}

}
