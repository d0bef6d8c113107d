/*
 * Wraps one storage system for the GUI; every constructor chains down to the five-string
 * constructor, whether it starts from the server's object or from plain strings. The family and
 * subsystem kind are derived from the type string on each call. Status and state are chosen from
 * the connections added with addConnection. Subsystems and volumes are fetched fresh through
 * StorageDeviceHandler each time and rendered as XML. Connections, features and the PST copier
 * data are guarded by the object's monitor, and the order by element id is what HWManager sorts
 * with.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.replication.hw.StorageSystemType;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The GUI's view of a storage system: its element id (its name), site location, type, vendor and
 * features, the connections it is reached through, and for DS8000 systems the state of its PST
 * copier. Its status is the best status of its connections.
 */
public class StorageSystem implements Comparable<StorageSystem> {

	protected static Logger log = LoggerFactory.getLogger("ServletLogger", StorageSystem.class);

	/** The server's storage system this one shows, when the server gave one (XIV) */
	protected com.ibm.replication.hw.StorageSystem baseStorageSystem = null;

	private final String name;
	private String location;
	private final String type;
	private final String vendor;
	private final String nickname;
	/**
	 * A TreeSet keeps the features sorted and free of duplicates, so the summary lists each
	 * feature once, in alphabetical order.
	 */
	private final TreeSet<String> features = new TreeSet<String>();
	private final ArrayList<HWConnection> connections = new ArrayList<HWConnection>();
	/**
	 * Stays null for systems without PST copier data, and the PST setters below then do nothing.
	 * The exception is pstConnectionBulkUpdate, which creates the data.
	 */
	private PSTCopierSourceData pstData = null;

	public StorageSystem(com.ibm.replication.hw.StorageSystem _system) {
		// The type string comes from the server object's storage system type.
		this(_system, _system.getStorageSystemType().getType());
	}

	public StorageSystem(com.ibm.replication.hw.StorageSystem _system, String _type) {
		// A system without a location object gets a null location instead of failing. The server
		// object's name becomes the nickname.
		this(_system.getUniqueIdentifier(), _system.getLocation() == null ? null : _system.getLocation().getSiteLocationName(), _type,
				_system.getVendor(), _system.getName());
		baseStorageSystem = _system;
	}

	public StorageSystem(String _name, String _location, String _type, String _vendor) {
		this(_name, _location, _type, _vendor, (String) null);
	}

	public StorageSystem(String _name, String _location, String _type, String _vendor, String _nickname) {
		name = _name;
		location = _location;
		type = _type;
		vendor = _vendor;
		nickname = _nickname;
	}

	public StorageSystem(String _name, String _location, String _type, String _vendor, PSTCopierSourceData _pstCopierSrcData) {
		this(_name, _location, _type, _vendor, (String) null);
		pstData = _pstCopierSrcData;
	}

	/** @return the element id of the system */
	public String getName() {
		return name;
	}

	/** @return the box name of the system (for example 2107.ABC12), by which the server knows it */
	public String getDeviceName() {
		return ElementIdUtils.getBoxName(name);
	}

	/** @return the name the user gave the system, or its box name */
	public String getNickname() {
		return (nickname == null) ? getDeviceName() : nickname;
	}

	/** @return the specific type: ESS, DS6000, DS8000, an SVC type or an XIV type */
	public String getType() {
		return type;
	}

	/** @return the device family: ESS, SVC or XIV */
	public String getGeneralType() {
		// XIV is tested before SVC, and any type that neither helper recognises falls through to
		// the ESS family.
		if (XIVUtils.isXIVStorageSystemType(type)) {
			return StorageSystemType.XIV.getType();
		}
		if (SVCUtils.isSVCDeviceType(type)) {
			return StorageSystemType.SVC.getType();
		}
		return StorageSystemType.ESS.getType();
	}

	/** @return the element catalog type of the system's subsystems: LSS, I/O group or pool */
	public String getSubsystemType() {
		String generalType = getGeneralType();
		if (StorageSystemType.XIV.getType().equals(generalType)) {
			return ECConstants.poolConstant();
		}
		if (StorageSystemType.SVC.getType().equals(generalType)) {
			return ECConstants.ioGroupConstant();
		}
		return ECConstants.lssConstant();
	}

	public String getVendor() {
		return vendor;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String _location) {
		location = _location;
	}

	public synchronized void addConnection(HWConnection connection) {
		// Duplicates are not checked, so the same connection added twice is held twice.
		connections.add(connection);
	}

	public synchronized HWConnection[] getConnections() {
		// Returns a copy, so the status methods can loop over it without holding the monitor.
		return connections.toArray(new HWConnection[connections.size()]);
	}

	public synchronized void addFeatures(Collection<String> newFeatures) {
		if (newFeatures != null) {
			// Null is ignored and features already held are kept; nothing in this class removes a
			// feature.
			features.addAll(newFeatures);
		}
	}

	// PST copier data of the system

	public synchronized void setPSTConnectionData(PSTCopierSourceData data) {
		pstData = data;
	}

	public synchronized PSTCopierSourceData getPSTConnectionData() {
		return pstData;
	}

	public synchronized void clearPSTData() {
		if (pstData != null) {
			pstData.clearData();
		}
	}

	public synchronized void setPstEnabled(boolean enabled) {
		if (pstData != null) {
			pstData.setPstEnabled(enabled);
		}
	}

	public synchronized void setPstConnectionStatus(String status) {
		if (pstData != null) {
			pstData.setConnectionStatus(status);
		}
	}

	/**
	 * Takes the state the server reported for the system's PST copier connection and last transfer.
	 */
	public synchronized void pstConnectionBulkUpdate(String status, int numTargets, List<PSTCopierXferResult> xferResults,
			String msgKey, String[] inserts) {
		if (pstData == null) {
			// The first report creates the data under the box name. Later reports update each
			// field of the existing object in place.
			pstData = new PSTCopierSourceData(getDeviceName(), true, true, status, numTargets, xferResults, msgKey, inserts);
			return;
		}
		pstData.setConnectionStatus(status);
		pstData.setNumTargets(numTargets);
		// On updates a null result list is replaced with an empty list before it is stored.
		pstData.setNewTargetResults(xferResults == null ? new ArrayList<PSTCopierXferResult>() : xferResults);
		pstData.setConnectionStatusMessageID(msgKey);
		pstData.setConnectionStatusMessageInserts(inserts);
	}

	// status: the best of the connections

	public String getStatusString() {
		// The array order is the ranking: the first status that any connection has wins.
		// Connections in DISCONNECTED, PENDING and WARNING give WARNING. No connections, or only
		// statuses outside the list, give UNKNOWN.
		String[] order = { HWConnection.CONNECTED, HWConnection.WARNING, HWConnection.PENDING, HWConnection.DISCONNECTED };
		HWConnection[] conns = getConnections();
		for (String status : order) {
			for (HWConnection c : conns) {
				if (status.equals(c.getStatus())) {
					return status;
				}
			}
		}
		return HWConnection.UNKNOWN;
	}

	public String getStatusStringLong() {
		return getStatusString();
	}

	public String getStateString() {
		// Same ranking applied to connection states. These literals must equal what
		// HWConnection.getState returns, or the result falls back to UNKNOWN.
		String[] order = { "Connected", "Degraded", "Connecting", "Disconnected" };
		HWConnection[] conns = getConnections();
		for (String state : order) {
			for (HWConnection c : conns) {
				if (state.equals(c.getState())) {
					return state;
				}
			}
		}
		return HWConnection.UNKNOWN;
	}

	public String getRemoteStatus() {
		HWConnection[] conns = getConnections();
		// Only the first connection added is asked for its remote status; with none the answer is
		// NO_REMOTE.
		return (conns.length == 0) ? HWConnection.NO_REMOTE : conns[0].getRemoteStatus();
	}

	public String getRemoteState() {
		HWConnection[] conns = getConnections();
		return (conns.length == 0) ? HWConnection.NO_REMOTE : conns[0].getRemoteState();
	}

	// subsystems and volumes, read through the element catalog

	/** @return the element ids of the system's subsystems (LSSs, I/O groups or pools) */
	public String[] getSubsystems() {
		// Asks the element catalog on every call and caches nothing. A null id list becomes an
		// empty array.
		HWQueryResult result = StorageDeviceHandler.getSubsystems(this);
		return (result.getElementIDs() == null) ? new String[0] : result.getElementIDs();
	}

	public String getSubsystemsAsXML() {
		return subsystemsToXML(getSubsystems());
	}

	public String subsystemsToXML(String[] subsystems) {
		StringBuffer xml = new StringBuffer();
		// A null array yields an empty string. Each subsystem becomes an empty Subsystem element
		// carrying its id in the name attribute.
		for (int i = 0; subsystems != null && i < subsystems.length; i++) {
			xml.append(XMLUtils.createOpenTag("Subsystem", new String[] { "name", subsystems[i] }));
			xml.append(XMLUtils.createCloseTag("Subsystem"));
		}
		return xml.toString();
	}

	public String getVolumeAsXML(String volumeId, Locale locale) {
		return volumesToXML(StorageDeviceHandler.getVolume(volumeId), locale);
	}

	public String getVolumesInSubsystemAsXML(String subsystemId, Locale locale) {
		return volumesToXML(StorageDeviceHandler.getVolumes(subsystemId), locale);
	}

	private String volumesToXML(HWRawQueryResult result, Locale locale) {
		StringBuffer xml = new StringBuffer();
		// A result without elements yields an empty string.
		if (result.getElements() != null) {
			Volume[] volumes = Volume.getVolumesFromElements(result.getElements());
			for (int i = 0; i < volumes.length; i++) {
				xml.append(volumes[i].getAsXML(locale));
			}
		}
		return xml.toString();
	}

	/**
	 * @return the system as one element: names, type, location, vendor, status and features
	 */
	public String getSummaryAsXML() {
		StringBuffer featureList = new StringBuffer();
		// Only the feature read is synchronized here, because getStatusString and getStateString
		// take the monitor themselves through getConnections. Features {b, a} become the text a,b.
		synchronized (this) {
			for (String feature : features) {
				featureList.append(featureList.length() == 0 ? "" : ",").append(feature);
			}
		}
		StringBuffer xml = new StringBuffer();
		xml.append(XMLUtils.createOpenTag("StorageSystem", new String[] { "name", getName(), "nickname", getNickname(), "type", getType(),
				"generalType", getGeneralType(), "location", String.valueOf(getLocation()), "vendor", String.valueOf(getVendor()),
				"status", getStatusString(), "state", getStateString(), "features", featureList.toString() }));
		xml.append(XMLUtils.createCloseTag("StorageSystem"));
		return xml.toString();
	}

	@Override
	public int compareTo(StorageSystem other) {
		// Orders by element id, which the sorted getters in HWManager rely on.
		return getName().compareTo(other.getName());
	}

	@Override
	public String toString() {
		return getName();
	}
}
