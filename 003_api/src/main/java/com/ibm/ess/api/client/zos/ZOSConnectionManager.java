/*
 * Keeps a process-wide registry of connection monitors keyed by ZOSID. The native connection sits
 * under the no-argument ID and socket connections sit under a name. Lookups and removals rebuild
 * the ID from the same argument, so they rely on ZOSID instances built from equal arguments being
 * equal.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSNativeConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ZOSConnectionManager {

	/**
	 * Hashtable rejects null keys and values, so adding a null monitor throws
	 * NullPointerException; adding under an existing ID replaces the earlier monitor.
	 */
	private static final Map<ZOSID, IZOSConnectionMonitor> allConnections =
			new Hashtable<ZOSID, IZOSConnectionMonitor>();

	public static void addNativeConnection(final ZOSNativeConnectionMonitor conn) {
		synchronized (ZOSConnectionManager.allConnections) {
			final ZOSID id = new ZOSID();
			ZOSConnectionManager.allConnections.put(id, conn);
		}

	}

	public static void addUniqueNameConnection(final String uniqueName, final ZOSSocketConnectionMonitor conn) {
		synchronized (ZOSConnectionManager.allConnections) {
			final ZOSID id = new ZOSID(uniqueName);
			ZOSConnectionManager.allConnections.put(id, conn);
		}
	}

	public static IZOSConnectionMonitor findConnectionByID(final ZOSID id) {
		return ZOSConnectionManager.allConnections.get(id);
	}

	/**
	 * Builds the ID with the same constructor as addUniqueNameConnection, so this finds an entry
	 * registered under that name.
	 */
	public static IZOSConnectionMonitor findConnectionByHostname(final String hostname) {
		final ZOSID id = new ZOSID(hostname);
		return ZOSConnectionManager.allConnections.get(id);
	}


	public static boolean removeNativeConnection() {
		final ZOSID id = new ZOSID();
		// Returns false when no native connection is registered.
		return ZOSConnectionManager.allConnections.remove(id) != null;
	}

	public static boolean removeHostnameConnection(final String hostname) {
		final ZOSID id = new ZOSID(hostname);
		return ZOSConnectionManager.allConnections.remove(id) != null;
	}

	public static Collection<IZOSConnectionMonitor> getAll() {
		synchronized (ZOSConnectionManager.allConnections) {
			// Returns a copy, so callers can iterate it without holding the lock while connections
			// are added or removed.
			return new ArrayList<IZOSConnectionMonitor>(ZOSConnectionManager.allConnections.values());
		}
	}

	public static Set<ZOSID> getAllIds() {
		synchronized (ZOSConnectionManager.allConnections) {
			return new HashSet<ZOSID>(ZOSConnectionManager.allConnections.keySet());
		}
	}

}
