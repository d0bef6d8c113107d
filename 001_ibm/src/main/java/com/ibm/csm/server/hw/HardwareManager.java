/*
 * Shared base of the per-family hardware managers: every operation goes through the HardwareLayer
 * a subclass supplies, then to its HardwareClientManager, the BoxManagers and their
 * HardwareClients. Boxes are looked up by name or by element ID through findBoxManager, which most
 * public methods call first. A refresh asks a box's state monitor to reset initialization and
 * collects the population IDs, and the synchronous variants then block on those IDs. Removal and
 * site changes write to the element catalog database and call the subclass hooks
 * removeHardwareMappingImpl and storeSiteLocation for each client location. Results are
 * ServerMappingResult message keys, with IWNH1000I meaning success.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.IHwEvents;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.HWLog;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of the ESS and SVC managers that goes through a hardware layer: starting and stopping
 * the layer, refreshing the configuration of locations and boxes, removing boxes, site locations,
 * and the state of the boxes. The hardware events reach the clients of the server through the
 * event service, so the listener methods register nothing here.
 */
public abstract class HardwareManager implements IHardwareManager, CSMComponent, IHwEvents
{
	/** Device status of a box that no client reaches: missing (1), as sessions and alerts read it. */
	protected static final int DEVICE_STATUS_NO_CONTACT = 1;

	/** Device status of a box a client reaches. */
	protected static final int DEVICE_STATUS_CONNECTED = 0;

	/**
	 * @return the hardware layer of the device family
	 */
	protected abstract HardwareLayer getHardwareLayer();

	/**
	 * Removes the mapping of a server location from the database and the hardware layer.
	 */
	protected abstract ServerMappingResult removeHardwareMappingImpl(String serverLocation);

	/**
	 * Stores the site location of the box with the server location mappings of the device family.
	 */
	protected abstract void storeSiteLocation(String serverLocation, int siteLocationID);

	/**
	 * @return the element ID of the box of the given box name
	 */
	protected String getBoxElementID(String boxName)
	{
		// Delegates to the layer, so each family maps box names to element IDs in its own way;
		// findBoxManager and checkForDisconnectedHw depend on this mapping.
		return getHardwareLayer().getBoxElementID(boxName);
	}

	/**
	 * Starting and stopping are handed straight to the subclass's layer; shutdown below does the
	 * same for stopping.
	 */
	public void startup()
	{
		getHardwareLayer().startHardwareLayer();
	}

	public void shutdown()
	{
		getHardwareLayer().shutdownHardwareLayer();
	}

	public void addDeviceStatusListener(DeviceStatusListener listener)
	{
		// device status changes reach the clients through the event service
	}

	public void removeDeviceStatusListener(DeviceStatusListener listener)
	{
		// device status changes reach the clients through the event service
	}

	public void addElementStatusListener(ElementStatusListener listener)
	{
		// element changes reach the clients through the event service
	}

	public void removeElementStatusListener(ElementStatusListener listener)
	{
		// element changes reach the clients through the event service
	}

	public void addElementCatalogPopulationListener(ElementCatalogPopulationListener listener)
	{
		// population events reach the clients through the event service
	}

	public void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener)
	{
		// population events reach the clients through the event service
	}

	/**
	 * Finds the box manager of a box name or of the element ID of a box.
	 */
	protected BoxManager findBoxManager(String boxName)
	{
		// A null name matches no box, which lets waitForStartup pass null and still wait on the
		// layer alone.
		if (boxName == null)
		{
			return null;
		}
		HardwareClientManager clientManager = getHardwareLayer().getHardwareClientManager();
		// The direct lookup by box name runs first, and only on a miss is every box manager
		// scanned for one whose element ID equals the argument ignoring case, so callers may pass
		// either form.
		BoxManager boxManager = clientManager.getBoxManager(boxName);
		if (boxManager == null)
		{
			for (BoxManager candidate : clientManager.getBoxManagers())
			{
				if (boxName.equalsIgnoreCase(getBoxElementID(candidate.getBoxName())))
				{
					return candidate;
				}
			}
		}
		return boxManager;
	}

	/**
	 * Marks the boxes no client reaches as not alive in the element catalog.
	 */
	public void checkForDisconnectedHw(boolean postEvents)
	{
		for (BoxManager boxManager : getHardwareLayer().getHardwareClientManager().getBoxManagers())
		{
			boolean connected = false;
			String location = null;
			// One connected client is enough to count the box as connected. location ends as the
			// location of the last client iterated, and that value is sent in the event.
			for (HardwareClient client : boxManager.getHardwareClients())
			{
				location = client.getHardwareLocation();
				connected |= client.isConnected();
			}
			if (connected)
			{
				continue;
			}
			String elementID = getBoxElementID(boxManager.getBoxName());
			// The box and its children are marked not alive whether or not an event is posted.
			ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, elementID);
			if (postEvents)
			{
				// no internal name: the sessions' driver finder reads an SVC cluster's from the catalog
				getHardwareLayer().sendEvent(new DeviceBoxEvent(DEVICE_STATUS_NO_CONTACT, getHardwareLayer()
						.getHardwareLayerDeviceType(), elementID, null, location));
			}
		}
	}

	/**
	 * Waits until the layer has started and the box, if one is named, has its element catalog populator.
	 */
	public boolean waitForStartup(String boxName, int timeoutSecs)
	{
		// The long literal keeps the multiplication out of int range: 3,000,000 seconds is 3e9 ms,
		// which would overflow an int.
		long end = System.currentTimeMillis() + timeoutSecs * 1000L;
		while (true)
		{
			BoxManager boxManager = findBoxManager(boxName);
			// The condition is tested before the deadline, so a zero or negative timeout still
			// returns true when startup has already finished.
			if (getHardwareLayer().isStarted() && (boxName == null || boxManager != null && boxManager.getElementCatalogPopulator() != null))
			{
				return true;
			}
			if (System.currentTimeMillis() >= end)
			{
				return false;
			}
			try
			{
				// Polls every half second. An interrupt restores the thread's flag and gives up as
				// a timeout would.
				Thread.sleep(500);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	public GenericPathStateResult queryAllGenericPaths()
	{
		return getHardwareLayer().queryAllGenericPaths();
	}

	/**
	 * Starts a population of the element catalog of every box the location reaches.
	 * 
	 * @return the IDs of the populations, one per box
	 */
	private List<ElementCatalogPopulationID> refreshLocation(String serverLocation)
	{
		List<ElementCatalogPopulationID> ids = new ArrayList<ElementCatalogPopulationID>();
		// Box names are collected without duplicates, compared case-sensitively, so a box reached
		// by several clients is refreshed once; two clients for box A and one for B give two
		// refreshes.
		List<String> boxes = new ArrayList<String>();
		for (HardwareClient client : getHardwareLayer().getHardwareClientManager().getHardwareClientsForLocation(serverLocation))
		{
			if (!boxes.contains(client.getBoxName()))
			{
				boxes.add(client.getBoxName());
			}
		}
		for (String box : boxes)
		{
			// A box without a manager or state monitor yields no ID and is left out, so an empty
			// list means no population was started.
			ElementCatalogPopulationID id = refreshBox(findBoxManager(box));
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}

	private ElementCatalogPopulationID refreshBox(BoxManager boxManager)
	{
		if (boxManager == null || boxManager.getStateMonitor() == null)
		{
			return null;
		}
		// resetInitialization starts the new population and returns the ID that callers later
		// block on.
		return boxManager.getStateMonitor().resetInitialization();
	}

	private static ServerMappingResult waitForPopulations(List<ElementCatalogPopulationID> ids, String name)
	{
		for (ElementCatalogPopulationID id : ids)
		{
			// Waits on each population in turn; the first that failed ends the wait with
			// IWNH1001E, and the later ones are left running unwaited.
			ElementCatalogPopulatorMonitor.getInstance().blockForEvent(id);
			if (!id.wasSuccessful())
			{
				return new ServerMappingResult("IWNH1001E", new String[] { name });
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { name });
	}

	public ServerMappingResult refreshHardwareConfig(String serverLocation)
	{
		List<ElementCatalogPopulationID> ids = refreshLocation(serverLocation);
		// IWNH1204E means no box at the location could be refreshed; otherwise success is reported
		// at once while the populations run on.
		if (ids.isEmpty())
		{
			return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
		}
		return new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
	}

	public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation)
	{
		List<ElementCatalogPopulationID> ids = refreshLocation(serverLocation);
		if (ids.isEmpty())
		{
			return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
		}
		// Unlike refreshHardwareConfig, the result here reflects the outcome of every population.
		return waitForPopulations(ids, serverLocation);
	}

	protected ServerMappingResult refreshBoxConfig(String boxName, boolean synchronous)
	{
		ElementCatalogPopulationID id = refreshBox(findBoxManager(boxName));
		if (id == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		List<ElementCatalogPopulationID> ids = new ArrayList<ElementCatalogPopulationID>();
		ids.add(id);
		// Both modes share refreshBox. Only the synchronous mode waits, and then the result
		// carries the population's outcome.
		return synchronous ? waitForPopulations(ids, boxName) : new ServerMappingResult("IWNH1000I", new String[] { boxName });
	}

	public ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException
	{
		return refreshBoxConfig(boxName, false);
	}

	public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException
	{
		return refreshBoxConfig(boxName, true);
	}

	public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException
	{
		// The unique identifier is used as the name; findBoxManager also matches it against
		// element IDs.
		return refreshBoxConfig(storageSystem.getUniqueIdentifier(), true);
	}

	/**
	 * Removes the locations that reach only this box, and the box from the element catalog.
	 */
	public ServerMappingResult removeStorageSystem(String boxName) throws CSMException
	{
		BoxManager boxManager = findBoxManager(boxName);
		if (boxManager == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		// The element ID comes from the manager's own box name, so a box passed by element ID gets
		// the same ID as one passed by name.
		String elementID = getBoxElementID(boxManager.getBoxName());
		for (HardwareClient client : boxManager.getHardwareClients())
		{
			// A client's location is removed only when it serves no other box. The first result
			// that is not success stops the removal before the catalog is touched.
			ServerMappingResult result = removeStorageSystemFromLocation(client.getHardwareLocation(), boxManager.getBoxName());
			if (!"IWNH1000I".equals(result.getMsgKey()))
			{
				return result;
			}
		}
		ECMgr.getInstance().destroySuperParentAndChildren(elementID);
		return new ServerMappingResult("IWNH1000I", new String[] { elementID });
	}

	/**
	 * Removes the location of a client of the box when it reaches only this box.
	 */
	protected ServerMappingResult removeStorageSystemFromLocation(String hardwareLocation, String boxName)
	{
		// Starts true so that a location with no clients counts as serving only this box. One
		// client of another box, compared ignoring case, makes it false, and the location is then
		// kept and success is returned.
		boolean onlyThisBox = true;
		for (HardwareClient other : getHardwareLayer().getHardwareClientManager().getHardwareClientsForLocation(hardwareLocation))
		{
			onlyThisBox &= other.getBoxName().equalsIgnoreCase(boxName);
		}
		return onlyThisBox ? removeHardwareMappingImpl(hardwareLocation) : new ServerMappingResult("IWNH1000I",
				new String[] { hardwareLocation });
	}

	/**
	 * Sets the site location of a box: the site is created when no site has the name, and the box
	 * element, the clients of the box and their location mappings take its ID.
	 */
	public ServerMappingResult updateSiteLocationForStorageSystem(String boxName, String siteLocation) throws CSMException
	{
		BoxManager boxManager = findBoxManager(boxName);
		// With no manager the name is taken as an element ID, so a box known only to the catalog
		// can still get a site. The call fails only when the catalog has no such element either.
		String elementID = boxManager == null ? boxName : getBoxElementID(boxManager.getBoxName());
		if (boxManager == null && ECDBCmdHandler.findElementByElementID(elementID) == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { boxName });
		}
		// The site is found or created before the update, and a CSMException from it reaches the
		// caller.
		int siteLocationID = findOrCreateSiteLocationID(siteLocation);
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			// A single statement updates the box element and every element whose super parent it
			// is.
			db.update("UPDATE " + ECDBCmdHandler.TABLE_ELEMENTS + " SET SITELOCATIONID = ? WHERE ELEMENTID = ? OR SUPERPARENTID = ?",
					new Object[] { Integer.valueOf(siteLocationID), elementID, elementID });
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception(this, "updateSiteLocationForStorageSystem(String,String)", ex);
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		finally
		{
			closeQuietly(db);
		}
		// Only a box with a manager has clients, and their in-memory site ID and stored mapping
		// are updated as well.
		if (boxManager != null)
		{
			for (HardwareClient client : boxManager.getHardwareClients())
			{
				client.setSiteLocationID(siteLocationID);
				storeSiteLocation(client.getHardwareLocation(), siteLocationID);
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { elementID, siteLocation });
	}

	/**
	 * @return the ID of the site location of the name; 0 for no name
	 */
	public static int findOrCreateSiteLocationID(String siteLocation) throws CSMException
	{
		// A null or blank name means no site: 0 is returned and nothing is written.
		if (siteLocation == null || siteLocation.trim().length() == 0)
		{
			return 0;
		}
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try
		{
			rs = db.query("SELECT SITELOCATIONID FROM " + ECDBCmdHandler.TABLE_SITE_LOCATION + " WHERE SITENAME = ?",
					new Object[] { siteLocation });
			if (rs.next())
			{
				// An existing site with exactly this name is reused.
				return rs.getInt(1);
			}
			// Closed here because rs is reassigned below; the finally block closes only the last
			// result set.
			rs.close();
			rs = db.query("SELECT MAX(SITELOCATIONID) FROM " + ECDBCmdHandler.TABLE_SITE_LOCATION);
			// The new ID is one above the largest. On an empty table MAX is SQL NULL, which getInt
			// reads as 0, so the first site gets ID 1.
			int id = (rs.next() ? rs.getInt(1) : 0) + 1;
			db.update("INSERT INTO " + ECDBCmdHandler.TABLE_SITE_LOCATION + " (SITELOCATIONID, SITENAME) VALUES (?, ?)",
					new Object[] { Integer.valueOf(id), siteLocation });
			return id;
		}
		catch (SQLException ex)
		{
			// Both kinds of database failure reach the caller as the same IWNH1215E.
			throw new CSMException("IWNH1215E", new String[0]);
		}
		catch (CSMDBException ex)
		{
			throw new CSMException("IWNH1215E", new String[0]);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException ex)
				{
					HWLog.log.exception("HardwareManager", "findOrCreateSiteLocationID(String)", ex);
				}
			}
			closeQuietly(db);
		}
	}

	/**
	 * Close failures are only logged, so a finally block that calls this never replaces a return
	 * value or exception already under way.
	 */
	protected static void closeQuietly(DBCmdHandler db)
	{
		try
		{
			db.close();
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("HardwareManager", "closeQuietly(DBCmdHandler)", ex);
		}
	}

	/**
	 * Connections of the generic connection model are made by the managers whose family uses
	 * them; the others refuse them.
	 */
	public ServerMappingResult addHardwareMapping(Connection deviceConnection) throws CSMException
	{
		// Every connection is refused with IWNH1214E and its string form. String.valueOf keeps a
		// null connection from throwing.
		return new ServerMappingResult("IWNH1214E", new String[] { String.valueOf(deviceConnection) });
	}

	public ServerMappingResult updateHardwareMapping(Connection deviceConnection) throws CSMException
	{
		return new ServerMappingResult("IWNH1214E", new String[] { String.valueOf(deviceConnection) });
	}

	/**
	 * @return the site location of the box with the element ID, or null when it has none
	 */
	public static SiteLocation findSiteLocationByBoxId(String boxId)
	{
		ECDBCmdHandler db = new ECDBCmdHandler();
		try
		{
			Element box = ECDBCmdHandler.findElementByElementID(db, boxId);
			com.ibm.csm.server.db.objects.SiteLocation site = (box == null) ? null : db.findSiteLocation(box);
			// A missing box, a box without a site and a database failure (after logging) all give
			// null. Otherwise the database object becomes the common SiteLocation type.
			return site == null ? null : new SiteLocation(site.getSitelocationID(), site.getSiteName());
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("HardwareManager", "findSiteLocationByBoxId(String)", ex);
			return null;
		}
		finally
		{
			closeQuietly(db);
		}
	}
}
