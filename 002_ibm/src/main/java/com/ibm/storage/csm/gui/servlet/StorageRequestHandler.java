/*
 * Serves the GUI's storage requests: each public method reads its parameters from the request map,
 * answers an XML fragment wrapped by respond into the Response.xml template, or starts a task and
 * answers its id. Queries build XML straight from the hardware manager's storage systems and
 * connections. Commands go through run, which binds the task to the requesting user and hands it
 * to the task manager. The few queries that must read from the server go through answer, which
 * blocks until that task completes. A missing parameter or an unknown system or connection is
 * answered with an error message instead of an exception.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.hw.Cluster;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.PSTCopierSourceData;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.hw.XIVDirectConnection;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.VolumeProtectionTable;
import com.ibm.storage.csm.gui.tasks.AddStorageDeviceCommand;
import com.ibm.storage.csm.gui.tasks.AddSystemToPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.AddZOSCandidateStorageSystemsCommand;
import com.ibm.storage.csm.gui.tasks.Command;
import com.ibm.storage.csm.gui.tasks.MatchVolumesCommand;
import com.ibm.storage.csm.gui.tasks.ModifyLocationTask;
import com.ibm.storage.csm.gui.tasks.ProtectVolumesCommand;
import com.ibm.storage.csm.gui.tasks.QueryVolumeCommand;
import com.ibm.storage.csm.gui.tasks.QueryZOSCandidatesTask;
import com.ibm.storage.csm.gui.tasks.RefreshDeviceConfiguration;
import com.ibm.storage.csm.gui.tasks.RemoveStorageSystemCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSystemFromPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.RemoveZOSStorageSystemCommand;
import com.ibm.storage.csm.gui.tasks.SetPSTCopierTask;
import com.ibm.storage.csm.gui.tasks.Task;
import com.ibm.storage.csm.gui.tasks.UpdateHWConnectionCommand;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * <p>This class is responsible for handling the requests that pertain to the storage systems,
 * their connections and volumes, and the PST copier. A query answers its result; a command
 * answers the id of its task, which the GUI polls with the query request.
 */
public class StorageRequestHandler extends AbstractRequestHandler
{
	// storage views

	/**
	 * The storage systems of the deviceType (ESS, SVC, XIV or All, the default), one element each.
	 */
	public String getStorageSystemOverview(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// A missing deviceType falls back to All; summaries would otherwise match no type and
		// answer an empty list.
		String type = getArg(parms, DEVICE_TYPE);
		return respond(inserts, summaries(type == null ? DEVICE_TYPE_ALL : type));
	}

	public String getSSList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return getStorageSystemOverview(parms, additionalArgs, client, inserts);
	}

	public String getAllStorageSystems(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return respond(inserts, summaries(DEVICE_TYPE_ALL));
	}

	/**
	 * The storage system, each of its connections and its PST copier state.
	 */
	public String getStorageSystemDetails(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Looks the system up by the device parameter; a missing or unknown name gives null and
		// the IWNG3003E answer, with that name as its insert.
		StorageSystem s = hwManager.getStorageSystem(getArg(parms, DEVICE_NAME));
		if (s == null) {
			return getErrorMessage("IWNG3003E", new String[] { getArg(parms, DEVICE_NAME) }, client, "getStorageSystemDetails()");
		}
		// The answer is the summary, then one element for each connection, then at most one
		// pstCopier element, in that order.
		StringBuffer xml = new StringBuffer(s.getSummaryAsXML());
		for (HWConnection c : s.getConnections()) {
			xml.append(c.getStorageSystemConnectionXML(s.getName()));
		}
		PSTCopierSourceData pst = s.getPSTConnectionData();
		// Systems without PST connection data get no pstCopier element at all, rather than one
		// with false attributes.
		if (pst != null) {
			// The transfers attribute counts the entries of the target results, while targets and
			// targetsFailed come from the data's own counters.
			xml.append(XMLUtils.createOpenTag("pstCopier", new String[] { "capable", String.valueOf(pst.getPstCapable()), "enabled",
					String.valueOf(pst.getPstEnabled()), "status", pst.getConnectionStatus(), "targets", String.valueOf(pst.getNumTargets()),
					"targetsFailed", String.valueOf(pst.getNumTargetsFailed()), "transfers", String.valueOf(pst.getTargetResults().size()) }));
			xml.append(XMLUtils.createCloseTag("pstCopier"));
		}
		return respond(inserts, xml.toString());
	}

	/** The connections to the storage systems */
	public String ServerDetails(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		StringBuffer xml = new StringBuffer();
		// Every connection of the hardware manager is listed, whatever the system it belongs to.
		for (HWConnection c : hwManager.getALLHWConnections()) {
			xml.append(c.getOverviewAsXML());
		}
		return respond(inserts, xml.toString());
	}

	public String getConnectionDetails(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// connection takes connectionName first and device only when connectionName is absent, so
		// the error insert below may be null when only device was given.
		HWConnection c = connection(parms);
		if (c == null) {
			return getErrorMessage("IWNG3004E", new String[] { getArg(parms, CONNECTION_NAME) }, client, "getConnectionDetails()");
		}
		return respond(inserts, c.getDetailsAsXML(client.getLocale()));
	}

	/** The LSSs, I/O groups or pools of the storage system */
	public String getLSSList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		StorageSystem s = hwManager.getStorageSystem(getArg(parms, DEVICE_NAME));
		if (s == null) {
			return getErrorMessage("IWNG3003E", new String[] { getArg(parms, DEVICE_NAME) }, client, "getLSSList()");
		}
		return respond(inserts, s.getSubsystemsAsXML());
	}

	public String getLSSList2(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return getLSSList(parms, additionalArgs, client, inserts);
	}

	/** The volumes of the LSS, I/O group or pool, as the GUI's cache knows them */
	public String getVolumeList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// The LSS name is checked before the system lookup, so a request missing both gets the
		// IWNG5028E answer.
		String lss = getArg(parms, LSS_NAME);
		if (lss == null) {
			return getErrorMessage("IWNG5028E", null, client, "getVolumeList()");
		}
		StorageSystem s = hwManager.getStorageSystem(getArg(parms, DEVICE_NAME));
		if (s == null) {
			return getErrorMessage("IWNG3003E", new String[] { getArg(parms, DEVICE_NAME) }, client, "getVolumeList()");
		}
		// Reads the system's cached subsystem data; getVolumesInLSS reads the same kind of list
		// through the server instead.
		return respond(inserts, s.getVolumesInSubsystemAsXML(lss, client.getLocale()));
	}

	/** The volume, or with single=false all volumes of its LSS */
	public String getVolumeDetail(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String volume = getArg(parms, VOLUME_NAME);
		if (volume == null) {
			return getErrorMessage("IWNG5021E", null, client, "getVolumeDetail()");
		}
		// The query is for one volume unless the single parameter is exactly "false"; a missing or
		// other value, such as "FALSE", keeps it single. The call blocks until the task completes.
		return answer(client, new QueryVolumeCommand(volume, !"false".equals(getArg(parms, SINGLE_VOL))), inserts);
	}

	/** The volumes of the LSS, I/O group or pool, read from the server */
	public String getVolumesInLSS(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String lss = getArg(parms, LSS_NAME);
		if (lss == null) {
			return getErrorMessage("IWNG5028E", null, client, "getVolumesInLSS()");
		}
		// The true flag marks the name as an LSS; getVolumes passes false for a device name.
		return respond(inserts, volumesAsXML(StorageDeviceHandler.getAllVolumes(lss, true), client));
	}

	/** All volumes of the storage system, read from the server */
	public String getVolumes(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String device = getArg(parms, DEVICE_NAME);
		if (device == null) {
			return getErrorMessage("IWNG5002E", null, client, "getVolumes()");
		}
		return respond(inserts, volumesAsXML(StorageDeviceHandler.getAllVolumes(device, false), client));
	}

	/** This server and its HA partner */
	public String getCSMServerHostnames(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		GUIXMLHAResult ha = system.getHAStatus();
		StringBuffer xml = new StringBuffer();
		// With a standby defined the answer holds two server elements, the local hostname first
		// and then the remote one; otherwise it holds only the local one.
		for (String server : ha.isStandbyDefined() ? new String[] { system.getLocalCSMServerHostname(), ha.getRemoteServer() }
				: new String[] { system.getLocalCSMServerHostname() }) {
			xml.append(XMLUtils.createOpenTag("server", new String[] { "name", server })).append(XMLUtils.createCloseTag("server"));
		}
		return respond(inserts, xml.toString());
	}

	/** The storage systems that z/OS connections reach and that can be added */
	public String getZOSCandidates(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Runs through answer, so the request thread waits for the candidate query to complete
		// before answering.
		return answer(client, new QueryZOSCandidatesTask(), inserts);
	}

	// storage commands

	public String addESSStorageDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Each add differs only in its device type constant and in the message answered when the
		// cluster parameters are incomplete.
		return addStorageDevice(parms, client, AddStorageDeviceCommand.ESS, "IWNG5014E");
	}

	public String addSVCStorageDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return addStorageDevice(parms, client, AddStorageDeviceCommand.SVC, "IWNG5015E");
	}

	public String addHMCDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return addStorageDevice(parms, client, AddStorageDeviceCommand.HMC, "IWNG5029E");
	}

	public String addXIVStorageConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return addStorageDevice(parms, client, AddStorageDeviceCommand.XIV, "IWNG5029E");
	}

	/** Removes the connection named by device or connectionName */
	public String removeStorageDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		HWConnection c = connection(parms);
		if (c == null) {
			return getErrorMessage("IWNG3004E", new String[] { getArg(parms, CONNECTION_NAME) }, client, "removeStorageDevice()");
		}
		// The answer is whatever the hardware manager's remove command returns for the
		// connection's name; this path does not go through run.
		return hwManager.removeHWConnectionCommand(client, c.getName());
	}

	public String removeStorageConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return removeStorageDevice(parms, additionalArgs, client, inserts);
	}

	/** Connects the connection named by device or connectionName again, with its configuration */
	public String reconnectStorageDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Declared final so the anonymous command below can use it in doWork.
		final HWConnection c = connection(parms);
		if (c == null) {
			return getErrorMessage("IWNG3004E", new String[] { getArg(parms, CONNECTION_NAME) }, client, "reconnectStorageDevice()");
		}
		// The command runs later under the task manager, so the answer here is only its id.
		return run(client, new Command() {
			@Override
			public void doWork() {
				try {
					// The manager is chosen by the class of the connection: SVC direct, then XIV
					// direct, and the ESS manager for any other kind, HMC included.
					IHwMgr mgr = (c instanceof SVCDirectConnection) ? getClient().getSVCMgr()
							: (c instanceof XIVDirectConnection) ? getClient().getXIVMgr() : getClient().getESSMgr();
					// XIV connections are refreshed by their name, all others by their server key.
					addResult(mgr.refreshHardwareConfig(c instanceof XIVDirectConnection ? c.getName() : c.getServerKey()));
				} catch (CSMException e) {
					// A CSMException is kept in the task's results, so the failure shows when the
					// GUI polls the task.
					addException(e);
				}
			}
		});
	}

	public String refreshStorageDevice(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		StorageSystem s = hwManager.getStorageSystem(getArg(parms, DEVICE_NAME));
		if (s == null) {
			// An unknown system gets IWNG5013E with the action name as its insert, unlike the
			// detail queries, which name the device.
			return getErrorMessage("IWNG5013E", new String[] { REFRESH_CONFIG }, client, "refreshStorageDevice()");
		}
		return run(client, new RefreshDeviceConfiguration(s));
	}

	public String removeStorageSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		StorageSystem s = hwManager.getStorageSystem(getArg(parms, DEVICE_NAME));
		if (s == null) {
			return getErrorMessage("IWNG5013E", new String[] { REMOVE_STORAGE_SYSTEM }, client, "removeStorageSystem()");
		}
		return run(client, new RemoveStorageSystemCommand(s));
	}

	/** Sets the site location of the storage system; without a location it has none */
	public String modifyLocation(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String device = getArg(parms, DEVICE_NAME);
		// Only checks that the system exists; the task is given the device name, not the
		// StorageSystem object.
		if (hwManager.getStorageSystem(device) == null) {
			return getErrorMessage("IWNG5013E", new String[] { MODIFY_LOCATION }, client, "modifyLocation()");
		}
		return run(client, new ModifyLocationTask(device, String.valueOf(getArg(parms, LOCATION))));
	}

	public String updateESSDirectConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return updateConnection(parms, client, UpdateHWConnectionCommand.ESS);
	}

	public String updateSVCDirectConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return updateConnection(parms, client, UpdateHWConnectionCommand.SVC);
	}

	public String updateHMCConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return updateConnection(parms, client, UpdateHWConnectionCommand.HMC);
	}

	public String updateXIVConnection(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return updateConnection(parms, client, UpdateHWConnectionCommand.XIV);
	}

	/** Removes the storage system named by device from the z/OS connection named by connectionName */
	public String removeZOSStorageSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String device = getArg(parms, DEVICE_NAME);
		String connectionName = getArg(parms, CONNECTION_NAME);
		// Both names are required; either one missing gives the same error answer.
		if (device == null || connectionName == null) {
			return getErrorMessage("IWNG5029E", null, client, "removeZOSStorageSystem()");
		}
		return run(client, new RemoveZOSStorageSystemCommand(device, connectionName));
	}

	public String addZOSCandidates(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// ids merges every ids value and drops blank entries, so a request such as ids=" , "
		// counts as empty and is refused.
		String[] ids = ids(parms);
		if (ids.length == 0) {
			return getErrorMessage("IWNG5013E", new String[] { ADD_ZOS_CANDIDATE }, client, "addZOSCandidates()");
		}
		return run(client, new AddZOSCandidateStorageSystemsCommand(ids));
	}

	// volumes

	/**
	 * Fills the volume protection table of the user with the volumes of the storage systems (ids)
	 * whose names match the filter; the protected ones are selected.
	 */
	public String matchVolumesWithFilter(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Unlike addZOSCandidates, an empty ids list is not refused here; only a missing filter
		// is.
		String filter = getArg(parms, FILTER);
		if (filter == null) {
			return getErrorMessage("IWNG5023E", null, client, "matchVolumesWithFilter()");
		}
		// The table key is "volumeProtection" followed by the user name, for example
		// "volumeProtectionadmin". protectVolumes later finds the table by the tableKey parameter,
		// so the GUI must send that key back.
		return answer(client, new MatchVolumesCommand(ids(parms), filter, "volumeProtection" + client.getUsername()), inserts);
	}

	/**
	 * Protects the volumes selected in the volume protection table (tableKey) and unprotects those
	 * deselected there.
	 */
	public String protectVolumes(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// A missing key or a table of another kind fails the instanceof test, which also covers a
		// null table.
		CachedTable table = CachedTableManager.getInstance().getCachedTable(getArg(parms, TABLE_KEY));
		if (!(table instanceof VolumeProtectionTable)) {
			return getErrorMessage("IWNG6014E", null, client, "protectVolumes()");
		}
		VolumeProtectionTable volumes = (VolumeProtectionTable) table;
		// Called before the strings are read, so the command gets the strings as this call leaves
		// them, paired index by index with the selection array.
		volumes.updateAllVolumeStrings();
		return run(client, new ProtectVolumesCommand(volumes.getAllVolumeStrings(), volumes.getAllVolumeSelectionArray()));
	}

	// PST copier

	public String enablePSTCopier(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		// Enable and disable share one task class and differ only in its flag.
		return run(client, new SetPSTCopierTask(true));
	}

	public String disablePSTCopier(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		return run(client, new SetPSTCopierTask(false));
	}

	/** Gives the PST copier the storage systems of ids */
	public String addSystemToPSTCopier(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String[] ids = ids(parms);
		if (ids.length == 0) {
			// An empty list is refused before any task is queued.
			return getErrorMessage("IWNG5013E", new String[] { ADD_SYSTEM_TO_PST_COPIER }, client, "addSystemToPSTCopier()");
		}
		return run(client, new AddSystemToPSTCopierTask(ids));
	}

	public String removeSystemFromPSTCopier(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) throws Exception {
		String device = getArg(parms, DEVICE_NAME);
		if (device == null) {
			return getErrorMessage("IWNG5013E", new String[] { REMOVE_SYSTEM_FROM_PST_COPIER }, client, "removeSystemFromPSTCopier()");
		}
		return run(client, new RemoveSystemFromPSTCopierTask(device));
	}

	// the ways of running a task and answering

	/** Starts the task for the user; the answer is its id. */
	private static String run(ClientProcessor client, Task task) {
		// The user is set before the task is queued, so the task carries the requester from the
		// time the task manager has it.
		task.setUser(client);
		// Its result is the task id that the GUI polls with.
		return CSMSystem.getTaskManager().addTask(task);
	}

	/** Runs the task for the user and answers its output and messages once it completed. */
	private String answer(ClientProcessor client, Task task, Hashtable<String,String> inserts) throws Exception {
		// Blocks the request thread, checking every 100 ms, until the task manager reports the
		// task completed; there is no time limit in this loop.
		String id = run(client, task);
		while (!system.taskCompleted(id)) {
			Thread.sleep(100);
		}
		// The output becomes the response data and the task's result message fills ${message}, so
		// one answer carries both.
		String output = system.getTaskOutput(id);
		inserts.put("${message}", system.getTaskResult(client, id));
		return respond(inserts, output);
	}

	private String respond(Hashtable<String,String> inserts, String data) throws Exception {
		// Writes into the caller's inserts table, so ${data} and any ${message} put there earlier
		// reach the template together.
		inserts.put("${data}", data);
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Adds the connection of the type described by cluster0IP, cluster0Port, cluster0UserName and
	 * cluster0Password (and cluster1..., the second cluster or HMC).
	 */
	private String addStorageDevice(Map<String,String[]> parms, ClientProcessor client, String type, String incomplete) {
		Cluster[] clusters = clusters(parms);
		// Every type needs a hostname for the first cluster; only the ESS type also needs one for
		// the second, so HMC, SVC and XIV may leave the second empty.
		if (clusters[0].getHostname() == null || (AddStorageDeviceCommand.ESS.equals(type) && clusters[1].getHostname() == null)) {
			return getErrorMessage(incomplete, null, client, "addStorageDevice()");
		}
		// Both clusters are passed even when the second is empty.
		return run(client, new AddStorageDeviceCommand(clusters, type));
	}

	/** Gives the connection (connectionName) the address and credentials of the clusters. */
	private String updateConnection(Map<String,String[]> parms, ClientProcessor client, String type) {
		HWConnection c = connection(parms);
		if (c == null) {
			return getErrorMessage("IWNG3004E", new String[] { getArg(parms, CONNECTION_NAME) }, client, "updateConnection()");
		}
		// The type constant comes from the caller; it is not checked against the class of the
		// connection found.
		return run(client, new UpdateHWConnectionCommand(c, clusters(parms), type));
	}

	private static Cluster[] clusters(Map<String,String[]> parms) {
		// Row 0 holds the parameter names of the first cluster and row 1 those of the second, in
		// the order ip, port, user name, password, which is the order of the Cluster constructor
		// arguments below.
		String[][] names = { { CLUSTER_0_IP, CLUSTER_0_PORT, CLUSTER_0_USERNAME, CLUSTER_0_PASSWORD },
				{ CLUSTER_1_IP, CLUSTER_1_PORT, CLUSTER_1_USERNAME, CLUSTER_1_PASSWORD } };
		Cluster[] clusters = new Cluster[names.length];
		for (int i = 0; i < names.length; i++) {
			// A missing port becomes 0; a port that is not a number, such as "abc", makes
			// Integer.parseInt throw NumberFormatException out of the request method.
			String port = getArg(parms, names[i][1]);
			// Missing ip, user name or password stay null in the Cluster, and addStorageDevice
			// tests that for the first cluster's hostname.
			clusters[i] = new Cluster(getArg(parms, names[i][0]), port == null ? 0 : Integer.parseInt(port), getArg(parms, names[i][2]),
					getArg(parms, names[i][3]));
		}
		return clusters;
	}

	/** @return the connection named by connectionName (or device) */
	private static HWConnection connection(Map<String,String[]> parms) {
		String name = getArg(parms, CONNECTION_NAME);
		// With neither parameter, name stays null; equals(null) is false for every connection, so
		// the search answers null.
		name = (name == null) ? getArg(parms, DEVICE_NAME) : name;
		// A linear search that compares names case-sensitively and stops at the first match, so
		// only the first of two connections with the same name can be found.
		for (HWConnection c : hwManager.getALLHWConnections()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** @return the element ids of the ids parameter(s), each a comma-separated list */
	private static String[] ids(Map<String,String[]> parms) {
		List<String> ids = new ArrayList<String>();
		// A missing key gives no values and so an empty array, which addZOSCandidates and
		// addSystemToPSTCopier refuse.
		for (String value : parms.containsKey(DEVICE_IDS) ? parms.get(DEVICE_IDS) : new String[0]) {
			// Splits each value at commas and trims the parts: the values "ds1, ds2" and ",ds3"
			// give ds1, ds2 and ds3, and blank parts are dropped. Duplicates are kept.
			for (String id : value.split(",")) {
				if (id.trim().length() > 0) {
					ids.add(id.trim());
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/** @return the summaries of the storage systems of the type (ESS, SVC, XIV or All) */
	private static String summaries(String type) {
		List<StorageSystem> systems = new ArrayList<StorageSystem>();
		// Types are compared without regard to case, so "xiv" selects the XIV systems. A null or
		// unknown type matches nothing and gives an empty string.
		boolean all = DEVICE_TYPE_ALL.equalsIgnoreCase(type);
		// The three ifs are independent, so All gathers the ESS/DS systems first, then SVC, then
		// XIV, and the XML keeps that order.
		if (all || DEVICE_TYPE_ESS.equalsIgnoreCase(type)) {
			systems.addAll(Arrays.asList(hwManager.getAllESSDSStorageSystems()));
		}
		if (all || DEVICE_TYPE_SVC.equalsIgnoreCase(type)) {
			systems.addAll(Arrays.asList(hwManager.getAllSVCStorageSystems()));
		}
		if (all || DEVICE_TYPE_XIV.equalsIgnoreCase(type)) {
			systems.addAll(Arrays.asList(hwManager.getAllXIVStorageSystems()));
		}
		StringBuffer xml = new StringBuffer();
		for (StorageSystem s : systems) {
			xml.append(s.getSummaryAsXML());
		}
		return xml.toString();
	}

	private static String volumesAsXML(ElementCatalogResult result, ClientProcessor client) {
		StringBuffer xml = new StringBuffer();
		// A null result, or one without entities, gives an empty string and not an error.
		if (result != null && result.getEntities() != null) {
			// Copies the entities into a new Element array, the argument type that
			// getVolumesFromElements takes.
			Element[] elements = Arrays.asList(result.getEntities()).toArray(new Element[0]);
			for (Volume volume : Volume.getVolumesFromElements(elements)) {
				// Each volume is written in the client's locale, as the detail queries above are.
				xml.append(volume.getAsXML(client.getLocale()));
			}
		}
		return xml.toString();
	}
}
