/*
 * Presents one XIV management connection to the GUI by pairing the primary node connection with
 * the XIV box it manages, both taken from an XIVServerConfig. The constructor and
 * replaceServerConfig both cache these two objects, and every later call reads them. Status and
 * state come from the box's overall local and remote connection status rather than from the single
 * cached connection. The XML builders combine these values with the box's identity and its other
 * management connections into Connection elements for the GUI.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

public class XIVDirectConnection extends DirectConnection {
	/**
	 * Type code returned by getSpecificConnectionType and written as the specificType attribute in
	 * the overview and storage-system XML.
	 */
	public static final String XIV_DIRECT_CONNECTION = "XIVDC";
    /**
     * Element name for each management connection listed inside the details XML.
     */
    public static final String XIV_CONNECTION = "xivConnection";
	
	/**
	 * Cached from serverConfig and must stay in step with it, so replaceServerConfig refreshes it
	 * together with xivBox.
	 */
	private com.ibm.replication.hw.conn.XIVDirectConnection xivConnection = null;
    private XIV xivBox = null;
    	
	public XIVDirectConnection(XIVServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems) {
		super(_serverConfig, _storageSystems);
		// The constructor takes the typed XIVServerConfig, so these calls need no cast;
		// replaceServerConfig must cast instead.
		xivConnection = _serverConfig.getPrimaryNodeConnection();
		xivBox = _serverConfig.getStorageSystem();
	}
	
	@Override
	public String getName() {
		return xivConnection.getIdentifier();
	}
	
	@Override
	public String getSpecificConnectionType() {
		return XIV_DIRECT_CONNECTION;
	}
	
	@Override
	public String getDetailsAsXML(Locale locale) {
		StringBuffer xml = new StringBuffer();

		// XMLUtils receives the attributes as alternating name and value entries, so entries must
		// be added and removed in pairs.
		xml.append(XMLUtils.createOpenTag(
				 "Connection",
				 new String[] {
			 "name",							getName(),
			 "type",							getType(),
			 "localConnectionStatus", 		getStatus(), 
			 "localConnectionState", 		getState(),
			 "remoteConnectionState", 		getRemoteState(),			 
			 "remoteConnectionStatus", 	getRemoteStatus(),
			 "ip",							getIPAddress(),
			 "username",						xivConnection.getAuthentication().getUserName()	 
				 }));
		 
		 // Does the XIV manage any other XIV mgmt. systems
		 Connection[] connections = xivBox.getConnections();
		 // Children are written only when the box has two or more connections, and then every
		 // direct connection is listed, the first one included. For example, three connections of
		 // which two are direct produce two xivConnection elements, while a single connection
		 // produces none.
		 if (connections != null && connections.length > 1) {
			 for (int i = 0; i < connections.length; i++) {
				 if (connections[i] instanceof com.ibm.replication.hw.conn.XIVDirectConnection) {
					 com.ibm.replication.hw.conn.XIVDirectConnection conn = 
						 (com.ibm.replication.hw.conn.XIVDirectConnection)connections[i];
					 // Each child is opened and closed at once, so it carries its data only as the
					 // ip, status and state attributes.
					 xml.append(XMLUtils.createOpenTag(XIV_CONNECTION,
							 new String[] {
								"ip",		conn.getSocketAddress().getHostName(),
								"status",	conn.getConnectionStatus().toString(),
								"state",		conn.getConnectionStatus().getState()
						 }));
					 
					 xml.append(XMLUtils.createCloseTag(XIV_CONNECTION));
				 }
			 }
		 }

		 // Find the storage system associated with this connection
		 for (StorageSystem storageSystem : storageSystems) {
			 // One element is written per entry in the inherited storageSystems list, each with
			 // its own name, but the nickname always comes from the cached box, so every entry
			 // gets the same nickname.
			 xml.append(XMLUtils.createOpenTag(
					 "StorageSystem",
					 new String[]	{ 
						"name", 			storageSystem.getName(),
						"nickname", 		getStorageSystemNickname()
						}
							));
			 xml.append(XMLUtils.createCloseTag("StorageSystem"));
		 }
		 
		xml.append(XMLUtils.createCloseTag("Connection"));
		
		return(xml.toString());
	}
	
	/**
	 * Replaces the ServerConfig object of this connection and refreshes the cached XIV connection and box
	 * 
	 * @param config		New ServerConfig object
	 */
	@Override
	public void replaceServerConfig(ServerConfig config) {
		// serverConfig is assigned first because the next two lines read the field. Any
		// ServerConfig that is not an XIVServerConfig fails here with a ClassCastException.
		this.serverConfig = config;		
		this.xivConnection = ((XIVServerConfig)serverConfig).getPrimaryNodeConnection();
		this.xivBox = ((XIVServerConfig)serverConfig).getStorageSystem();
	}	


	@Override
	public String getStatus() {
        // Reflects the whole box through its overall status, not just the cached primary
        // connection.
        return xivBox.getOverallConnectionStatus().toString();
	}
	
	@Override
	public String getRemoteStatus() {
        return xivBox.getOverallRemoteConnectionStatus().toString();
    }
	@Override
	public String getState() {
		return xivBox.getOverallConnectionStatus().getState();
	}
	
	@Override
	public String getRemoteState() {
        return xivBox.getOverallRemoteConnectionStatus().getState();
    }
	
	// Logic is to find the first configured management IP of the XIV attached to this connection
	private String getIPAddress() {
		// Prefers the first connection registered on the box. It falls back to the cached primary
		// node connection when the box has no connections, or when the first one is not a direct
		// XIV connection.
		Connection[] connections = xivBox.getConnections();
		if (connections != null && connections.length > 0) {
			Connection primaryConn = connections[0];
			if (primaryConn instanceof com.ibm.replication.hw.conn.XIVDirectConnection) {
				return((com.ibm.replication.hw.conn.XIVDirectConnection)primaryConn).getSocketAddress().getHostName();
			} else {
				return(xivConnection.getSocketAddress().getHostName());				
			}				
		} else {
			return(xivConnection.getSocketAddress().getHostName());			
		}
	}

	private String getStorageSystemName() {
		// The box's unique identifier serves as the storage system name in the overview, while
		// getName on the box supplies the nickname.
		return xivBox.getUniqueIdentifier();
	}
	
	private String getStorageSystemNickname() {
		return xivBox.getName();
	}
	
	@Override
	public String getOverviewAsXML() {
		StringBuffer xml = new StringBuffer();
		 
		 xml.append(XMLUtils.createOpenTag(
				 "Connection",
				 new String[] {
				 "name",							getName(),			 
				 "localConnectionStatus", 		getStatus(),
				 "type",							getType(),
				 "localConnectionState", 		getState(),
				 "remoteConnectionState", 		getRemoteState(),	
				 "remoteConnectionStatus", 	getRemoteStatus(),
				 "specificType",				getSpecificConnectionType()
				 }));
		 
		// Find the storage system associated with this connection
		 xml.append(XMLUtils.createOpenTag(
				 "StorageSystem",
				 new String[]	{ 
					"name", 			getStorageSystemName(),	
					"state",			getState(),
					"nickname", 		getStorageSystemNickname()
					}
						));
		 xml.append(XMLUtils.createCloseTag("StorageSystem"));

		 xml.append(XMLUtils.createCloseTag("Connection"));
		 
		 return(xml.toString());		 		
	}

	@Override
	public String getStorageSystemConnectionXML(String storageSystemName) {
		StringBuffer xml = new StringBuffer();
		
		// Writes one empty Connection element with type and status attributes only. The result is
		// the same whatever storage system name is passed.
		xml.append(XMLUtils.createOpenTag(
				 "Connection",
				 new String[] {
			 "name",				getName(),
			 "type",				getType(),
			 "specificType",	getSpecificConnectionType(),
			 
			 "localConnectionState", 		getState(),
			 "localConnectionStatus", 		getStatus(),
			 "remoteConnectionState", 		getRemoteState(),
			 "remoteConnectionStatus",		getRemoteStatus()
				 }));
		xml.append(XMLUtils.createCloseTag("Connection"));

		return(xml.toString());
	}
}
