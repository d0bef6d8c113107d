/*
 * Turns an array of ServerConfig objects into StorageSystem objects keyed by device ID. HMC and
 * z/OS configurations are unpacked into the device configurations they hold, each named after the
 * outer configuration; any other configuration is a device itself. A device seen through several
 * configurations becomes one system. The first sighting creates it, with location, type and the
 * standby status folded from its HA info. Every sighting adds one Connection, carrying the name
 * and state of the configuration it came through.
 */
package com.ibm.replication.csm;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.StorageSystemType;
import com.ibm.replication.hw.conn.Connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the storage systems of the ESS and SVC families from the server configurations of the
 * hardware managers. A configuration of an HMC or of a z/OS host gives the storage systems behind
 * it; each system gets the connection it is reached through, and the status the standby server
 * reports for it.
 */
public final class StorageSystemFactory {

	private StorageSystemFactory() {
	}

	/**
	 * @param serverConfigs the configurations; null gives no systems
	 * @return one storage system per device, in the order of the configurations
	 */
	public static Collection<StorageSystem> convertStorageSystems(ServerConfig[] serverConfigs) {
		// LinkedHashMap keeps first-seen order and merges systems by ID; the returned values view
		// is backed by this map.
		Map<String, StorageSystem> systems = new LinkedHashMap<String, StorageSystem>();
		if (serverConfigs == null) {
			return systems.values();
		}
		for (ServerConfig config : serverConfigs) {
			if (config instanceof HmcServerConfig) {
				// The HMC's name, not each device's, becomes the connection name, so the devices
				// behind one HMC share it.
				addAll(systems, ((HmcServerConfig) config).getHmcEssServerConfigs(), config.getServerConfigName());
			} else if (config instanceof ZOSServerConfig) {
				addAll(systems, ((ZOSServerConfig) config).getEssConfigs(), config.getServerConfigName());
			} else if (config != null) {
				add(systems, config, config.getServerConfigName());
			}
		}
		return systems.values();
	}

	private static void addAll(Map<String, StorageSystem> systems, ServerConfig[] configs, String connectionName) {
		if (configs != null) {
			for (ServerConfig config : configs) {
				add(systems, config, connectionName);
			}
		}
	}

	/**
	 * Adds the device of the configuration, or only the connection when a system of the same ID is
	 * already there.
	 */
	private static void add(Map<String, StorageSystem> systems, ServerConfig config, String connectionName) {
		// SVC configurations are keyed by cluster ID and others by device element ID; the device
		// name is the key when that ID is null.
		String id = (config instanceof SVCServerConfig) ? ((SVCServerConfig) config).getClusterElementID() : config.getDeviceElementID();
		if (id == null) {
			id = config.getDeviceName();
		}
		StorageSystem system = systems.get(id);
		// Only the first configuration of an ID sets name, type, vendor, location and standby
		// status; later ones only add their connection.
		if (system == null) {
			system = new StorageSystem(id, config.getDeviceName(), getType(id), config.getManufacturer());
			system.setLocation(config.getSiteLocation());
			List<ConnectionStatus> remote = new ArrayList<ConnectionStatus>();
			HAStorageSystemConnInfo[] haInfo = config.getHAStorageSystemConnInfo();
			// Null HA info gives an empty list, which overallStatus turns into Unknown.
			for (int i = 0; haInfo != null && i < haInfo.length; i++) {
				remote.add(toStatus(haInfo[i].getState()));
			}
			system.setRemoteConnectionStatus(StorageSystem.overallStatus(remote, ConnectionStatus.Unknown));
			systems.put(id, system);
		}
		Connection connection = new Connection(connectionName);
		// The status comes from the configuration the device was found in; for a device behind an
		// HMC, that is the inner device configuration's state.
		connection.setConnectionStatus(toStatus(config.getServerState()));
		system.addConnection(connection);
	}

	/**
	 * @return SVC for the device types of the SVC family, else ESS
	 */
	private static StorageSystemType getType(String elementID) {
		// The text before the first separator is taken as the device type: a prefix listed in
		// SVCECConstants gives SVC, and any other prefix gives ESS.
		String prefix = elementID.split(SVCECConstants.stringSeparator())[0];
		return SVCECConstants.deviceTypeConstants().contains(prefix) ? StorageSystemType.SVC : StorageSystemType.ESS;
	}

	/**
	 * @return the connection status of a ServerConfig state code
	 */
	private static ConnectionStatus toStatus(int state) {
		// Any code not listed here maps to Unknown.
		switch (state) {
		case ServerConfig.STATE_CONNECTED:
			return ConnectionStatus.Connected;
		case ServerConfig.STATE_DISCONNECTED:
			return ConnectionStatus.Disconnected;
		case ServerConfig.STATE_CONNECTING:
			return ConnectionStatus.Connecting;
		case ServerConfig.STATE_DEGRADED:
			return ConnectionStatus.Degraded;
		default:
			return ConnectionStatus.Unknown;
		}
	}
}
