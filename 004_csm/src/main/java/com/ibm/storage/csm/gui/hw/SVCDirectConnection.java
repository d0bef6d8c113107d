/*
 * Describes a direct SVC connection as XML for the GUI, taking names, address and user name from
 * the SVCServerConfig held in the inherited serverConfig field. It builds three views. The full
 * details list the connection's storage systems, the overview shows the single cluster, and the
 * third is a bare connection element with state attributes.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SVCDirectConnection extends DirectConnection
{
	public static final String SVC_DIRECT_CONNECTION = "SVCDC";
	
	
	public SVCDirectConnection(SVCServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems)
	{
		super(_serverConfig, _storageSystems);
	}

	@Override
	public String getName()
	{
		// Named by the device element ID, while the StorageSystem in the overview is named by the
		// cluster element ID.
		return ((SVCServerConfig)serverConfig).getDeviceElementID();
	}

	@Override
	public String getSpecificConnectionType()
	{
		return SVC_DIRECT_CONNECTION;
	}

	@Override
	public String getDetailsAsXML(Locale locale)
	{
		SVCServerConfig svcConfig = (SVCServerConfig)serverConfig;
		StringBuffer xml = new StringBuffer();
		// Unlike the other two views, the details include the server location as ip and the
		// configured user name.
		xml.append(XMLUtils.createOpenTag(
				"Connection", new String[] { 
						"name", getName(), 
						"type", getType(),
						"localConnectionStatus", getStatus(),
						"localConnectionState", getState(),
						"remoteConnectionState", getRemoteState(),
						"remoteConnectionStatus", getRemoteStatus(),
						"ip", getIPAddress(),
						"username", svcConfig.getUsername()
						}));
		// One empty StorageSystem element with name and nickname for each entry of the inherited
		// storageSystems list.
		for (StorageSystem storageSystem : storageSystems)
		{
			xml.append(XMLUtils.createOpenTag(
					"StorageSystem", new String[] {"name", storageSystem.getName(), "nickname", storageSystem.getNickname()}));
			xml.append(XMLUtils.createCloseTag("StorageSystem"));
		}
		xml.append(XMLUtils.createCloseTag("Connection"));
		
		return xml.toString();
	}
	
	private String getIPAddress()
	{
		return ((SVCServerConfig)this.serverConfig).getServerLocation();
	}
	
	private String getStorageSystemName()
	{
		return ((SVCServerConfig)this.serverConfig).getClusterElementID();
	}
	
	private String getStorageSystemNickname()
	{
		return ((SVCServerConfig)this.serverConfig).getDeviceName();
	}

	@Override
	public String getOverviewAsXML()
	{
		// The overview carries the specific connection type and a single StorageSystem built from
		// the config, whose state attribute reuses the connection's local state.
		StringBuffer xml = new StringBuffer();
		xml.append(XMLUtils.createOpenTag("Connection", new String[] {"name", getName(), 
				"localConnectionStatus", getStatus(),  "type", getType(), "localConnectionState", getState(),
				"remoteConnectionState", getRemoteState(), "remoteConnectionStatus", getRemoteStatus(), "specificType", getSpecificConnectionType()}));
		// The cluster behind this connection is the only storage system
		xml.append(XMLUtils.createOpenTag("StorageSystem", new String[] {"name", getStorageSystemName(), "state", getState(), "nickname",getStorageSystemNickname()}));
		xml.append(XMLUtils.createCloseTag("StorageSystem"));
		xml.append(XMLUtils.createCloseTag("Connection"));
		
		return xml.toString();
	}

	@Override
	public String getStorageSystemConnectionXML(String storageSystemName)
	{
		StringBuffer xml = new StringBuffer();
		// Emits only the Connection element with its type and state attributes and no
		// StorageSystem children.
		xml.append(XMLUtils.createOpenTag("Connection", 
				new String[] {"name", getName(), "type", getType(), "specificType", getSpecificConnectionType(), "localConnectionState", getState(), "localConnectionStatus", getStatus(), "remoteConnectionState", getRemoteState(), "remoteConnectionStatus", getRemoteStatus()}));
		xml.append(XMLUtils.createCloseTag("Connection"));
		
		return xml.toString();
	}

}
