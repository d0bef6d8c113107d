package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Filter base class which serves as the ancestor for all business logic or instructions pertaining
 * to dynamic user interface processing
 */
public abstract class Filter {
	/**
	 * The logger is named after the concrete subclass, because getClass() is evaluated per
	 * instance.
	 */
	protected Logger log = LoggerFactory.getLogger("ServletLogger", getClass());

	/**
	 * Role codes. The parameter table stores each role's selected element ID under its code.
	 */
	public static final String HOST1 = "H1";

	public static final String HOST2 = "H2";

	public static final String HOST3 = "H3";

	public static final String TARGET1 = "T1";

	public static final String TARGET2 = "T2";

	public static final String TARGET3 = "T3";

	public static final String JOURNAL1 = "J1";

	public static final String JOURNAL2 = "J2";

	public static final String JOURNAL3 = "J3";

	public static final String INTERMEDIATE1 = "I1";

	public static final String INTERMEDIATE2 = "I2";

	public static final String INTERMEDIATE3 = "I3";

	public static final String CHANGE1 = "C1";

	public static final String CHANGE2 = "C2";

	public static final String ROLE_KEY = "role";

	public static final String DEVICE_TYPE_KEY = "devicetype";

	public static final String SESSION_KEY = "session";

	public static final String DEVICE_ID_KEY = "deviceid";

	public static final String SUBSYSTEM_ID_KEY = "subsystemid";

	public static final String CAPACITY_KEY = "capacity";

	public static final String CAPACITY_TYPE_KEY = "capacity_type";

	public static final String VOLUME_TYPE = "volume_type";

	public static final String SEQUENCE_KEY = "sequence_info";

	public static final String LOCATION_KEY = "location";

	public static final String USER_KEY = "user";

	/**
	 * Hashtable holding key value pairs for the filter
	 */
	protected Hashtable<String, Object> information = new Hashtable<String, Object>();

	/**
	 * A generic function to sets the parameters used in filtering
	 *
	 * @param parameters
	 *            hashtable containing key-value pairs of various parameters
	 */
	public void setParameters(Hashtable<String, Object> parameters) {
		// The caller's table is kept, not copied. getVolumes writes device, subsystem, capacity
		// and type entries into it, so those writes are seen by the caller and by later calls.
		this.information = parameters;
	}

	/**
	 * A generic function to gather all user accessible storage devices for the current role of a
	 * session, filtered by the location of the role and by manufacturer.
	 *
	 * @return GUIXMLResult class containing the (XML) formatted device data
	 */
	public final GUIXMLResult getStorageDevicesAsXML() {
		log.debug("getStorageDevicesAsXML", paramsToString(information));

		Session session = (Session) information.get(SESSION_KEY);
		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		StorageSystem devices[] = getStorageDevices();

		String role = (String) information.get(ROLE_KEY);
		String locationFilter = session.getLocationOfRole(role);

		// Location is filtered before manufacturer. Subclasses may override the manufacturer step,
		// and that step may read the role from the parameters.
		devices = filterDevicesByLocation(devices, locationFilter);
		devices = filterDevicesByManufacturer(devices);

		result.setXMLData(getDevicesAsXML(devices));

		return result;
	}

	/**
	 * A generic function to retrieve the storage devices relevant to the current role, based on
	 * the device type or on the compatible HW types of the session.
	 *
	 * @return StorageSystem[] an array of all relevant StorageSystems provided some filter
	 *         criteria
	 */
	public StorageSystem[] getStorageDevices() {
		String METHOD = "getStorageDevices";
		log.entry("getStorageDevices");
		Session session = (Session) information.get(SESSION_KEY);
		StorageSystem validStorageSystems[] = null;

		String deviceType = (String) information.get(DEVICE_TYPE_KEY);
		// The "Unknown" default avoids a null comparison below and is what enables the SVC and XIV
		// entries of the compatible hardware list.
		if (deviceType == null) {
			deviceType = "Unknown";
		}
		log.debug("getStorageDevices", "deviceType = " + deviceType);

		if (SVCUtils.isSVCDeviceType(deviceType)) {
			validStorageSystems = CSMSystem.getHWManager().getAllSVCStorageSystems();
		} else if (XIVUtils.isXIVStorageSystemType(deviceType)) {
			validStorageSystems = CSMSystem.getHWManager().getAllXIVStorageSystems();
		} else {
			String compatibleHWTypes[] = session.getCompatibleHardwareTypes();
			log.debug("getStorageDevices", "Compatible hwTypes = " + Arrays.toString(compatibleHWTypes));

			ArrayList<StorageSystem> candidateDevices = new ArrayList<StorageSystem>();

			for (int i = 0; i < compatibleHWTypes.length; i++) {
				StorageSystem temp[] = null;
				String compatibleHW = getSystemByRole(compatibleHWTypes[i]);

				if (compatibleHW.equalsIgnoreCase("DS6000")) {
					temp = CSMSystem.getHWManager().getAllDS6kStorageSystems();
				} else if (compatibleHW.equalsIgnoreCase("DS8000")) {
					temp = CSMSystem.getHWManager().getAllDS8kStorageSystems();
				} else if (compatibleHW.equalsIgnoreCase("ESS")) {
					temp = CSMSystem.getHWManager().getAllESS800StorageSystems();
				} else if (deviceType.equals("Unknown")) {
					if (SVCUtils.isSVCDeviceType(compatibleHW)) {
						temp = CSMSystem.getHWManager().getAllSVCStorageSystems();
					} else if (XIVUtils.isXIVStorageSystemType(compatibleHW)) {
						temp = CSMSystem.getHWManager().getAllXIVStorageSystems();
					}
				}
				if (temp != null) {
					for (int j = 0; j < temp.length; j++) {
						candidateDevices.add(temp[j]);
					}
				}
			}
			// Types without devices add nothing, so this array may be empty but is never null.
			validStorageSystems = candidateDevices.toArray(new StorageSystem[candidateDevices.size()]);
		}

		log.exit("getStorageDevices(Hashtable)");
		return validStorageSystems;
	}

	/**
	 * This method assists subclasses with identifying the SYSTEM id of a role that is relevant for
	 * a particular session. The list has the form "system&role1&role2..."; the system is returned
	 * when the current role is among the listed roles.
	 *
	 * @param compatibleRoleList
	 *            the list of Systems ids to search for
	 *
	 * @return the name of the system which matches the role in question, or "None"
	 */
	public String getSystemByRole(String compatibleRoleList) {
		String currentRole = (String) information.get(ROLE_KEY);
		// The list has the form "system&role&role...". A list with no '&' names its system
		// directly and is returned whatever the current role is. Example: "DS8000&H1&H2" with role
		// "h2" skips "H1", matches "H2" ignoring case and returns "DS8000".
		int ampIndex = compatibleRoleList.indexOf('&'); // Make sure there are hwTypes to search
		if (ampIndex == -1) {
			return compatibleRoleList;
		} else {
			int nextAmpIndex;
			// A list that starts with '&' gives index 0, so the loop never runs and "None" is
			// returned. A null current role never matches either.
			while (ampIndex > 0) {
				nextAmpIndex = compatibleRoleList.indexOf('&', ampIndex + 1);
				String compatibleRole = compatibleRoleList.substring(ampIndex + 1);
				// handle last substring properly
				if (nextAmpIndex > 0) {
					compatibleRole = compatibleRoleList.substring(ampIndex + 1, nextAmpIndex);
				}
				if (compatibleRole.equalsIgnoreCase(currentRole)) {
					return compatibleRoleList.substring(0, compatibleRoleList.indexOf('&'));
				}
				ampIndex = nextAmpIndex;
			}
		}
		return "None";
	}

	// ------------------------------------------------------------------------
	// Section for getting HW objects from the query HW API
	// ------------------------------------------------------------------------

	/**
	 * A generic HW accessor method used where all info needed for the filtering operation is
	 * contained within filter.
	 *
	 * @return the (XML) formatted subsystem data, or an error result
	 */
	public GUIXMLResult getSubsystems() {
		return getSubsystems(information);
	}

	/**
	 * A generic Subsystem accessor method
	 *
	 */
	public GUIXMLResult getSubsystems(Hashtable<String, Object> params) {
		log.entry("getSubsystems(Hashtable)");
		log.debug("getSubsystems(Hashtable)", paramsToString(params));
		Session session = (Session) params.get("session");
		String role = (String) params.get("role");
		// The table holds each role's current selection under its role code, so this reads the
		// storage system chosen for the role being filled.
		String storageSystemName = (String) params.get(role);
		GUIXMLResult result = null;

		if (storageSystemName != null) {
			result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
			// Host 1 queries by the selected name itself. For other roles, when host 1 was given
			// as a subsystem ID, subsystems already chosen by any role are left out. Otherwise all
			// subsystems of the device derived from the selection are listed.
			if (role.equalsIgnoreCase(HOST1)) {
				result = basicQuery(storageSystemName, session);
			} else {
				String host1DeviceId = (String) params.get(HOST1);
				if (ElementIdUtils.isSubsystemId(host1DeviceId))
					result = filterBasedOnSubSystem(storageSystemName, session, params);
				else {
					String storageDeviceId = ElementIdUtils.getDeviceId(storageSystemName);
					result = basicQuery(storageDeviceId, session);
				}
			}
		} else {
			log.error("getSubsystems(Hashtable)", "PANIC: Device id was not specified in params.");
			result = new GUIXMLResult("IWNG9998E", null);
		}
		log.exit("getSubsystems(Hashtable)");
		return result;
	}

	/**
	 * Returns the subsystems of the device with this ID as XML, or an error result with no
	 * arguments when no device has that ID.
	 */
	protected GUIXMLResult basicQuery(String idToQuery, Session session) {
		StorageSystem storageSystem;
		GUIXMLResult result;
		result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		// Find device from the HW manager
		storageSystem = CSMSystem.getHWManager().getStorageSystem(idToQuery);
		log.debug("getSubsystems(Hashtable)", "For " + idToQuery + ", we found " + storageSystem);
		if (storageSystem != null) {
			result.setXMLData(storageSystem.getSubsystemsAsXML());
		}
		// If null, the device id was bogus, return error and log
		else {
			log.error("getSubsystems(Hashtable)", "Unable to locate device " + idToQuery);
			result = new GUIXMLResult("IWNG9998E", null);
		}
		return result;
	}

	/**
	 * Lists the subsystems of the device derived from the name that no role in the session has
	 * selected yet.
	 */
	protected GUIXMLResult filterBasedOnSubSystem(String storageSystemName, Session session, Hashtable<String, Object> params) {

		String storageDeviceId;
		StorageSystem storageSystem;
		String elementIds[];
		GUIXMLResult result;
		storageDeviceId = ElementIdUtils.getDeviceId(storageSystemName);
		storageSystem = CSMSystem.getHWManager().getStorageSystem(storageDeviceId);
		elementIds = StorageDeviceHandler.getSubsystems(storageSystem).getElementIDs();
		result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });

		if (elementIds != null) {
			ArrayList<String> notUsedSubsystems = new ArrayList<String>();
			String rolesInSession[] = session.getRoles();
			// For SVC systems the last subsystem entry is skipped
			int subsystemCount = SVCUtils.isSVCDeviceType(storageSystem.getType()) ? elementIds.length - 1 : elementIds.length;
			for (int i = 0; i < subsystemCount; i++) {
				boolean alreadySelected = false;
				for (int j = 0; j < rolesInSession.length; j++) {
					String previousRoleSelection = (String) params.get(rolesInSession[j]);
					if (previousRoleSelection != null) {
						// Any role whose selection equals this subsystem ID, ignoring case,
						// removes it from the list.
						if (elementIds[i].equalsIgnoreCase(previousRoleSelection))
							alreadySelected = true;
					}
				}
				if (!alreadySelected)
					notUsedSubsystems.add(elementIds[i]);
			}
			String[] subsystemsToUse = notUsedSubsystems.toArray(new String[notUsedSubsystems.size()]);
			result.setXMLData(storageSystem.subsystemsToXML(subsystemsToUse));
		} else {
			// Without element IDs the result is a success with no XML data.
			result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		}
		return result;
	}

	/**
	 * Null or empty IDs return null without consulting the element catalog.
	 */
	private Element getElement(String elementID) {
		if (elementID == null || "".equals(elementID)) {
			return null;
		}
		return StorageDeviceHandler.getSpecificElementFromEC(elementID);
	}

	/**
	 *
	 * @param elementID
	 * @return True if element is ESE
	 */
	private boolean isVolumeESE(String elementID) {
		Element e = getElement(elementID);
		if (e == null) {
			return false;
		}
		Element.SpaceEfficientType type = e.getSpaceEfficientType();
		return (type == Element.SpaceEfficientType.ESE);
	}

	private boolean isJournalVolume(String roleKey) {
		return (roleKey.equalsIgnoreCase(JOURNAL1) || roleKey.equalsIgnoreCase(JOURNAL2) || roleKey.equalsIgnoreCase(JOURNAL3) || roleKey
				.equalsIgnoreCase(TARGET1));
	}

	/**
	 * A generic accessor method to gather the volume elements NOT part of existing copy sets
	 *
	 * @param params
	 *            all elements used by a filter to perform work. Several legal params are expected
	 *            for this function,
	 * @param key
	 *            an optional String containing the unique identifier used when tracking a given
	 *            users results.
	 * @return A GUIXMLResult containing a PCDATA Stream of Volume Data
	 */
	private GUIXMLResult getVolumesNotInCopysets(Hashtable<String, Object> params, String key, ClientProcessor client) {
		String METHOD = "getVolumesNotInCopysets";
		log.entry("getVolumesNotInCopysets", paramsToString(params));

		Session session = (Session) params.get("session");
		String h1Vol = (String) params.get("H1");
		String deviceType = (String) params.get("devicetype");
		String deviceId = (String) params.get("deviceid");
		String subsystemId = (String) params.get("subsystemid");
		String capacity = (String) params.get("capacity");
		String capacityType = (String) params.get("capacity_type");
		String volumeType = (String) params.get("volume_type");
		String roleKey = (String) params.get("role");

		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		log.debug(METHOD, paramsToString(params));

		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("baseType", ECConstants.volumeConstant());
		if (deviceType != null) {
			constraints.put("specificType", deviceType);
		}
		// Hashtable rejects null values, so the subsystemid entry must be set before this call.
		constraints.put("parentID", subsystemId);
		// An empty capacity or "-1" means no capacity constraint. For capacity type and volume
		// type, the literal string "null" is also treated as absent.
		if (capacity != null && !capacity.equalsIgnoreCase("") && !capacity.equalsIgnoreCase("-1"))
			constraints.put("capacity", capacity);
		if (capacityType != null && !capacityType.equalsIgnoreCase("") && !capacityType.equalsIgnoreCase("null"))
			constraints.put("capacityType", capacityType);
		if (volumeType != null && !volumeType.equalsIgnoreCase("") && !volumeType.equalsIgnoreCase("null")) {
			constraints.put("ELEMENTTYPE", volumeType);
		}
		log.debug(METHOD, "query Constraints are: " + paramsToString(constraints));

		// Retrieve results
		HWRawQueryResult rawResult = StorageDeviceHandler.rawQueryElementCatalog(constraints);
		String host1DeviceId = ElementIdUtils.getDeviceId(h1Vol);
		log.debug(METHOD, "host1DeviceId = " + host1DeviceId);
		CopysetInfo csInfo = StorageDeviceHandler.getCopySets(session.getSessionName(), deviceId, subsystemId);

		// A failed copy set query is returned as it is, before any candidate volume is examined.
		if (csInfo.getResultType() != 0) {
			result = new GUIXMLResult(csInfo);
			return result;
		}

		StringBuffer xml = new StringBuffer();

		log.debug(METHOD, MessageProvider.getMessageAsXML(rawResult, client.getLocale()));
		// In this message, -1 stands for a null array.
		log.debug(METHOD, "Found " + (rawResult.getElements() != null ? rawResult.getElements().length : -1) + " candidate volumes and "
				+ (csInfo.getCopysets() != null ? csInfo.getCopysets().length : -1) + " copy sets");
		String rolesInSession[] = session.getRoles();

		// Check if volume is ESE
		isVolumeESE(h1Vol);

		ArrayList<Element> elementsToUse = new ArrayList<Element>();
		// A candidate is dropped when it is protected, when it is thin space efficient outside the
		// allowed roles, when the session does not support its element type, when a copy set
		// already holds it, or when a role already selected it. The copy set and role checks are
		// skipped once it is dropped.
		for (int j = 0; rawResult.getElements() != null && j < rawResult.getElements().length; j++) {
			boolean alreadyExists = false;
			Element proposedElement = rawResult.getElements()[j];

			// check if element can be used due to protection,
			// that is if the element is protected from deletion or from
			// all modification.
			if (proposedElement.isProtected()) {
				log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate due to protection");
				alreadyExists = true;
			}
			Element.SpaceEfficientType seType = proposedElement.getSpaceEfficientType();
			if (seType == Element.SpaceEfficientType.TSE) {
				log.debug(METHOD, proposedElement.getElementID() + " is a space efficient volume --> sesstype = " + session.getSessionType()
						+ "  --> roleKey = " + roleKey);

				// TSE volumes are kept only in sessions of type "FC" or for the J1, J2, J3 and T1
				// roles.
				if (!isFlashCopySession(session) && !isJournalVolume(roleKey)) {
					alreadyExists = true;
				}
			}
			String[] unsupportedVolumeTypes = session.getUnsupportedVolumeTypes();
			if (unsupportedVolumeTypes != null) {
				for (int i = 0; i < unsupportedVolumeTypes.length; i++) {
					if (proposedElement.getElementType().equals(unsupportedVolumeTypes[i])) {
						log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate due to volume type");
						alreadyExists = true;
					}
				}
			}

			if (!alreadyExists) {
				// For each copy set, check to see if that volume is used
				for (int i = 0; csInfo.getCopysets() != null && i < csInfo.getCopysets().length; i++) {
					for (Iterator<Element> it = csInfo.getCopysets()[i].getElements().iterator(); it.hasNext()
							&& alreadyExists == false;) {
						Element element = it.next();
						if (element.getElementID().equalsIgnoreCase(proposedElement.getElementID())) {
							log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate");
							alreadyExists = true;
						}
					}
				}

				if (!alreadyExists) {
					// Check that for a given pair of roles, we don't select
					// same volume
					for (int i = 0; i < rolesInSession.length; i++) {
						String temp = (String) params.get(rolesInSession[i]);
						if (temp != null && temp.equalsIgnoreCase(proposedElement.getElementID()))
							alreadyExists = true;
					}
				}
			}

			if (!alreadyExists)
				elementsToUse.add(proposedElement);
		}

		Element[] elements = elementsToUse.toArray(new Element[elementsToUse.size()]);
		Volume volumes[] = Volume.getVolumesFromElements(elements);
		String newLine = System.getProperty("line.separator");
		AddCopySetTable copySetsTable = null;
		CachedTableManager ctm = CachedTableManager.getInstance();
		// The XML is localized with the client stored under "user" in params, not with the client
		// argument, which is only used for logging above.
		ClientProcessor user = (ClientProcessor) params.get("user");
		if (key != null && key != "")
			copySetsTable = (AddCopySetTable) ctm.getCachedTable(key);
		// Without a cached table every volume is listed normally. With one, volumes already placed
		// in that AddCopySetTable are listed grayed out rather than left out.
		for (int i = 0; i < volumes.length; i++) {
			if (copySetsTable == null)
				xml.append(volumes[i].getAsXML(user.getLocale())).append(newLine);
			else if (copySetsTable.isVolumeInTable(volumes[i].getIdentifier())) {
				log.debug(METHOD, "Volume " + volumes[i].getIdentifier() + " is in the AddCopySetTable");
				xml.append(volumes[i].getAsXMLGrayedOut(user.getLocale())).append(newLine);
			} else
				xml.append(volumes[i].getAsXML(user.getLocale())).append(newLine);
		}

		result.setXMLData(xml.toString());
		log.exit(METHOD);
		return result;
	}

	private boolean isFlashCopySession(Session session) {
		return session.getSessionType().equalsIgnoreCase("FC");
	}

	/**
	 * A generic accessor method to gather volume elements from the HW API via the ElementCatalog
	 * portion of the product.
	 *
	 * @param key
	 *            an optional String containing the unique identifier used when tracking a given
	 *            users results.
	 * @return the (XML) formatted volume data
	 */
	public GUIXMLResult getVolumes(String key, ClientProcessor client) {
		return getVolumes(information, key, client);
	}

	public GUIXMLResult getVolumes(Hashtable<String, Object> params, String key, ClientProcessor client) {

		log.entry("getVolumes(Hashtable)");
		log.debug("getVolumes(Hashtable)", paramsToString(params));
		String target;
		String role = (String) params.get(ROLE_KEY);
		String host1 = (String) params.get(HOST1);
		Hashtable<String, Object> constraints;

		// Host 1 requested: query the selected subsystem itself
		if (role.equalsIgnoreCase(HOST1)) {
			params.put(DEVICE_ID_KEY, ElementIdUtils.getDeviceId(host1));
			params.put(SUBSYSTEM_ID_KEY, host1);
		} else {
			// Constrain the query by the attributes of the host 1 volume
			constraints = new Hashtable<String, Object>();
			constraints.put("elementID", host1);
			HWRawQueryResult specificVolumeInformation = StorageDeviceHandler.rawQueryElementCatalog(constraints);
			// Only the first element returned by the query on the element ID is read as the host 1
			// volume.
			Element volume = specificVolumeInformation.getElements()[0];

			target = (String) params.get(role);
			log.debug("getvolumes", "target = " + target + ", targetDevice = " + ElementIdUtils.getDeviceId(target) + ", targetSubsystem = "
					+ target);
			params.put(SUBSYSTEM_ID_KEY, target);
			params.put(DEVICE_ID_KEY, ElementIdUtils.getDeviceId(target));
			// Candidates for other roles must match the host 1 volume's capacity, capacity type
			// and element type. Capacity is stored as a decimal string, so 1073741824 becomes
			// "1073741824", which is what the "-1" check later compares against.
			params.put(CAPACITY_KEY, Long.toString(volume.getCapacity()));
			params.put(CAPACITY_TYPE_KEY, volume.getCapacityType());
			params.put(VOLUME_TYPE, volume.getElementType());
		}
		return getVolumesNotInCopysets(params, key, client);
	}

	protected String paramsToString(Hashtable<String, ?> params) {
		StringBuffer text = new StringBuffer("Params { ");

		// Entries print as key=value in the table's iteration order, which is not the insertion
		// order.
		Object entries[] = params.entrySet().toArray(new Object[params.size()]);
		for (int i = 0; i < entries.length; i++) {
			if (i != 0)
				text.append(", ");
			text.append(entries[i].toString());
		}
		text.append("}");

		return text.toString();
	}

	/**
	 * @param role
	 *            the current role
	 * @return the previous role
	 */
	protected String getPreviousRole(String role) {
		Session session = (Session) information.get("session");
		String roles[] = session.getRoles();
		String previousRole = null;

		// The loop starts at 1 because the first role has no predecessor. If a role appears twice,
		// the last match wins. An unknown role or the first role gives null. Example: roles {H1,
		// H2, H3} and role "h3" give "H2".
		for (int i = 1; i < roles.length; i++) {
			log.debug("getPreviousRole()", "Role[" + i + "] = " + roles[i - 1] + ", role = " + role);
			if (roles[i].equalsIgnoreCase(role))
				previousRole = roles[i - 1];
		}

		return previousRole;
	}

	/**
	 * @return the previous role
	 */
	protected String getPreviousRole() {
		String role = (String) information.get("role");
		return getPreviousRole(role);
	}

	// ------------------------------------------------------------------------
	// Sections which Filters the HW data according to rules for a given filter
	// ------------------------------------------------------------------------

	/**
	 *
	 * @return True unless both locations are known and differ; a generic "Site n" filter matches
	 *         any device
	 */
	protected boolean isCompatableLocation(String locationFilter, StorageSystem storageDevice) {
		// A filter of the form "Site n", such as "Site 1" or "Site 12", matches every device. So
		// does a device whose location is null, empty or the string "null". Real locations are
		// compared exactly and case-sensitively.
		if (locationFilter == null || storageDevice.getLocation() == null || storageDevice.getLocation().equals("null")
				|| storageDevice.getLocation().equals("") || locationFilter.matches("^Site \\d+$")
				|| locationFilter.equals(storageDevice.getLocation())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Iterate through all StorageSystems and see if any need to be filtered due to location
	 * constraint
	 *
	 * @param devices
	 *            StorageSystem[]
	 * @return filtered StorageSystem[]
	 */
	protected StorageSystem[] filterDevicesByLocation(StorageSystem[] devices, String locationFilter) {
		ArrayList<StorageSystem> filteredDevices = new ArrayList<StorageSystem>();
		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				if (isCompatableLocation(locationFilter, devices[i])) {
					filteredDevices.add(devices[i]);
				}
			}
		}
		// A null device array yields an empty array, never null.
		return filteredDevices.toArray(new StorageSystem[filteredDevices.size()]);
	}

	/**
	 * Iterate through all StorageSystems and see if any need to be filtered due to manufacturer
	 * constraint
	 *
	 * @param devices
	 *            StorageSystem[]
	 * @return filtered StorageSystem[]
	 */
	public StorageSystem[] filterDevicesByManufacturer(StorageSystem[] devices) {
		return filterDevicesByManufacturer(devices, new String[] { "IBM" });
	}

	/**
	 * Iterate through all StorageSystems and see if any need to be filtered due to manufacturer
	 * constraint
	 *
	 * @param devices
	 *            StorageSystem[]
	 * @return filtered StorageSystem[]
	 */
	protected StorageSystem[] filterDevicesByManufacturer(StorageSystem[] devices, String[] legalManufacturers) {
		ArrayList<StorageSystem> filteredDevices = new ArrayList<StorageSystem>();
		if (devices != null) {
			for (StorageSystem device : devices) {
				for (String manufacturer : legalManufacturers) {
					// Vendor names are compared exactly and case-sensitively. The break keeps each
					// device in the result only once, even if a vendor is listed twice. An empty
					// vendor list yields an empty array.
					if (device.getVendor().equals(manufacturer)) {
						filteredDevices.add(device);
						break;
					}
				}
			}
		}
		return filteredDevices.toArray(new StorageSystem[filteredDevices.size()]);
	}

	/**
	 * A function that returns the summaries of the given storage devices as XML
	 *
	 * @param devices
	 *            the storage devices to describe
	 */
	private String getDevicesAsXML(StorageSystem[] devices) {
		StringBuffer devicesXML = new StringBuffer();

		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				devicesXML.append(devices[i].getSummaryAsXML());
			}
		}

		return devicesXML.toString();
	}
}
