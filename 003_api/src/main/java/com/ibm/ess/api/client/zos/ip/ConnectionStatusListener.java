package com.ibm.ess.api.client.zos.ip;

/**
 * The connection event listener
 */
public interface ConnectionStatusListener {
	/**
	 * This method is called when the connection is changed; 
	*/
	public void connectionStatusChanged(ConnectionErrorReason errorReason);

	/**
	 * Receives the same ConnectionErrorReason values as connectionStatusChanged.
	 */
	public void logConnectionStatusChanged(ConnectionErrorReason errorReason);

}
