/*
 * Specializes StorageSystem for the XIV family, with a fixed vendor and a product ID, and builds
 * its element ID through XIVElementHelper. getXIVServerConfig turns the system back into a
 * ServerConfig. It picks the first direct connection as primary and maps the overall connection
 * status to a ServerConfig state code.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;

/**
 * A storage system of the XIV family (XIV, FlashSystem A9000), reached through direct connections
 * to its management addresses. Its element ID is type:BOX:serial, the type following from the
 * product ID.
 */
public class XIV extends StorageSystem {

	private static final long serialVersionUID = 1L;

	private static final String VENDOR = "IBM";

	private final String productID;

	/**
	 * @param serial the serial number of the system
	 * @param productID the product ID (machine type); null for the default one
	 * @param name the name of the system
	 */
	public XIV(String serial, String productID, String name) {
		super(XIVElementHelper.createBoxElementID(serial, productID), name, StorageSystemType.XIV, VENDOR);
		// The helper gets the product ID as passed, possibly null, while the field stores the
		// default constant in place of null.
		this.productID = (productID == null) ? XIVECConstants.productIDConstant() : productID;
	}

	public String getProductID() {
		return productID;
	}

	/**
	 * @return the server configuration of the system's connections
	 */
	public XIVServerConfig getXIVServerConfig() {
		XIVDirectConnection primary = null;
		for (Connection connection : getConnections()) {
			// Keeps the first direct connection in list order; later ones and other kinds of
			// connection are ignored.
			if (primary == null && connection instanceof XIVDirectConnection) {
				primary = (XIVDirectConnection) connection;
			}
		}
		// With no direct connection, the config is named by the element ID and gets a null
		// primary.
		return new XIVServerConfig(primary == null ? getUniqueIdentifier() : primary.getIdentifier(), getName(),
				getUniqueIdentifier(), getVendor(), getLocation(), toServerState(getOverallConnectionStatus()), this, primary);
	}

	/**
	 * @return the ServerConfig state code of a connection status
	 */
	private static int toServerState(ConnectionStatus status) {
		// Pending counts as connecting, and Disconnecting and Inactive as disconnected; any other
		// status, such as Unknown or Uninitialized, gives STATE_UNKNOWN.
		switch (status) {
		case Connected:
			return ServerConfig.STATE_CONNECTED;
		case Connecting:
		case Pending:
			return ServerConfig.STATE_CONNECTING;
		case Degraded:
			return ServerConfig.STATE_DEGRADED;
		case Disconnected:
		case Disconnecting:
		case Inactive:
			return ServerConfig.STATE_DISCONNECTED;
		default:
			return ServerConfig.STATE_UNKNOWN;
		}
	}
}
