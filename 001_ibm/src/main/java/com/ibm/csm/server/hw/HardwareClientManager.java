/*
 * Keeps two registries under the manager's own lock: the clients of each server location, and one
 * BoxManager per box name, both keyed in lower case. addHardwareMapping starts clients through the
 * device family and registers each one. Registration creates the box manager, state monitor and
 * element catalog populator when they are missing. removeHardwareMapping stops a location's
 * clients and tears down a box once no client reaches it. Lookups return new lists built under the
 * lock, and getHardwareClient picks a device's client by ownership, connection and sort order.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.server.log.HWLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the hardware clients of one hardware layer: the clients of each server location and the
 * box manager of each box they reach. A device family supplies how its clients are started.
 */
public abstract class HardwareClientManager
{
	private HardwareLayer hardwareLayer;

	/** The clients of each server location, keyed by the location in lower case. */
	private final Map<String, List<HardwareClient>> clientsByLocation = new LinkedHashMap<String, List<HardwareClient>>();

	/** The box manager of each box, keyed by the box name in lower case. */
	private final Map<String, BoxManager> boxManagers = new LinkedHashMap<String, BoxManager>();

	/**
	 * @return the new server location an update of the given parameters moves a mapping to, or
	 *         null if the location stays
	 */
	protected abstract String checkForNewServerLocation(String[] deviceParms);

	/**
	 * Creates and connects the clients described by the parameters.
	 */
	protected abstract HardwareClient[] startHardwareClient(DeviceParameters deviceParameters) throws ClientStartupException;

	/**
	 * Builds the clients of a server location from what the database holds of it, or null if the
	 * device family keeps nothing there.
	 */
	public abstract HardwareClient[] buildHardwareClientFromDBHelper(String server_location);

	public HardwareLayer getHardwareLayer()
	{
		return hardwareLayer;
	}

	protected void setHardwareLayer(HardwareLayer hardwareLayer)
	{
		this.hardwareLayer = hardwareLayer;
	}

	private static String key(String name)
	{
		// A null name maps to the empty string, so all clients without a box name share one box
		// manager.
		return name == null ? "" : name.toLowerCase();
	}

	/**
	 * Starts the clients of the parameters and registers them with the box managers of their
	 * boxes; a box seen for the first time gets its state monitor and element catalog populator,
	 * and its catalog is populated.
	 */
	public ServerMappingResult addHardwareMapping(DeviceParameters deviceParameters)
	{
		final String METHOD = "addHardwareMapping(DeviceParameters)";
		HardwareClient[] clients;
		try
		{
			clients = startHardwareClient(deviceParameters);
		}
		catch (ClientStartupException ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			// A startup failure becomes a result with the exception's message id, or IWNH1215E
			// when it has none, together with its inserts.
			String msgKey = ex.hwMessage() == null ? "IWNH1215E" : ex.hwMessage();
			return new ServerMappingResult(msgKey, ex.messageInserts());
		}
		if (clients == null || clients.length == 0)
		{
			// When no clients start, the result names the requested location; on success, the
			// result names the location of the first client.
			return new ServerMappingResult("IWNH1204E", new String[] { deviceParameters.getServerLocation() });
		}
		for (int i = 0; i < clients.length; i++)
		{
			registerHardwareClient(clients[i]);
		}
		return new ServerMappingResult("IWNH1000I", new String[] { clients[0].getHardwareLocation() });
	}

	/**
	 * Adds a started client to its location and to the box manager of its box.
	 */
	protected void registerHardwareClient(HardwareClient client)
	{
		BoxManager boxManager;
		boolean newBox = false;
		synchronized (this)
		{
			// The location lists and the box map change only inside this block; monitor creation
			// and catalog population run after it, outside the lock.
			List<HardwareClient> clients = clientsByLocation.get(key(client.getHardwareLocation()));
			if (clients == null)
			{
				clients = new ArrayList<HardwareClient>();
				clientsByLocation.put(key(client.getHardwareLocation()), clients);
			}
			// Removing the client first keeps a re-registered client from appearing twice, and
			// moves it to the end of its location's list.
			clients.remove(client);
			clients.add(client);
			boxManager = boxManagers.get(key(client.getBoxName()));
			if (boxManager == null)
			{
				boxManager = new BoxManager(client.getBoxName(), this);
				boxManagers.put(key(client.getBoxName()), boxManager);
				newBox = true;
			}
		}
		// A state monitor is created only while the box has none. createStateMonitor registers the
		// new monitor with the box manager, so the populator and the later populateElementCatalog
		// call can find it.
		if (boxManager.getStateMonitor() == null)
		{
			StateMonitor stateMonitor = client.createStateMonitor(boxManager);
			boxManager.setElementCatalogPopulator(stateMonitor.createECPopulator(boxManager));
		}
		client.clientRegistered(boxManager);
		HWLog.log.trace(this, "registerHardwareClient(HardwareClient)", "Registered " + client + (newBox ? " for a new box" : ""));
		// This runs for every registered client, so each added client triggers a catalog
		// population of its box.
		boxManager.getStateMonitor().populateElementCatalog();
	}

	/**
	 * Stops and forgets the clients of a server location; a box left without clients loses its
	 * state monitor and populator.
	 * 
	 * @return false if the location had no clients
	 */
	public boolean removeHardwareMapping(String serverLocation, boolean destroyClientInformation)
	{
		List<HardwareClient> clients;
		synchronized (this)
		{
			// The location leaves the map before its clients stop, so the box check below no
			// longer counts them.
			clients = clientsByLocation.remove(key(serverLocation));
		}
		if (clients == null)
		{
			return false;
		}
		for (HardwareClient client : clients)
		{
			try
			{
				client.stopClient(destroyClientInformation);
			}
			catch (RuntimeException ex)
			{
				HWLog.log.exception(this, "removeHardwareMapping(String,boolean)", ex);
			}
			removeBoxIfUnused(client.getBoxName());
		}
		return true;
	}

	private void removeBoxIfUnused(String boxName)
	{
		BoxManager boxManager;
		synchronized (this)
		{
			// getHardwareClients takes the same lock again, which Java allows for the thread that
			// already holds it.
			if (!getHardwareClients(boxName).isEmpty())
			{
				return;
			}
			boxManager = boxManagers.remove(key(boxName));
		}
		if (boxManager == null)
		{
			return;
		}
		// The populator thread is stopped before the state monitor shuts down.
		if (boxManager.getElementCatalogPopulator() != null)
		{
			boxManager.getElementCatalogPopulator().stopThread();
		}
		if (boxManager.getStateMonitor() != null)
		{
			boxManager.getStateMonitor().shutDown();
		}
	}

	/**
	 * Stops every client, as at the shutdown of the layer.
	 */
	public void stopAllHardwareClients()
	{
		// Iterates over the copy returned by getServerLocations, so removing locations inside the
		// loop does not disturb it.
		for (String location : getServerLocations())
		{
			removeHardwareMapping(location, false);
		}
	}

	/**
	 * @return the server locations that have clients
	 */
	public synchronized List<String> getServerLocations()
	{
		List<String> locations = new ArrayList<String>();
		for (List<HardwareClient> clients : clientsByLocation.values())
		{
			if (!clients.isEmpty())
			{
				locations.add(clients.get(0).getHardwareLocation());
			}
		}
		return locations;
	}

	/**
	 * @return the clients of a server location, with the clients of the boxes reached through it
	 *         (whose locations extend it by ':' and the box); empty if it has none
	 */
	public synchronized List<HardwareClient> getHardwareClientsForLocation(String serverLocation)
	{
		List<HardwareClient> result = new ArrayList<HardwareClient>();
		for (Map.Entry<String, List<HardwareClient>> entry : clientsByLocation.entrySet())
		{
			// Example: for hostA the keys hosta and hosta:box1 match, but hostab does not.
			if (entry.getKey().equals(key(serverLocation)) || entry.getKey().startsWith(key(serverLocation) + ":"))
			{
				result.addAll(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * @return the clients that reach the box, preferred first
	 */
	public synchronized List<HardwareClient> getHardwareClients(String boxName)
	{
		List<HardwareClient> result = new ArrayList<HardwareClient>();
		for (List<HardwareClient> clients : clientsByLocation.values())
		{
			for (HardwareClient client : clients)
			{
				// A null boxName argument matches nothing, because equalsIgnoreCase(null) is
				// false.
				if (client.getBoxName() != null && client.getBoxName().equalsIgnoreCase(boxName))
				{
					result.add(client);
				}
			}
		}
		Collections.sort(result, new Comparator<HardwareClient>() {
			public int compare(HardwareClient c1, HardwareClient c2)
			{
				return Integer.compare(c1.getSortOrder(), c2.getSortOrder());
			}
		});
		return result;
	}

	/**
	 * @return every client of the layer
	 */
	public synchronized List<HardwareClient> getAllHardwareClients()
	{
		List<HardwareClient> result = new ArrayList<HardwareClient>();
		for (List<HardwareClient> clients : clientsByLocation.values())
		{
			result.addAll(clients);
		}
		return result;
	}

	public synchronized BoxManager getBoxManager(String boxName)
	{
		return boxManagers.get(key(boxName));
	}

	/**
	 * @return the box managers of all boxes
	 */
	public synchronized List<BoxManager> getBoxManagers()
	{
		return new ArrayList<BoxManager>(boxManagers.values());
	}

	/**
	 * Picks the client for a device: among the clients that manage it, the first connected one in
	 * sort order, else the first one.
	 * 
	 * @return the client, or null if no client manages the device
	 */
	public HardwareClient getHardwareClient(DeviceServerMapping mapping)
	{
		if (mapping == null)
		{
			return null;
		}
		List<HardwareClient> candidates = new ArrayList<HardwareClient>();
		// Works on a copy of all clients, so isManagingDevice and isConnected run without holding
		// the manager's lock.
		for (HardwareClient client : getAllHardwareClients())
		{
			if (client.isManagingDevice(mapping))
			{
				candidates.add(client);
			}
		}
		Collections.sort(candidates, new Comparator<HardwareClient>() {
			public int compare(HardwareClient c1, HardwareClient c2)
			{
				return Integer.compare(c1.getSortOrder(), c2.getSortOrder());
			}
		});
		for (HardwareClient client : candidates)
		{
			if (client.isConnected())
			{
				return client;
			}
		}
		// Example: A with sort 1, not connected, and B with sort 2, connected, give B; with
		// neither connected, A is returned.
		return candidates.isEmpty() ? null : candidates.get(0);
	}
}
