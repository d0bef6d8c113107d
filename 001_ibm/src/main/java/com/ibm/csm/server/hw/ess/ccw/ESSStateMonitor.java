package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.config.ext.LssInfo;
import com.ibm.ess.api.config.ext.VolumeInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is the implementation of the StateMonitor for the ESS family of hardware.
 */
public class ESSStateMonitor extends StateMonitor
{

	/** A map of ESSEventHandlers to each hw client. */
	private final Map<HardwareClient, ESSEventHandler> eventHandlers = new HashMap<>();

	/** A pre-defined combined map made up of the HW configuration of all the ESS's. */
	private ESSMemoryMap combinedMap;

	/** A map of ESSMemoryMaps, containing only the ESS memory maps for each connected box/client. */
	private Map<HardwareClient, ESSMemoryMap> clientMemoryMap = new HashMap<>();

	/**
	 * The normal constructor.
 	 * @param boxManager The owning BoxManager.
	 */
	ESSStateMonitor(BoxManager boxManager)
	{
		super(boxManager);
		// Starts empty; getCombinedMemoryMap fills its bitmap later from the first client map that
		// has one.
		combinedMap = new ESSMemoryMap();
	}

	/**
	 * Adds and starts a new ESS event handler for the given client.
	 * @param hwClient The client to add an event handler for.
	 * @param apiClient The ESS API client to ask for notification of HW events for the given client.
	 */
	public void registerHardwareClient(ESSHardwareClient hwClient, ESSAPIClient apiClient)
	{
		// Only one event handler is created and started per hardware client.
		ESSEventHandler eventHandler = eventHandlers.get(hwClient);
		// A client already in the map keeps its existing handler, and the apiClient of a repeated
		// call is not given a listener.
		if (null == eventHandler)
		{
			eventHandler = new ESSEventHandler(this, hwClient);
			eventHandler.start();
			apiClient.setEventListener(eventHandler);
			eventHandlers.put(hwClient, eventHandler);
		}
	}

	/**
	 * Gets the MemoryMap associated with this client (List of VolumeConfigs by LSS by ESS).
	 * @param client The client to get the memory map for.
	 * @return The hardware client's last set memory map, will not be null.
	*/
	public DeviceMemoryMap getMemoryMap(HardwareClient client)
	{
		// An unknown client gets a new map, which is stored and returned, so callers never see
		// null.
		ESSMemoryMap map = clientMemoryMap.get(client);
		if (null == map)
		{
			map = new ESSMemoryMap();
			clientMemoryMap.put(client, map);
		}
		return map;
	}

	/**
	 * Gets the combined memory map. If it has no bitmap yet, the bitmap is taken
	 * from the first hardware client memory map that has one.
	 * @return The combined memory map.
	*/
	public ESSMemoryMap getCombinedMemoryMap()
	{
		// The bitmap comes from a single client map and is not merged across clients. If no client
		// map has one yet, it stays null and callers must handle that.
		if (null == combinedMap)
		{
			combinedMap = new ESSMemoryMap();
			findFirstNonNullBitmap(combinedMap);
		}
		else if (combinedMap.getEssBitmap() == null)
		{
			findFirstNonNullBitmap(combinedMap);
		}
		return combinedMap;
	}

	/**
	 * Loops through each known map at set the combined map's bitmap with
	 * the first non-null bitmap it finds.
	 */
	private void findFirstNonNullBitmap(ESSMemoryMap essMemMap)
	{
		// HashMap iteration order is unspecified, so the "first" bitmap does not follow
		// registration order.
		Iterator it = clientMemoryMap.values().iterator();
		while (it.hasNext())
		{
			ESSMemoryMap map = (ESSMemoryMap)it.next();
			if (null != map.getEssBitmap())
			{
				essMemMap.setEssBitmap(map.getEssBitmap());
				return;
			}
		}
	}

	/** Shuts down all the event handlers for each of the hardware clients. */
	protected void shutDownSpecific()
	{
		// Handlers are stopped but stay in the map, so a later registerHardwareClient for the same
		// client will not start a new one.
		Iterator it = eventHandlers.values().iterator();
		while (it.hasNext())
		{
			((ESSEventHandler)it.next()).stopThread();
		}
	}

	/**
	 * Creates the collaborating instance of the element catalog populator thread.
	 * @param boxManager The box manager.
	 * @return The element catalog populator thread.
	 */
	protected ElementCatalogPopulator createECPopulator(BoxManager boxManager)
	{
		return new ESSElementCatalogPopulator(boxManager);
	}

	/**
	 * Handles a path refresh event by telling the element catalog populator to refresh
	 * it's paths.
	*/
	protected void pathRefresh()
	{
		ESSElementCatalogPopulator ecPopulator = (ESSElementCatalogPopulator) getECPopulator();
		if (ecPopulator != null)
		{
			ecPopulator.pathRefresh();
		}
	}

	/**
	 * Returns the LSS number formatted as a two digit hex string.
	 * @param lssNum The LSS number to convert to a hex string.
	 * @return The hex string conversion of the given number.
	 */
	protected static final String toLssHexString(int lssNum)
	{
		// For example, 10 gives "a" from Integer.toString, which is then padded to the two digit
		// "0a".
		return zeroFillString(Integer.toString(lssNum, 16), 2);
	}

	/**
	 * Convenience for building an ESS name from the type and sequence
	 * @param essType The .EssType value to create the element ID with.
	 * @param essSequence The .EssSequence value to create the element ID with.
	 * @return essType.essSequence
	 */
	protected static final String buildEssName(String essType, String essSequence)
	{
		// For example, type "T1" and sequence "S1" give "T1.S1".
		return new StringBuffer(essType)
			.append('.')
			.append(essSequence).toString();
	}

	/**
	 * Builds an ESSVolumeIdentification object from the VolumeInfo passed in.
	 * @param theVolume The VolumeInfo object to use.
	 * @return The new ESSVolumeIdentification object.
	*/
	protected static final ESSVolumeIdentification buildEssVolume(VolumeInfo theVolume)
	{
		// Assumes the volume has an LSS and the LSS has an ESS. A missing link throws
		// NullPointerException.
		LssInfo lss = theVolume.getLss();
		EssInfo ess = lss.getEss();
		return new ESSVolumeIdentification(buildEssName(ess.getEssType(), ess.getEssSequence()),
			lss.getSsid(), lss.getLssNumber(), theVolume.getVolumeNumber());
	}

	/**
	 * Generates and returns the given ESS Volume's Device Address.
	 * @param boxName The box to build the DeviceAddress for.
	 * @param logicalSubsystem The logical subsystem/logical control unit number.
	 * @param hardwareClient The hardware client to use.
	 * @return The corresponding Device Address in the ESS for the given LSS.
	 */
	public int findLssDeviceAddress(String boxName, int logicalSubsystem,
		HardwareClient hardwareClient)
	{
		// The zOS flag only affects the element catalog fallback, not the bitmap lookup.
		boolean isZOS = hardwareClient instanceof ZOSHardwareClient;
		// The bitmap is tried first. Each missing level falls back to the element catalog, which
		// returns -1 when it has no answer.
		ESSConfig ess = ((ESSMemoryMap)getMemoryMap(hardwareClient)).getEssBitmap();
		if (ess == null)
		{
			return findLssDeviceAddressFromEc(boxName, logicalSubsystem, isZOS);
		}
		LSSConfig lss = ess.getLss(logicalSubsystem);
		if (lss == null)
		{
			return findLssDeviceAddressFromEc(boxName, logicalSubsystem, isZOS);
		}
		// The first volume number of the LSS serves as its device address. A negative value counts
		// as unknown.
		int volNum = lss.getFirstVolumeNumber();
		if (volNum < 0)
		{
			return findLssDeviceAddressFromEc(boxName, logicalSubsystem, isZOS);
		}
		return volNum;
	}

	/**
	 * Used by subsystem-based devices to find the first existing LSS.
	 * @param boxName The ESS to search.
	 * @param hardwareClient The client to use.
	 * @return The first LSS number, or -1 if none could be found.
	 */
	public int findFirstLSS(String boxName, HardwareClient hardwareClient)
	{
		ESSConfig ess = ((ESSMemoryMap)getMemoryMap(hardwareClient)).getEssBitmap();
		if (ess == null)
		{
			return findFirstLssFromEc(boxName);
		}
		// The first LSS is whatever the collection's iterator yields first. An empty collection or
		// a null first entry falls back to the element catalog.
		if (ess.getAllLssConfigs() != null && ess.getAllLssConfigs().size() > 0)
		{
			LSSConfig lss = ess.getAllLssConfigs().iterator().next();
			if (lss != null)
			{
				return lss.getLssNumber();
			}
		}
		return findFirstLssFromEc(boxName);
	}

	/**
	 * Attempts to determine the SSID for the given ESS and LSS values.
	 * @param boxName The ESS to search.
	 * @param lss The LSS for which you want the SSID.
	 * @param hardwareClient The client to use.
	 * @return The LSS SSID, or -1 if none could be found.
	 */
	public int findSSID(String boxName, int lss, HardwareClient hardwareClient)
	{
		ESSConfig ess = ((ESSMemoryMap)getMemoryMap(hardwareClient)).getEssBitmap();
		if (ess == null)
		{
			return findSSIDFromEc(boxName, lss);
		}
		LSSConfig lssConfig = ess.getLss(lss);
		if (lssConfig == null)
		{
			return findSSIDFromEc(boxName, lss);
		}
		// A negative SSID in the bitmap counts as unknown and goes to the element catalog.
		int SSID = lssConfig.getSSID();
		if (SSID < 0)
		{
			return findSSIDFromEc(boxName, lss);
		}
		return SSID;
	}

	/**
	 * Checks the combinedMap and sets the volume in it as an alias.
	 * @param volume The volume identification to use when setting the alias.
	 * @return True if the volume was found in the combined bitmap, and false if it wasn't.
	 */
	protected final boolean setVolumeAsAlias(ESSVolumeIdentification volume)
	{
		if (volume == null)
		{
			HWLog.log.error(this, "setVolumeAsAlias()",
				"The volume was null when passed into the method");
			return false;
		}

		// This uses the combined bitmap rather than a per-client one. Each missing level logs a
		// warning and returns false instead of throwing.
		ESSConfig ess = getCombinedMemoryMap().getEssBitmap();
		if (ess == null)
		{
			HWLog.log.warning(this, "setVolumeAsAlias()",
				new StringBuffer("There was no ESSConfig set yet for volume ")
					.append(volume.toString()).toString());
			return false;
		}
		LSSConfig lss = ess.getLss(volume.getLss());
		if (lss == null)
		{
			HWLog.log.warning(this, "setVolumeAsAlias()",
				new StringBuffer("The LSS was not found in the bitmap for volume ")
					.append(volume.toString()).toString());
			return false;
		}
		VolumeConfig vol = lss.getVolume(volume.getVolumeID());
		if (vol == null)
		{
			HWLog.log.warning(this, "setVolumeAsAlias()",
				new StringBuffer("The volume was not found in the bitmap  for volume ")
					.append(volume.toString()).toString());
			return false;
		}
		// Marks the VolumeConfig held in the combined bitmap.
		vol.setAlias(true);
		return true;
	}

	/**
	 * Looks up the first LSS of the given box in the element catalog, used when
	 * the bitmap cannot provide it.
	 * @param boxName The box to build the DeviceAddress for.
	 * @return The first LSS/LCU number in the given device, or -1 if none could be found.
	 */
	private static final int findFirstLssFromEc(String boxName)
	{
		try
		{
			// The first child of the ESS element has its element ID parsed as a volume
			// identification, and its LSS is returned. Any Throwable, including a parse failure,
			// is logged and gives -1.
			Element elem = ECDBCmdHandler.findFirstElementByParentID(
				ESSElementCreator.getEssElementID(boxName));
			if (elem == null)
			{
				HWLog.log.debug("ESSStateMonitor", "findLssDeviceAddressFromEc",
					new StringBuffer("There was no device found for ")
						.append(ESSElementCreator.getEssElementID(boxName)).toString());
				return -1;
			}
			return (new ESSVolumeIdentification(elem.getElementID())).getLss();
		}
		catch (Throwable ex)
		{
			HWLog.log.exception("ESSStateMonitor", "findLssDeviceAddressFromEc", ex);
			return -1;
		}
	}

	/**
	 * Attempts to retrieve the SSID for the given LSS from the element catalog.
	 * @param boxName The box to build the SSID for.
	 * @param lss The lss to get the SSID for.
	 * @return The LSS/LCU's SSID, or -1 if one could not be found.
	 */
	private int findSSIDFromEc(String boxName, int lss)
	{
		final String METHOD = "findSSIDFromEc";
		try
		{
			String id = ESSElementCreator.getLssElementID(boxName, lss);
			Element elem = ECDBCmdHandler.findElementByElementID(id);
			if (elem == null)
			{
				HWLog.log.debug(this, METHOD, "There was no device found for " + id);
				return -1;
			}
			// The SSID is kept in the LSS element's nickname as decimal text. Non-numeric text
			// throws NumberFormatException, which is caught below and gives -1.
			return Integer.parseInt(elem.getNickname());
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return -1;
		}
	}

	/**
	 * Looks up the first device address of the given LSS in the element catalog,
	 * used when the bitmap cannot provide it.
	 * @param boxName The box to build the DeviceAddress for.
	 * @return The corresponding Device Address in the ESS for the given LSS, or -1 if none could be found.
	 */
	private static final int findLssDeviceAddressFromEc(String boxName,
		int logicalSubsystem, boolean isZos)
	{
		try
		{
			// Takes the first child of the LSS element matching the zOS flag, and returns the
			// volume number parsed from its element ID.
			Element elem = ECDBCmdHandler.findFirstElementByParentIDAndIsZOS(
				ESSElementCreator.getLssElementID(boxName, logicalSubsystem), isZos);
			if (elem == null)
			{
				HWLog.log.debug("ESSStateMonitor", "findLssDeviceAddressFromEc",
					new StringBuffer("There was no device found for ")
						.append(ESSElementCreator.getLssElementID(boxName,
						logicalSubsystem)).toString());
				return -1;
			}
			return (new ESSVolumeIdentification(elem.getElementID())).getVolumeID();
		}
		catch (Throwable ex)
		{
			HWLog.log.exception("ESSStateMonitor", "findLssDeviceAddressFromEc", ex);
			return -1;
		}
	}

	/**
	 * Gets the device's current device type code.
	 * @param essBitmap The ESSConfig
	 * @param boxName The box to get the device type for.
	 * @param logicalSubsystem The lss to get the device type for.
	 * @return The device type code, or -1 if the device type is unknown or
	 *         could not be determined.
	 */
	public static final int getDeviceType(ESSConfig essBitmap, String boxName, int logicalSubsystem)
	{
		// The bitmap's device type is returned as is, without a -1 check. Only a missing bitmap or
		// LSS goes to the element catalog.
		if (essBitmap == null)
		{
			return getLssDeviceTypeFromEc(boxName, logicalSubsystem);
		}
		LSSConfig lssConfig = essBitmap.getLss(logicalSubsystem);
		if (lssConfig == null)
		{
			return getLssDeviceTypeFromEc(boxName, logicalSubsystem);
		}
		return lssConfig.getDeviceType();
	}

	/**
	 * Gets the device's current device type code.
	 * @param essBitmap The ESSConfig
	 * @param boxName The box to get the device type for.
	 * @param logicalSubsystem The lss to get the device type for.
	 * @param volumeID The vol to get the device type for.
	 * @return The device type code, or -1 if the device type is unknown or
	 *         could not be determined.
	 */
	protected static final int getDeviceType(ESSConfig essBitmap, String boxName,
		int logicalSubsystem, int volumeID)
	{
		if (essBitmap == null)
		{
			return getVolDeviceTypeFromEc(boxName, logicalSubsystem, volumeID);
		}
		LSSConfig lssConfig = essBitmap.getLss(logicalSubsystem);
		if (lssConfig == null)
		{
			return getVolDeviceTypeFromEc(boxName, logicalSubsystem, volumeID);
		}
		VolumeConfig volConfig = lssConfig.getVolume(volumeID);
		if (volConfig == null)
		{
			return getVolDeviceTypeFromEc(boxName, logicalSubsystem, volumeID);
		}
		return volConfig.getType();
	}

	/**
	 * A fallback method for when the device's bitmap does not yet contain enough
	 * information to determine the device's current element type code.
	 * @param boxName The box to get the device type for.
	 * @param logicalSubsystem The lss to get the device type for.
	 * @return The device type code, or -1 if the device type is unknown or
	 *         could not be determined.
	 */
	private static final int getLssDeviceTypeFromEc(String boxName, int logicalSubsystem)
	{
		try
		{
			// Catches anything thrown while building the ID or reading the catalog, because
			// getDeviceTypeFromEc itself does not catch.
			return getDeviceTypeFromEc(
				ESSElementCreator.getLssElementID(boxName, logicalSubsystem));
		}
		catch (Throwable ex)
		{
			HWLog.log.exception("ESSStateMonitor", "getLssDeviceTypeFromEc", ex);
			return -1;
		}
	}

	/**
	 * A fallback method for when the device's bitmap does not yet contain enough
	 * information to determine the device's current element type code.
	 * @param boxName The box to get the device type for.
	 * @param logicalSubsystem The lss to get the device type for.
	 * @param volumeID The vol to get the device type for.
	 * @return The device type code, or -1 if the device type is unknown or
	 *         could not be determined.
	 */
	private static final int getVolDeviceTypeFromEc(String boxName, int logicalSubsystem,
		int volumeID)
	{
		try
		{
			return getDeviceTypeFromEc(ESSVolumeIdentification.buildElementID(boxName,
				logicalSubsystem, volumeID));
		}
		catch (Throwable ex)
		{
			HWLog.log.exception("ESSStateMonitor", "getVolDeviceTypeFromEc", ex);
			return -1;
		}
	}

	/**
	 * Called by getLssDeviceTypeFromEc() and getVolDeviceTypeFromEc()
	 * to derive the device type code from the element type of the given elementID.
	 * Fixed block element types give 9, all other types give 30.
	 * @param elementID element id
	 * @return The device type code, or -1 if the device type is unknown or
	 *         could not be determined.
	 */
	private static final int getDeviceTypeFromEc(String elementID)
	{
		// Does not catch exceptions; both callers do.
		Element elem = ECDBCmdHandler.findElementByElementID(elementID);
		if (elem == null)
		{
			return -1;
		}
		String elemType = elem.getElementType();
		if (elem.getElementType() == null)
		{
			return -1;
		}
		// Only these fixed block types give 9. Any other non-null type, including an unrecognised
		// one, gives 30.
		if (elemType.equals("FIXEDBLK") || elemType.equals("FIXEDBLK")
			|| elemType.equals("FIXEDBLK-520") || elemType.equals("9337"))
		{
			return 9;
		}
		return 30;
	}

	/**
	 * This method is used to send the CSM internal device discovery event.
	 * @param deviceStatus device status
	 * @param elementID element id
	 * @param hardwareLocation hardware location
	 */
	public void sendDeviceEvent(int deviceStatus, String elementID, String hardwareLocation)
	{
		DeviceBoxEvent deviceEvent = new DeviceBoxEvent(deviceStatus,
			ESSECConstants.deviceTypeConstant(), elementID, elementID, hardwareLocation);
		sendEvent(deviceEvent);
	}

}
