/*
 * Describes a direct connection whose server config is an ESSServerConfig with two clusters, and
 * renders it as XML for the GUI. Every method that reads the config casts serverConfig to
 * ESSServerConfig, so those casts depend on it holding the config passed to the constructor. The
 * connection name is the two cluster IPs joined by "/". There are three XML views: a detailed one
 * with per-cluster state, status, address, port and user plus one child per attached storage
 * system; an overview with one storage system child built from the device element ID; and a bare
 * Connection element with the local and remote state and status.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ESSDirectConnection extends DirectConnection {

	public static final String ESS_DIRECT_CONNECTION = "ESSDC";
	
	public ESSDirectConnection(ESSServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems){
		super(_serverConfig, _storageSystems);
	}
	
	@Override
	public String getName(){
		ESSServerConfig essServer = (ESSServerConfig) this.serverConfig;
		return essServer.getCluster0_IpAddress() + "/" + essServer.getCluster1_IpAddress();
	}

	@Override
	public String getSpecificConnectionType() {
		return ESSDirectConnection.ESS_DIRECT_CONNECTION;
	}

	/**
	 * Reads the device element ID from the config rather than the storageSystems list, so the
	 * overview always holds exactly one StorageSystem element, even when the list is empty.
	 */
	private String getStorageSystemName(){
		return ((ESSServerConfig) this.serverConfig).getDeviceElementID();
	}
	
	@Override
	public String getDetailsAsXML(Locale locale) {
		ESSServerConfig essConfig = (ESSServerConfig) serverConfig;
		StringBuffer xml = new StringBuffer();
		// Each cluster's status and state attributes both come from the same per-cluster state
		// value, mapped through the inherited string helpers. No password is written.
		xml.append(XMLUtils.createOpenTag("Connection", new String[]{
				"name", this.getName(), 
				"type", this.getType(), 
				"localConnectionStatus", this.getStatus(),
				"localConnectionState", this.getState(),
				"remoteConnectionState", this.getRemoteState(),
				"remoteConnectionStatus", this.getRemoteStatus(),
				"cluster0status", getStatusString(essConfig.getCluster0_state()),
				"cluster0state", getStateString(essConfig.getCluster0_state()),
				"cluster0ip", essConfig.getCluster0_IpAddress(),
				"cluster0port", String.valueOf(essConfig.getCluster0_portNumber()),
				"cluster0username", essConfig.getCluster0_username(), 
				"cluster1status", getStatusString(essConfig.getCluster1_state()),
				"cluster1state", getStateString(essConfig.getCluster1_state()),
				"cluster1ip", essConfig.getCluster1_IpAddress(),
				"cluster1port", String.valueOf(essConfig.getCluster1_portNumber()),
				"cluster1username", essConfig.getCluster1_username()				
		}));
		// Adds one empty StorageSystem child per attached system, in list order. An empty list
		// yields a Connection with no children.
		for(StorageSystem storageSystem : this.storageSystems){
			xml.append(XMLUtils.createOpenTag("StorageSystem", new String[]{"name", storageSystem.getName()}));
			xml.append(XMLUtils.createCloseTag("StorageSystem"));
		}
		xml.append(XMLUtils.createCloseTag("Connection"));
		return xml.toString();
	}

	@Override
	public String getOverviewAsXML() {
		StringBuffer xml = new StringBuffer();
		xml.append(XMLUtils.createOpenTag("Connection", new String[]{
				"name", this.getName(), 
				"localConnectionStatus", getStatus(),
				"type", this.getType(), 
				"localConnectionState", getState(),
				"remoteConnectionState", getRemoteState(),
				"remoteConnectionStatus", getRemoteStatus(),
				"specificType", getSpecificConnectionType()
			}));
		// The state written here is the connection's own local state, not a state of the storage
		// system.
		xml.append(XMLUtils.createOpenTag("StorageSystem", new String[]{"name", this.getStorageSystemName(), "state", this.getState()}));
		xml.append(XMLUtils.createCloseTag("StorageSystem"));
		xml.append(XMLUtils.createCloseTag("Connection"));
		return xml.toString();	
	}
	
	/**
	 * returns the XML for this connection; the storage system name is not used
	 */
	@Override
	public String getStorageSystemConnectionXML(String storageSystemName) {
		StringBuffer xml = new StringBuffer();
		xml.append(XMLUtils.createOpenTag("Connection", new String[]{ 
				"name", this.getName(), 
				"type", this.getType(), 
				"specificType", this.getSpecificConnectionType(), 
				"localConnectionState", this.getState(),
				"localConnectionStatus", this.getStatus(), 
				"remoteConnectionState", this.getRemoteState(),
				"remoteConnectionStatus", this.getRemoteStatus()
			}));
		xml.append(XMLUtils.createCloseTag("Connection"));
		return xml.toString();
	}
	
}
