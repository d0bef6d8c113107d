/*
 * Holds the base state of a hardware client: its location, box name, site and a stop flag. It
 * keeps the shared rules for connection state, device ownership and preference order. Subclasses
 * supply the connection codes, the path queries and the state monitor that HardwareClientManager
 * asks the first client of a box to create. HardwareClientManager uses isConnected,
 * isManagingDevice and getSortOrder to choose a client for a device.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.GenericPathStateResult;

/**
 * A connection of the server to one storage system through one server location. The hardware
 * client manager of a hardware layer creates the clients of a location and groups them by box;
 * every box has one box manager with the state monitor and element catalog populator that the
 * first client of the box creates.
 */
public abstract class HardwareClient implements IHardwareInterfaces
{
	private final HardwareLayer hardwareLayer;

	private final HardwareClientManager hardwareClientManager;

	private final String hardwareLocation;

	/**
	 * volatile, as are siteLocationID and stopped, so that a change made by one thread is seen by
	 * the others without locking.
	 */
	private volatile String boxName;

	private volatile int siteLocationID;

	private volatile boolean stopped = false;

	/**
	 * @param hardwareLayer the layer the client belongs to
	 * @param hardwareClientManager the manager that created the client
	 * @param hardwareLocation the server location the client reaches its box through
	 * @param boxName the element name of the box, or null until the client knows it
	 * @param siteLocationID the site location of the box
	 */
	protected HardwareClient(HardwareLayer hardwareLayer, HardwareClientManager hardwareClientManager,
			String hardwareLocation, String boxName, int siteLocationID)
	{
		this.hardwareLayer = hardwareLayer;
		this.hardwareClientManager = hardwareClientManager;
		this.hardwareLocation = hardwareLocation;
		this.boxName = boxName;
		this.siteLocationID = siteLocationID;
	}

	/**
	 * Creates the state monitor of the box of this client; called for the first client of a box.
	 * The monitor registers itself with the box manager.
	 */
	protected abstract StateMonitor createStateMonitor(BoxManager boxManager);

	/**
	 * @return the connection codes of the client, one per connection; 0 means connected
	 */
	public abstract int[] getConnectionStates();

	public abstract GenericPathStateResult queryAllGenericPaths();

	/**
	 * Called once the client is registered with the box manager of its box, before the first
	 * population of the element catalog.
	 */
	protected void clientRegistered(BoxManager boxManager)
	{
		// nothing to do unless a device family needs it
	}

	/**
	 * Stops the client: closes its connections.
	 * 
	 * @param destroyClientInformation true when the mapping of the client is removed for good
	 */
	public void stopClient(boolean destroyClientInformation)
	{
		// Here only the flag is set; from then on isConnected returns false whatever the
		// connection codes say.
		stopped = true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * @return true if at least one connection of the client is up
	 */
	public boolean isConnected()
	{
		if (stopped)
		{
			return false;
		}
		// Example: codes {5, 0} give true at the second entry; a null or empty array gives false.
		int[] states = getConnectionStates();
		for (int i = 0; states != null && i < states.length; i++)
		{
			if (states[i] == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The order in which the clients of one box are preferred; the lowest comes first.
	 */
	public int getSortOrder()
	{
		// Every client returns 0 unless it overrides this; since Collections.sort is stable,
		// clients with equal orders keep the order the manager listed them in.
		return 0;
	}

	/**
	 * Whether this client manages the device of the mapping: the device is its box and the
	 * mapping names no server location or names this client's.
	 */
	public boolean isManagingDevice(DeviceServerMapping mapping)
	{
		// A client without a box name matches nothing; box names are compared ignoring case.
		if (mapping == null || boxName == null || !boxName.equalsIgnoreCase(mapping.getDeviceName()))
		{
			return false;
		}
		String[] locations = mapping.getServerLocation();
		// An empty location list accepts any location; otherwise one entry must equal this
		// client's location ignoring case, so HOSTA matches hosta.
		if (locations.length == 0)
		{
			return true;
		}
		for (int i = 0; i < locations.length; i++)
		{
			if (hardwareLocation.equalsIgnoreCase(locations[i]))
			{
				return true;
			}
		}
		return false;
	}

	public String getHardwareLocation()
	{
		return hardwareLocation;
	}

	/**
	 * @return the name the location is shown with
	 */
	public String getHardwareLocationAlias()
	{
		return hardwareLocation;
	}

	public String getBoxName()
	{
		return boxName;
	}

	protected void setBoxName(String boxName)
	{
		this.boxName = boxName;
	}

	public int getSiteLocationID()
	{
		return siteLocationID;
	}

	public void setSiteLocationID(int siteLocationID)
	{
		this.siteLocationID = siteLocationID;
	}

	public HardwareLayer getHardwareLayer()
	{
		return hardwareLayer;
	}

	public HardwareClientManager getHardwareClientManager()
	{
		return hardwareClientManager;
	}

	/**
	 * @return the state monitor of the box of this client, or null while the client is not
	 *         registered
	 */
	public StateMonitor getStateMonitor()
	{
		// Looked up by box name on every call, so it is null before registration and after the box
		// manager is removed.
		BoxManager boxManager = hardwareClientManager.getBoxManager(boxName);
		return boxManager == null ? null : boxManager.getStateMonitor();
	}

	@Override
	public String toString()
	{
		// Example: a subclass named DsClient for box B1 at loc1 prints DsClient[B1@loc1].
		return getClass().getSimpleName() + "[" + boxName + "@" + hardwareLocation + "]";
	}
}
