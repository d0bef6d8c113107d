/*
 * Keeps a snapshot of the server's z/OS and open swap host connections and turns it into status
 * roll-ups and XML for the GUI. discoverHostSystems builds a fresh map from the connection service
 * and swaps it in under the object lock. The readers take that lock only to copy or look up, so
 * each sees one whole snapshot. Changes to host systems are not made here: they become Command
 * tasks handed to the task manager with the requesting user set. Of the readers, only
 * getHostSystemConnectionsAsXML refreshes first; the rest use whatever the last discovery left.
 */
package com.ibm.storage.csm.gui.hostsystems;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.AddHostSystemCommand;
import com.ibm.storage.csm.gui.tasks.Command;
import com.ibm.storage.csm.gui.tasks.RemoveHostSystemCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSessionAssociationCommand;
import com.ibm.storage.csm.gui.tasks.SetHostSystemActivationCommand;
import com.ibm.storage.csm.gui.tasks.UpdateHostSystemCommand;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The host systems (z/OS and open systems hosts) the server is connected to, as the server's
 * connection service last reported them, by connection id; and the commands on them.
 */
public class HostSystemManager {

	private static final Logger logs = LoggerFactory.getLogger("ServletLogger", HostSystemManager.class);

	/**
	 * Keyed by the connection ID as a string, so entries sort as text: IDs 9 and 10 list as "10",
	 * "9". The map is replaced as a whole and never changed in place.
	 */
	private TreeMap<String, HostSystemConnection> hostSystems = new TreeMap<String, HostSystemConnection>();

	/**
	 * Reads the host system connections again from the server's connection service.
	 */
	public void discoverHostSystems() {
		// With no client the method returns at once, and the previous map stays in use.
		InternalClient client = ConnectionFactory.getClient(null);
		if (client == null) {
			return;
		}
		TreeMap<String, HostSystemConnection> found = new TreeMap<String, HostSystemConnection>();
		try {
			Collection<ConnectionResult> results = client.getConnectionService().getAll();
			// A null collection counts as empty, so the swap below then leaves no host systems.
			for (ConnectionResult result : (results == null) ? new ArrayList<ConnectionResult>() : results) {
				ConnectionDescriptor desc = result.getConnection();
				// Only z/OS and open swap connections count as host systems; other descriptor
				// types are skipped.
				if (desc instanceof ZOSConnectionDescriptor || desc instanceof OpenSwapConnection) {
					Collection<String> sessions = (result.getAssociatedSessions() == null) ? new ArrayList<String>()
							: result.getAssociatedSessions();
					// Two results with the same ID share one key, so the later one replaces the
					// earlier.
					found.put(String.valueOf(desc.getID()), new HostSystemConnection(desc, sessions));
				}
			}
		} catch (CSMException e) {
			logs.error("discoverHostSystems", e.getMessage(), e);
			// Returning before the swap keeps the old map when the server call fails, so a failed
			// refresh never empties the list.
			return;
		}
		// The map is built outside the lock, so readers are not held up during the server call,
		// and only the reference swap is guarded.
		synchronized (this) {
			hostSystems = found;
		}
	}

	private synchronized Collection<HostSystemConnection> getHostSystems() {
		// Copies the values under the lock so callers can iterate after releasing it, even while a
		// refresh swaps the map.
		return new ArrayList<HostSystemConnection>(hostSystems.values());
	}

	public synchronized HostSystemConnection getHostSystem(String id) {
		return hostSystems.get(id);
	}

	/**
	 * @return the roll-up of the connections of this server and of its standby to the host
	 *         systems: INACTIVE without host systems, NORMAL when all are connected, ERROR when none
	 *         is and WARNING otherwise
	 */
	public String[] getHostSystemStatus() {
		// Example: three hosts, two connected here, none on the standby, gives local 2 and remote
		// 0, which rolls up to ["WARNING", "ERROR"].
		Collection<HostSystemConnection> all = getHostSystems();
		int local = 0;
		int remote = 0;
		for (HostSystemConnection host : all) {
			if (host.getStatus() == ConnectionStatus.Connected) {
				local++;
			}
			// The standby side compares strings, since the remote status is matched against the
			// text of Connected rather than the enum value.
			if (ConnectionStatus.Connected.toString().equals(host.getRemoteStatus())) {
				remote++;
			}
		}
		return new String[] { rollUp(all.size(), local), rollUp(all.size(), remote) };
	}

	private static String rollUp(int total, int connected) {
		// Checked before the equality test; otherwise zero hosts with zero connected would roll up
		// as NORMAL.
		if (total == 0) {
			return "INACTIVE";
		}
		if (connected == total) {
			return "NORMAL";
		}
		return (connected == 0) ? "ERROR" : "WARNING";
	}

	public String getHostSystemConnectionsAsXML(Locale locale) {
		// Refreshes first; if the refresh fails, the XML is built from the previous snapshot.
		discoverHostSystems();
		StringBuffer xml = new StringBuffer();
		for (HostSystemConnection host : getHostSystems()) {
			xml.append(host.toXML(locale));
		}
		return xml.toString();
	}

	/**
	 * @return the types of the host systems this server is connected to
	 */
	public GUIXMLResult getConnectedHostSystemTypes() {
		// The TreeSet drops duplicate types and emits them in sorted order.
		TreeSet<String> types = new TreeSet<String>();
		for (HostSystemConnection host : getHostSystems()) {
			if (host.getStatus() == ConnectionStatus.Connected) {
				types.add(host.getType());
			}
		}
		StringBuffer xml = new StringBuffer();
		for (String type : types) {
			xml.append(XMLUtils.createOpenTag("hostSystemType", new String[] { "type", type })).append(XMLUtils.createCloseTag("hostSystemType"));
		}
		return new GUIXMLResult("IWNG6024I", null, xml.toString());
	}

	private static String run(ClientProcessor client, Command command) {
		// The user is set before the task is queued, and the method returns whatever addTask
		// returns for it.
		command.setUser(client);
		return CSMSystem.getTaskManager().addTask(command);
	}

	public String addHostSystem(ClientProcessor client, String type, String ip, String port, String username, String password, String certFile) {
		return run(client, new AddHostSystemCommand(type, ip, port, username, password, certFile));
	}

	public String updateHostSystem(ClientProcessor client, String type, String id, String ip, String port, String username,
			String password, String certFile) {
		return run(client, new UpdateHostSystemCommand(type, id, ip, port, username, password, certFile));
	}

	public String removeHostSystem(ClientProcessor client, String id, String ip, String port) {
		return run(client, new RemoveHostSystemCommand(id, ip, port));
	}

	public String removeSessionAssociation(ClientProcessor client, String id, String ip, String port, String session) {
		return run(client, new RemoveSessionAssociationCommand(id, ip, port, session));
	}

	public String setHostSystemActivation(ClientProcessor client, String id, String ip, String port, String enabled) {
		return run(client, new SetHostSystemActivationCommand(id, ip, port, enabled));
	}

	/**
	 * Asks the server whether the session can be taken from the host system, before the user is
	 * asked to confirm it.
	 */
	public GUIXMLResult checkRemoveSessionAssociationCommand(ClientProcessor client, String id, String ip, String port, String session) {
		try {
			// createUnresolved does no name lookup. A port or ID that is not a number makes
			// parseInt throw; that, and a null client, end in the catch below as an error result.
			OpenSwapConnection conn = new OpenSwapConnection(InetSocketAddress.createUnresolved(ip, Integer.parseInt(port)));
			conn.setID(Integer.parseInt(id));
			CheckCmdResult result = ConnectionFactory.getClient(client.getUsername()).getConnectionService().checkRemoveSession(conn, session);
			return new GUIXMLResult(result);
		} catch (Exception e) {
			logs.error("checkRemoveSessionAssociationCommand", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	/**
	 * Checks that the host system exists; its data lists the sessions that depend on it.
	 */
	public GUIXMLResult checkRemoveHostSystemCommand(ClientProcessor client, String id) {
		// Reads the cached map with no refresh, so a host system added since the last discovery is
		// reported as not found.
		HostSystemConnection host = getHostSystem(id);
		if (host == null) {
			return new GUIXMLResult("IWNG3004E", new String[] { String.valueOf(id) });
		}
		StringBuffer xml = new StringBuffer();
		// Each session name becomes one empty session element in the result's data, so a host with
		// no sessions yields empty data.
		for (String session : host.getAssociatedSessions()) {
			xml.append(XMLUtils.createOpenTag("session", new String[] { "name", session })).append(XMLUtils.createCloseTag("session"));
		}
		return new GUIXMLResult("IWNG6024I", null, xml.toString());
	}
}
