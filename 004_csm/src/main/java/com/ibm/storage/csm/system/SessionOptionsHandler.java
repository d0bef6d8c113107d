/*
 * Static checks on the server's hardware connections and on a session's status, with no state of
 * their own.
 */
package com.ibm.storage.csm.system;

import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.ZOSConnection;

/**
 * The rules of the session options that depend on the server's hardware: HyperSwap needs a z/OS
 * connection.
 */
public final class SessionOptionsHandler {

	private SessionOptionsHandler() {
	}

	/**
	 * @return true when the server reaches its storage systems through a z/OS connection
	 */
	public static boolean hasZOSConnection() {
		// Returns true at the first ZOSConnection among the connections the hardware manager
		// lists, and false when there is none.
		for (HWConnection connection : CSMSystem.getHWManager().getALLHWConnections()) {
			if (connection instanceof ZOSConnection) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the session's volumes are managed by HyperSwap: its HyperSwap status is
	 *         one of the HS_ states
	 */
	public static boolean isManagedWithHyperswap(Session session) {
		String status = session.getHyperswapStatus();
		// A null status counts as not managed, and the prefix check is case-sensitive.
		return status != null && status.startsWith("HS_");
	}
}
