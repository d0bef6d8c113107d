/*
 * Keeps one process-wide picture of the hardware: storage systems keyed by element id and
 * connections keyed by connection name. The replace methods swap either map wholesale, and the add
 * and remove methods edit single entries. The family getters filter the systems map and sort the
 * result by element id, while the z/OS getters walk the connections map instead. Both connectivity
 * roll-ups count connection statuses and share the rule in rollUp. The path and removal methods
 * either read ESS-family systems directly or queue a task with the TaskManager and return its id
 * for the caller to poll.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.GetAllPathingInfoQuery;
import com.ibm.storage.csm.gui.tasks.RemoveStorageDeviceCommand;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The storage systems and hardware connections the GUI knows, as the hardware discovery last found
 * them (by element id and by connection name), and whether the PST copier runs.
 */
public class HWManager {

	private static final Logger log = LoggerFactory.getLogger("ServletLogger", HWManager.class);

	/**
	 * Created eagerly with the class, so getInstance needs no locking and every caller shares the
	 * same two maps and PST flag.
	 */
	private static final HWManager instance = new HWManager();

	/** The connectivity status when no connection is defined */
	private static final String INACTIVE = "INACTIVE";
	private static final String NORMAL = "NORMAL";
	private static final String WARNING = "WARNING";
	private static final String ERROR = "ERROR";

	/**
	 * Volatile because the replace methods swap the whole map. The new map is fully copied before
	 * it is assigned, so a reader sees either the old map or the new one, never a partly filled
	 * one.
	 */
	private volatile Hashtable<String, StorageSystem> storageSystems = new Hashtable<String, StorageSystem>();
	private volatile Hashtable<String, HWConnection> connections = new Hashtable<String, HWConnection>();
	private volatile boolean pstCopierEnabled = false;

	private HWManager() {
	}

	public static HWManager getInstance() {
		return instance;
	}

	// storage systems

	public StorageSystem getStorageSystem(String name) {
		// Hashtable.get throws on a null key, so a null name is answered with null here instead.
		return (name == null) ? null : storageSystems.get(name);
	}

	public void addStorageSystem(StorageSystem storageSystem) {
		storageSystems.put(storageSystem.getName(), storageSystem);
	}

	public void removeStorageSystem(String name) {
		storageSystems.remove(name);
	}

	public synchronized void replaceStorageSystems(Hashtable<String, StorageSystem> newStorageSystems) {
		// Copies the entries into a new map, so later changes to the caller's map do not reach
		// this one. The lock is shared only with replaceHWConnections and changeConnectionKey, not
		// with the single-entry methods.
		storageSystems = new Hashtable<String, StorageSystem>(newStorageSystems);
	}

	/**
	 * Both filters are optional, and null matches everything. A prefix also requires a non-null
	 * type starting with it: ("ESS", "DS8000") keeps a system whose getGeneralType is ESS and
	 * whose type begins with DS8000. The array is sorted through StorageSystem.compareTo, which
	 * orders by element id.
	 */
	private StorageSystem[] getStorageSystems(String generalType, String typePrefix) {
		List<StorageSystem> found = new ArrayList<StorageSystem>();
		for (StorageSystem s : storageSystems.values()) {
			if ((generalType == null || generalType.equals(s.getGeneralType()))
					&& (typePrefix == null || (s.getType() != null && s.getType().startsWith(typePrefix)))) {
				found.add(s);
			}
		}
		StorageSystem[] systems = found.toArray(new StorageSystem[found.size()]);
		Arrays.sort(systems);
		return systems;
	}

	public StorageSystem[] getAllSVCStorageSystems() {
		return getStorageSystems("SVC", null);
	}

	public StorageSystem[] getAllXIVStorageSystems() {
		return getStorageSystems("XIV", null);
	}

	/** @return the ESS, DS6000 and DS8000 systems */
	public StorageSystem[] getAllESSDSStorageSystems() {
		return getStorageSystems("ESS", null);
	}

	public StorageSystem[] getAllESS800StorageSystems() {
		return getStorageSystems("ESS", "ESS");
	}

	public StorageSystem[] getAllDS6kStorageSystems() {
		return getStorageSystems("ESS", "DS6000");
	}

	public StorageSystem[] getAllDS8kStorageSystems() {
		return getStorageSystems("ESS", "DS8000");
	}

	/**
	 * @return the storage systems reached through the z/OS connection with the id
	 */
	public StorageSystem[] getStorageSystemsByConnectionID(int connectionID) {
		List<StorageSystem> found = new ArrayList<StorageSystem>();
		// Only ZOSConnection instances carry the id compared here, so other connection kinds are
		// skipped.
		for (HWConnection c : connections.values()) {
			if (c instanceof ZOSConnection && ((ZOSConnection) c).getConnectionID() == connectionID) {
				found.addAll(Arrays.asList(c.getStorageSystems()));
			}
		}
		return found.toArray(new StorageSystem[found.size()]);
	}

	/**
	 * @return the storage systems reached through native z/OS connections (the server's own host)
	 */
	public StorageSystem[] getStorageSystemsForZOSNativeConnection() {
		List<StorageSystem> found = new ArrayList<StorageSystem>();
		for (HWConnection c : connections.values()) {
			if (c instanceof ZOSConnection && ((ZOSConnection) c).isNative()) {
				found.addAll(Arrays.asList(c.getStorageSystems()));
			}
		}
		return found.toArray(new StorageSystem[found.size()]);
	}

	// connections

	public void addHWConnection(HWConnection connection) {
		connections.put(connection.getName(), connection);
	}

	public HWConnection[] getALLHWConnections() {
		// Returns a snapshot array, so callers may loop over it while the map changes.
		return connections.values().toArray(new HWConnection[0]);
	}

	public synchronized void replaceHWConnections(Hashtable<String, HWConnection> newConnections) {
		connections = new Hashtable<String, HWConnection>(newConnections);
	}

	public void removeConnection(String name) {
		connections.remove(name);
	}

	/**
	 * Removes the connection that was built from the server's configuration.
	 */
	public void removeConnection(ServerConfig config) {
		if (config == null) {
			return;
		}
		// Loops over a snapshot, so removing entries inside the loop does not disturb it. Every
		// connection whose server key equals the configuration name is removed, not only the
		// first.
		for (HWConnection c : getALLHWConnections()) {
			if (config.getServerConfigName() != null && config.getServerConfigName().equals(c.getServerKey())) {
				removeConnection(c.getName());
			}
		}
	}

	/**
	 * Files the HMC connection under the name its new configuration gives it.
	 */
	public synchronized void changeConnectionKey(HWConnection connection, HmcServerConfig config) {
		// The entry is taken out under the name the connection reports before replaceServerConfig
		// and put back under the name it reports afterwards. Swapping these steps would leave the
		// old key in the map.
		connections.remove(connection.getName());
		connection.replaceServerConfig(config);
		connections.put(connection.getName(), connection);
	}

	/**
	 * Starts the removal of the connection with the name.
	 * 
	 * @return the id of the command, or -1 when there is no such connection
	 */
	public String removeHWConnectionCommand(ClientProcessor client, String name) {
		HWConnection connection = connections.get(name);
		// An unknown name is logged and answered with the string -1 instead of a task id, so
		// callers must check for it before polling.
		if (connection == null) {
			log.error("removeHWConnectionCommand", "No connection " + name);
			return "-1";
		}
		RemoveStorageDeviceCommand cmd = new RemoveStorageDeviceCommand(connection);
		cmd.setUser(client);
		return CSMSystem.getTaskManager().addTask(cmd);
	}

	// the connectivity of this server and of its standby

	/**
	 * @return INACTIVE without connections, NORMAL when all are connected, ERROR when none is
	 *         connected or degraded and WARNING otherwise
	 */
	public String getLocalConnectivityStatus() {
		// Only statuses exactly equal to CONNECTED or WARNING are counted. Any other status, such
		// as a pending one, still adds to the total.
		HWConnection[] all = getALLHWConnections();
		int connected = 0;
		int degraded = 0;
		for (HWConnection c : all) {
			if (HWConnection.CONNECTED.equals(c.getStatus())) {
				connected++;
			} else if (HWConnection.WARNING.equals(c.getStatus())) {
				degraded++;
			}
		}
		return rollUp(all.length, connected, degraded);
	}

	/**
	 * @return the same roll-up over the connections of the standby server to the storage systems
	 */
	public String getRemoteConnectivityStatus() {
		// Connections reporting NO_REMOTE are left out of the total, so when every connection
		// reports it the roll-up is INACTIVE.
		int total = 0;
		int connected = 0;
		int degraded = 0;
		for (HWConnection c : getALLHWConnections()) {
			String status = c.getRemoteStatus();
			if (!HWConnection.NO_REMOTE.equals(status)) {
				total++;
				if (HWConnection.CONNECTED.equals(status)) {
					connected++;
				} else if (HWConnection.WARNING.equals(status)) {
					degraded++;
				}
			}
		}
		return rollUp(total, connected, degraded);
	}

	/**
	 * Examples: total 4 with 4 connected gives NORMAL; 1 connected and 0 degraded gives WARNING; 0
	 * connected and 1 degraded also gives WARNING; 0 connected and 0 degraded gives ERROR.
	 */
	private static String rollUp(int total, int connected, int degraded) {
		if (total == 0) {
			return INACTIVE;
		}
		if (connected == total) {
			return NORMAL;
		}
		return (connected + degraded == 0) ? ERROR : WARNING;
	}

	// PST copier

	public void setPSTCopierState(boolean enabled) {
		pstCopierEnabled = enabled;
	}

	public boolean isPSTCopierEnabled() {
		return pstCopierEnabled;
	}

	// paths

	/**
	 * @return the path counts of every ESS family system
	 */
	public GUIXMLResult getPathOverviewsAsXML() {
		StringBuffer xml = new StringBuffer();
		// The systems arrive sorted by element id, so the overviews follow that order. ESS-family
		// systems that are not ESSStorageSystem objects add nothing.
		for (StorageSystem s : getAllESSDSStorageSystems()) {
			if (s instanceof ESSStorageSystem) {
				xml.append(((ESSStorageSystem) s).getPathsOverviewAsXML().getXMLData());
			}
		}
		return new GUIXMLResult("IWNG4000I", null, xml.toString());
	}

	/**
	 * @return the paths of the ESS family system with the element id
	 */
	public GUIXMLResult getPathDetailsAsXML(ClientProcessor client, String device) {
		// A null or unknown device, or one that is not an ESSStorageSystem, takes the error
		// branch. String.valueOf keeps a null device usable as the insert.
		StorageSystem s = getStorageSystem(device);
		if (!(s instanceof ESSStorageSystem)) {
			return new GUIXMLResult("IWNG3003E", new String[] { String.valueOf(device) });
		}
		return ((ESSStorageSystem) s).getPathsDetailsAsXML(client);
	}

	/**
	 * Starts the query of the paths and candidate ports between two LSSs.
	 * 
	 * @return the id of the query
	 */
	public String getPathingInfo(ClientProcessor client, String sourceLSS, String targetLSS) {
		GetAllPathingInfoQuery query = new GetAllPathingInfoQuery(sourceLSS, targetLSS);
		query.setUser(client);
		return CSMSystem.getTaskManager().addTask(query);
	}
}
