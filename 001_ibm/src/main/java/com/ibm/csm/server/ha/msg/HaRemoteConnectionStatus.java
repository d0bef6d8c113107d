package com.ibm.csm.server.ha.msg;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.server.ha.HaObject;

/**
 * Class <code>HaRemoteConnectionStatus</code> carries the descriptor and status of a connection.
 */
public class HaRemoteConnectionStatus implements HaObject {
	private static final long serialVersionUID = 1L;
	private final ConnectionDescriptor desc;
	
	/**
	 * @param desc the descriptor
	 */
	public HaRemoteConnectionStatus(ConnectionDescriptor desc) {
		this.desc = desc;
	}
	
	/**
	 * @return the status of the connection
	 */
	public ConnectionStatus getStatus() {
		// The status is not stored here; it is asked of the descriptor on each call. A null
		// descriptor therefore fails here rather than in the constructor.
		return desc.getConnectionStatus();
	}

	/**
	 * @return the descriptor
	 */
	public ConnectionDescriptor getDescriptor() {
		return desc;
	}
}
