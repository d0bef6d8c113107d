/*
 * One layer per device family. At construction it links itself to its HardwareClientManager, then
 * forwards mapping add, update and remove and client lookup to it. Startup creates the event
 * notifier before the family starts its stored mappings, so events raised while clients start
 * already have a queue. Shutdown stops the clients, then the family extras, then the notifier.
 * Start and shutdown share the layer's lock, and once started is set a second start does nothing.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.server.log.HWLog;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;

/**
 * The layer of one device family between the managers and the hardware clients. It starts the
 * clients of the stored mappings, adds and removes mappings, finds the client of a device and
 * passes the hardware events of its boxes on to the event service.
 */
public abstract class HardwareLayer implements IHardwareLayer, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * transient, as is eventNotifier, so neither is written when the layer is serialized.
	 */
	private final transient HardwareClientManager hardwareClientManager;

	private transient ElementCatalogEventNotifier eventNotifier;

	private volatile boolean inStartup = false;

	private volatile boolean started = false;

	protected HardwareLayer(HardwareClientManager hardwareClientManager)
	{
		this.hardwareClientManager = hardwareClientManager;
		// Sets the manager's back link; a manager given to a second layer would point at the last
		// layer only.
		hardwareClientManager.setHardwareLayer(this);
	}

	public abstract String getHardwareLayerDeviceType();

	/**
	 * @return the element ID of the box of the given box name
	 */
	public String getBoxElementID(String boxName)
	{
		return boxName;
	}

	/**
	 * Starts the clients of the mappings the database holds.
	 */
	protected abstract void startHardwareLayerImpl();

	/**
	 * Stops what the device family runs besides its clients.
	 */
	protected void specificShutdown()
	{
		// nothing besides the clients unless a device family needs it
	}

	/**
	 * Starts the layer: the event notifier, then the clients of the stored mappings.
	 */
	public final synchronized void startHardwareLayer()
	{
		if (started)
		{
			return;
		}
		// inStartup is true only while startHardwareLayerImpl runs. If that throws, the finally
		// block clears it and started stays false, so a later call tries again.
		inStartup = true;
		try
		{
			getEventNotifier();
			startHardwareLayerImpl();
			started = true;
		}
		finally
		{
			inStartup = false;
		}
	}

	/**
	 * Stops every client and the event notifier.
	 */
	public final synchronized void shutdownHardwareLayer()
	{
		hardwareClientManager.stopAllHardwareClients();
		specificShutdown();
		// The notifier is dropped after stopping, so the next start or sendEvent creates a new
		// one.
		if (eventNotifier != null)
		{
			eventNotifier.stopThread();
			eventNotifier = null;
		}
		started = false;
	}

	/**
	 * @return true while the layer is starting the clients of the stored mappings
	 */
	public boolean isInStartup()
	{
		return inStartup;
	}

	public boolean isStarted()
	{
		return started;
	}

	private synchronized ElementCatalogEventNotifier getEventNotifier()
	{
		// Created lazily under the layer's lock, so concurrent callers share one notifier.
		if (eventNotifier == null)
		{
			eventNotifier = new ElementCatalogEventNotifier(this, getHardwareLayerDeviceType());
		}
		return eventNotifier;
	}

	/**
	 * Queues a hardware event for the listeners of the server.
	 */
	public void sendEvent(BaseEvent theEvent)
	{
		getEventNotifier().addToQueue(theEvent);
	}

	public HardwareClientManager getHardwareClientManager()
	{
		return hardwareClientManager;
	}

	public ServerMappingResult addHardwareMapping(DeviceParameters theMapping)
	{
		if (theMapping == null)
		{
			// A null mapping is answered with IWNH1210E, naming the parameter, and never reaches
			// the manager.
			return new ServerMappingResult("IWNH1210E", new String[] { "theMapping" });
		}
		return hardwareClientManager.addHardwareMapping(theMapping);
	}

	/**
	 * Stops the clients of the location of an update, and of the new location it moves the
	 * mapping to, so that the manager can add the mapping again with the new parameters.
	 */
	public ServerMappingResult updateHardwareMapping(String[] parms)
	{
		if (parms == null || parms.length == 0)
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "parms" });
		}
		// The new location is asked for before any removal; parms[0] is taken as the current
		// location.
		String newLocation = hardwareClientManager.checkForNewServerLocation(parms);
		hardwareClientManager.removeHardwareMapping(parms[0], false);
		if (newLocation != null)
		{
			hardwareClientManager.removeHardwareMapping(newLocation, false);
		}
		// Example: parms starting with hostA that move to hostB stop both locations and return
		// IWNH1000I with hostB; with no move, only hostA is stopped and returned.
		return new ServerMappingResult("IWNH1000I", new String[] { newLocation == null ? parms[0] : newLocation });
	}

	public ServerMappingResult removeHardwareMapping(String mappingID)
	{
		// Passes true for destroyClientInformation, unlike updateHardwareMapping; a location with
		// no clients gives IWNH1204E.
		if (!hardwareClientManager.removeHardwareMapping(mappingID, true))
		{
			return new ServerMappingResult("IWNH1204E", new String[] { mappingID });
		}
		return new ServerMappingResult("IWNH1000I", new String[] { mappingID });
	}

	/**
	 * @return the client that manages the device, or null
	 */
	public HardwareClient getHardwareClient(DeviceServerMapping location)
	{
		return hardwareClientManager.getHardwareClient(location);
	}

	/**
	 * @return an iterator over a copy of the clients of the layer
	 */
	public Iterator<HardwareClient> getHardwareClientIterator()
	{
		return Collections.unmodifiableList(hardwareClientManager.getAllHardwareClients()).iterator();
	}

	/**
	 * Resolves a host name to the address other machines reach this one with: the address of the
	 * name, or, when that is a loopback address, the first site address of a network interface.
	 */
	public static InetAddress getLocalHost(String hostName) throws UnknownHostException
	{
		InetAddress address = InetAddress.getByName(hostName);
		if (!address.isLoopbackAddress())
		{
			return address;
		}
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!networkInterface.isUp() || networkInterface.isLoopback())
				{
					continue;
				}
				for (InetAddress candidate : Collections.list(networkInterface.getInetAddresses()))
				{
					if (candidate instanceof Inet4Address && !candidate.isLoopbackAddress())
					{
						return candidate;
					}
				}
			}
		}
		catch (SocketException ex)
		{
			HWLog.log.exception("HardwareLayer", "getLocalHost(String)", ex);
		}
		// With no such address, or when listing the interfaces fails, the loopback address is
		// returned.
		return address;
	}
}
