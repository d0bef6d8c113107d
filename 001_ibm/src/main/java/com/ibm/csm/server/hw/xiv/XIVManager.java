/*
 * Keeps one XIVSystem per connected serial number in the systems map, and every operation goes
 * through that map. startup reads the stored connections and calls connect for each one; connect
 * opens the client, reads the serial, stops and replaces any older entry for that serial, then
 * starts the hardware client and populates the element catalog. Adding a mapping first probes the
 * address for its serial, and the connection is stored only after connect succeeds. Removing a
 * system stops it, drops it from the map and deletes its stored records and catalog elements.
 * Lookups accept a serial or a box element ID, and by-location calls match the host as given.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVAuthenticationFailedException;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.system.Configuration;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The XIV hardware manager: connects to the XIV family systems whose connections the database
 * holds, adds and removes connections, keeps the element catalog of each system filled through its
 * state monitor and populator, and hands the hardware client of a system to the session drivers.
 */
public class XIVManager implements XIVMgrInterface, CSMComponent, IHardwareManager
{
	/**
	 * One connected system: its client, the hardware client over it, its box manager, the
	 * address it was reached at (and its host as given, before any lookup of a name) and the log on.
	 */
	private static final class XIVSystem
	{
		final String serial;
		final String boxID;
		final InetSocketAddress address;
		/**
		 * Holds the host as it was given at connect time, because getHostString gives a name
		 * without a lookup or the literal address text. removeHardwareMapping and the refresh
		 * calls match server locations against it, ignoring case.
		 */
		final String host;
		final PasswordCredentials credentials;
		final XIVClient client;
		final XIVHardwareClient hardwareClient;
		final BoxManager boxManager;

		/**
		 * Builds the hardware client and the box manager at once, so every entry carries both from
		 * creation; the hardware client is not started here, because connect calls startup on it
		 * after the put.
		 */
		XIVSystem(String serial, String boxID, InetSocketAddress address, PasswordCredentials credentials, XIVClient client)
		{
			this.serial = serial;
			this.boxID = boxID;
			this.address = address;
			this.host = address.getHostString();
			this.credentials = credentials;
			this.client = client;
			this.hardwareClient = new XIVHardwareClient(client, serial);
			this.boxManager = new BoxManager(boxID, null);
		}
	}

	/** The connected systems by serial number. */
	private final Map<String, XIVSystem> systems = new LinkedHashMap<String, XIVSystem>();

	/**
	 * Store of the XIV connection records: startup and buildStorageSystems read it, and the add,
	 * update and remove paths write it.
	 */
	private final XIVPersistentWrapper persistence = new XIVPersistentWrapper();

	/**
	 * Set by startup and cleared by shutdown, so a second startup with no shutdown in between does
	 * nothing.
	 */
	private volatile boolean started = false;

	/**
	 * Connects to every system of the stored connections; a system with several stored nodes is
	 * reached through the first that answers.
	 */
	public synchronized void startup()
	{
		final String METHOD = "startup";
		if (started)
		{
			return;
		}
		started = true;
		Collection<ConnectionDescriptor> connections;
		try
		{
			connections = persistence.getXIVConnections();
		}
		catch (CSMDBException ex)
		{
			Log.exception(this, METHOD, ex);
			return;
		}
		for (ConnectionDescriptor descriptor : connections)
		{
			// Skips a descriptor whose system is already in the map, so with several descriptors
			// for one serial the first that connects wins; a descriptor without a system ID is
			// always tried.
			if (descriptor.getSystemID() != null && systems.containsKey(descriptor.getSystemID()))
			{
				continue;
			}
			// The stored password is a char array, and it is turned into a String because
			// PasswordCredentials is built from one.
			PasswordCredentials credentials = new PasswordCredentials(descriptor.getAuthentication().getUserName(), new String(
					descriptor.getAuthentication().getPassword()));
			try
			{
				connect(descriptor.getSocketAddress(), credentials);
			}
			catch (XIVException ex)
			{
				Log.exception(this, METHOD, ex);
				// A failed connection is only logged and marked Disconnected on its descriptor,
				// and the loop goes on with the next descriptor.
				descriptor.setConnectionStatus(ConnectionStatus.Disconnected);
			}
		}
	}

	/**
	 * Disconnects from every system and stops their populators.
	 */
	public synchronized void shutdown()
	{
		// Each system is stopped before the map is cleared; after this the manager holds no
		// systems and startup may run again.
		for (XIVSystem system : systems.values())
		{
			stop(system);
		}
		systems.clear();
		started = false;
	}

	/**
	 * Stops in this order: the hardware client first, then the state monitor when the box manager
	 * has one, and last the XIV client's own connection.
	 */
	private void stop(XIVSystem system)
	{
		system.hardwareClient.shutdown();
		if (system.boxManager.getStateMonitor() != null)
		{
			system.boxManager.getStateMonitor().shutDown();
		}
		system.client.disconnect();
	}

	/**
	 * Connects to a system, starts its hardware client and its element catalog population.
	 * 
	 * @return the system
	 */
	private synchronized XIVSystem connect(InetSocketAddress address, PasswordCredentials credentials) throws XIVException
	{
		// Runs under the manager lock, so two connects cannot interleave their reads and updates
		// of the map.
		XIVClient client = new XIVClient(address, credentials);
		client.connect();
		Configuration config = client.getSystemManagementService().getConfiguration();
		String serial = config.getSerialNumber();
		// An entry already held for this serial, e.g. when updateHardwareMapping reconnects with
		// new credentials, is stopped here and then replaced by the put below.
		XIVSystem old = systems.get(serial);
		if (old != null)
		{
			stop(old);
		}
		// The box element ID is built from the serial and the client's product ID; findSystem
		// later matches it ignoring case.
		XIVSystem system = new XIVSystem(serial, XIVElementCreator.buildBoxElementID(serial, client.getProductID()), address, credentials,
				client);
		systems.put(serial, system);
		// The hardware client is started first; then the populator made by the new state monitor
		// is set on the box manager before populateElementCatalog runs.
		system.hardwareClient.startup();
		XIVStateMonitor monitor = new XIVStateMonitor(system.boxManager);
		system.boxManager.setElementCatalogPopulator(monitor.createECPopulator(system.boxManager));
		monitor.populateElementCatalog();
		return system;
	}

	/**
	 * Adds a connection to an XIV system: the system is connected, and the connection stored once
	 * it answers.
	 */
	public ServerMappingResult addHardwareMapping(String username, String password, String ip)
	{
		final String METHOD = "addHardwareMapping";
		// Always uses the default port of XIVDirectConnection; the ip argument may be a host name
		// or a literal address.
		InetSocketAddress address = new InetSocketAddress(ip, XIVDirectConnection.DEFAULT_PORT);
		PasswordCredentials credentials = new PasswordCredentials(username, password);
		XIVSystem system;
		try
		{
			// A separate client only reads the serial, so a system that is already connected, even
			// under another address, gets IWNH1206E and its existing entry is not disturbed.
			XIVClient probe = new XIVClient(address, credentials);
			probe.connect();
			String serial = probe.getSystemManagementService().getConfiguration().getSerialNumber();
			probe.disconnect();
			if (systems.containsKey(serial))
			{
				return new ServerMappingResult("IWNH1206E", new String[] { ip });
			}
			// connect opens a second client that stays open. An authentication failure in either
			// client returns IWNH1751E, and any other XIV failure returns IWNH1750E, each with the
			// ip as insert.
			system = connect(address, credentials);
		}
		catch (XIVAuthenticationFailedException ex)
		{
			Log.exception(this, METHOD, ex);
			return new ServerMappingResult("IWNH1751E", new String[] { ip });
		}
		catch (XIVException ex)
		{
			Log.exception(this, METHOD, ex);
			return new ServerMappingResult("IWNH1750E", new String[] { ip });
		}
		try
		{
			// stored as given: the store writes the host name of the address, which a resolved one looks up
			persistence.addConnectionRecordToDB(InetSocketAddress.createUnresolved(system.host, address.getPort()), credentials,
					system.serial, 0);
		}
		catch (CSMDBException ex)
		{
			Log.exception(this, METHOD, ex);
			// A store failure returns IWNH1215E with no inserts, while the system stays connected
			// in the map.
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		return new ServerMappingResult("IWNH1000I", new String[] { system.boxID });
	}

	public ServerMappingResult addHardwareMapping(Connection deviceConnection)
	{
		// Only direct XIV connections are accepted; any other connection gets IWNH1214E with the
		// connection's text as insert.
		if (!(deviceConnection instanceof XIVDirectConnection))
		{
			return new ServerMappingResult("IWNH1214E", new String[] { String.valueOf(deviceConnection) });
		}
		String[] parameters = ((XIVDirectConnection) deviceConnection).getConnectionParameters();
		// The connection parameters come in the order ip, user name, password, so parameters[1],
		// [2] and [0] are passed to match the (username, password, ip) signature.
		return addHardwareMapping(parameters[1], parameters[2], parameters[0]);
	}

	/**
	 * Changes the user name and password of the system the connection reaches, and reconnects with
	 * them.
	 */
	public ServerMappingResult updateHardwareMapping(Connection deviceConnection)
	{
		if (!(deviceConnection instanceof XIVDirectConnection))
		{
			return new ServerMappingResult("IWNH1214E", new String[] { String.valueOf(deviceConnection) });
		}
		XIVDirectConnection connection = (XIVDirectConnection) deviceConnection;
		String[] parameters = connection.getConnectionParameters();
		PasswordCredentials credentials = new PasswordCredentials(parameters[1], parameters[2]);
		try
		{
			// connect replaces the running entry for this serial, so the old client is stopped and
			// the new credentials are in use before they are stored.
			XIVSystem system = connect(connection.getSocketAddress(), credentials);
			persistence.updateUsernameAndPassword(system.serial, credentials);
			ServerMappingResult result = new ServerMappingResult("IWNH1000I", new String[] { system.boxID });
			// Rebuilds the whole storage system list only to copy this box's server configuration
			// into the result; if no entry matches, the result carries none.
			for (StorageSystem updated : buildStorageSystems(false))
			{
				if (updated.getUniqueIdentifier().equals(system.boxID))
				{
					result.setServerConfig(((XIV) updated).getXIVServerConfig());
				}
			}
			return result;
		}
		catch (XIVAuthenticationFailedException ex)
		{
			return new ServerMappingResult("IWNH1751E", new String[] { parameters[0] });
		}
		catch (XIVException ex)
		{
			return new ServerMappingResult("IWNH1750E", new String[] { parameters[0] });
		}
		catch (CSMDBException ex)
		{
			Log.exception(this, "updateHardwareMapping", ex);
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
	}

	/**
	 * Removes the connections of the system reached at the address.
	 */
	public ServerMappingResult removeHardwareMapping(String serverLocation)
	{
		// Only the first system whose host equals serverLocation, ignoring case, is removed, e.g.
		// "Host1" matches "host1".
		for (XIVSystem system : new ArrayList<XIVSystem>(systems.values()))
		{
			if (system.host.equalsIgnoreCase(serverLocation))
			{
				return removeStorageSystem(system.boxID);
			}
		}
		return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
	}

	/**
	 * Disconnects from the system, removes its stored connections and its elements.
	 * 
	 * @param boxName the element ID or the serial of the system
	 */
	public synchronized ServerMappingResult removeStorageSystem(String boxName)
	{
		// boxName may be a serial or a box element ID; findSystem resolves either.
		XIVSystem system = findSystem(boxName);
		if (system == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		// The system is stopped and dropped from the map first, and only then are its stored
		// records and its elements in the element catalog removed.
		stop(system);
		systems.remove(system.serial);
		persistence.removeFromDB(system.serial);
		ECMgr.getInstance().destroySuperParentAndChildren(system.boxID);
		return new ServerMappingResult("IWNH1000I", new String[] { system.boxID });
	}

	/**
	 * Looks up the exact serial first, because serials are the map key, and then the box element
	 * ID ignoring case; null or no match gives null.
	 */
	private synchronized XIVSystem findSystem(String boxNameOrSerial)
	{
		if (boxNameOrSerial == null)
		{
			return null;
		}
		XIVSystem system = systems.get(boxNameOrSerial);
		if (system != null)
		{
			return system;
		}
		for (XIVSystem candidate : systems.values())
		{
			if (candidate.boxID.equalsIgnoreCase(boxNameOrSerial))
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @param serial the serial number or the element ID of a system
	 * @return the hardware client of the system, or null if it is not connected
	 */
	public IXIVHardwareClient findXIVHardwareClient(String serial)
	{
		// Accepts a serial or an element ID, the same as findSystem.
		XIVSystem system = findSystem(serial);
		return system == null ? null : system.hardwareClient;
	}

	/**
	 * @return the client of the system with the serial number, or null
	 */
	public XIVClient findXIVClientFromSerial(String serial)
	{
		XIVSystem system = findSystem(serial);
		return system == null ? null : system.client;
	}

	/**
	 * The name of the system changed: its hardware client reads it again when next needed.
	 */
	public void updateNickname(String serial)
	{
		XIVSystem system = findSystem(serial);
		if (system != null)
		{
			// Only a connected system is reset; for an unknown serial the call does nothing.
			system.hardwareClient.resetBoxIDandName();
		}
	}

	public Collection<StorageSystem> getStorageSystems()
	{
		return buildStorageSystems(false);
	}

	public Collection<StorageSystem> getStorageSystemsWithRemoteInfo()
	{
		return buildStorageSystems(true);
	}

	/**
	 * Builds one XIV storage system per connected system from a copy of the map taken under the
	 * lock, so the calls to each system run without holding it.
	 */
	private List<StorageSystem> buildStorageSystems(boolean withRemoteInfo)
	{
		List<StorageSystem> result = new ArrayList<StorageSystem>();
		Collection<ConnectionDescriptor> descriptors = new ArrayList<ConnectionDescriptor>();
		try
		{
			// A failed read leaves the list empty, so no remote connection status is set.
			descriptors = persistence.getXIVConnections();
		}
		catch (CSMDBException ex)
		{
			Log.exception(this, "getStorageSystems", ex);
		}
		List<XIVSystem> connected;
		synchronized (this)
		{
			connected = new ArrayList<XIVSystem>(systems.values());
		}
		for (XIVSystem system : connected)
		{
			// The name falls back to the serial when the system name cannot be read.
			String name = system.serial;
			try
			{
				name = system.client.getSystemManagementService().getConfiguration().getSystemName();
			}
			catch (XIVException ex)
			{
				Log.exception(this, "getStorageSystems", ex);
			}
			StorageSystem storageSystem = new XIV(system.serial, system.client.getProductID(), name);
			storageSystem.setLocation(HardwareManager.findSiteLocationByBoxId(system.boxID));
			// The connection carries the stored user name and password, and its status is
			// Connected or Disconnected from the client's state at this moment.
			Connection connection = new XIVDirectConnection(system.host, new PasswordAuthentication(system.credentials.getUserName(),
					system.credentials.getPassword().toCharArray()));
			connection.setConnectionStatus(system.client.isConnected() ? ConnectionStatus.Connected : ConnectionStatus.Disconnected);
			storageSystem.addConnection(connection);
			if (withRemoteInfo)
			{
				for (ConnectionDescriptor descriptor : descriptors)
				{
					// The loop has no break, so when several descriptors carry this serial, the
					// remote status of the last one is kept.
					if (system.serial.equals(descriptor.getSystemID()))
					{
						storageSystem.setRemoteConnectionStatus(descriptor.getRemoteConnectionStatus());
					}
				}
			}
			result.add(storageSystem);
		}
		return result;
	}

	// ----------------------------------------------------------------- IHwMgr

	/**
	 * XIV systems report no paths of their own.
	 */
	public GenericPathStateResult queryAllGenericPaths()
	{
		// Returns IWNH1208I when no system is connected and IWNH1000I otherwise; in both cases the
		// path list is empty.
		GenericPathStateResult result = new GenericPathStateResult(systems.isEmpty() ? "IWNH1208I" : "IWNH1000I", new String[0]);
		result.setThePaths(new com.ibm.csm.common.hw.base.GenericPathIdentification[0]);
		return result;
	}

	/**
	 * Populates the catalog of the system reached at the address.
	 */
	public ServerMappingResult refreshHardwareConfig(String serverLocation) throws CSMException
	{
		// Uses the same host match as removeHardwareMapping: the first system whose host equals
		// serverLocation, ignoring case.
		for (XIVSystem system : new ArrayList<XIVSystem>(systems.values()))
		{
			if (system.host.equalsIgnoreCase(serverLocation))
			{
				return refreshStorageSystemConfig(system.boxID);
			}
		}
		return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
	}

	public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation)
	{
		for (XIVSystem system : new ArrayList<XIVSystem>(systems.values()))
		{
			if (system.host.equalsIgnoreCase(serverLocation))
			{
				return refreshStorageSystemConfigSynchronous(system.boxID);
			}
		}
		return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
	}

	public ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException
	{
		// A system whose box manager has no state monitor counts as unknown and returns IWNH1204E.
		XIVSystem system = findSystem(boxName);
		if (system == null || system.boxManager.getStateMonitor() == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		system.boxManager.getStateMonitor().populateElementCatalog();
		return new ServerMappingResult("IWNH1000I", new String[] { system.boxID });
	}

	public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName)
	{
		XIVSystem system = findSystem(boxName);
		if (system == null || system.boxManager.getStateMonitor() == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		// resetInitialization hands back a population ID to wait on; a null ID means there is
		// nothing to wait for, and the call returns IWNH1000I at once.
		com.ibm.csm.common.hw.events.ElementCatalogPopulationID id = system.boxManager.getStateMonitor().resetInitialization();
		if (id != null)
		{
			// Blocks the caller until the population event for this ID arrives, then returns
			// IWNH1001E if that population failed.
			com.ibm.csm.server.hw.ElementCatalogPopulatorMonitor.getInstance().blockForEvent(id);
			if (!id.wasSuccessful())
			{
				return new ServerMappingResult("IWNH1001E", new String[] { system.boxID });
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { system.boxID });
	}

	public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem)
	{
		return refreshStorageSystemConfigSynchronous(storageSystem.getUniqueIdentifier());
	}

	/**
	 * Sets the site location of the system's elements; the site is created when no site has the
	 * name.
	 */
	public ServerMappingResult updateSiteLocationForStorageSystem(String boxName, String siteLocation) throws CSMException
	{
		XIVSystem system = findSystem(boxName);
		// An element ID whose system is not connected is still accepted when the element catalog
		// holds it, and boxName itself is then used as the box ID.
		if (system == null && ECDBCmdHandler.findElementByElementID(boxName) == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		String boxID = system == null ? boxName : system.boxID;
		// The site is found or created before the update, so a new site exists even if the update
		// then fails.
		int siteLocationID = HardwareManager.findOrCreateSiteLocationID(siteLocation);
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			// One statement covers the box and everything under it: every row whose ELEMENTID or
			// SUPERPARENTID equals the box ID.
			db.update("UPDATE " + ECDBCmdHandler.TABLE_ELEMENTS + " SET SITELOCATIONID = ? WHERE ELEMENTID = ? OR SUPERPARENTID = ?",
					new Object[] { Integer.valueOf(siteLocationID), boxID, boxID });
		}
		catch (CSMDBException ex)
		{
			Log.exception(this, "updateSiteLocationForStorageSystem", ex);
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		finally
		{
			// The handler is always closed; a close failure is only logged and does not change the
			// result.
			try
			{
				db.close();
			}
			catch (CSMDBException ex)
			{
				Log.exception(this, "updateSiteLocationForStorageSystem", ex);
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { boxID, siteLocation });
	}

	// ----------------------------------------------------------------- IHardwareManager

	/**
	 * Marks the elements of the systems whose client lost its connection as not alive.
	 */
	public void checkForDisconnectedHw(boolean postEvents)
	{
		// Marks not alive only the systems whose client reports it is not connected; connected
		// systems are left as they are.
		for (XIVSystem system : new ArrayList<XIVSystem>(systems.values()))
		{
			if (!system.client.isConnected())
			{
				ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, system.boxID);
			}
		}
	}

	public boolean waitForStartup(String boxName, int timeoutSecs)
	{
		// The timeout is multiplied as a long so a large timeoutSecs cannot overflow int, e.g. 30
		// gives 30000 ms, polled every 500 ms for about 60 checks.
		long end = System.currentTimeMillis() + timeoutSecs * 1000L;
		while (findSystem(boxName) == null)
		{
			// With a zero or negative timeout the map is checked once before the method gives up.
			if (System.currentTimeMillis() >= end)
			{
				return false;
			}
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ex)
			{
				// The interrupt flag is restored so the caller still sees it, and the wait reports
				// false.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
