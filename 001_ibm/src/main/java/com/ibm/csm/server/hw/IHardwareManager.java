package com.ibm.csm.server.hw;

/**
 * The life cycle of a hardware manager as the server core drives it.
 */
public interface IHardwareManager
{
	/**
	 * Marks the storage systems that have no connected hardware client as disconnected.
	 * 
	 * @param postEvents whether a device event is posted for each disconnected box
	 */
	void checkForDisconnectedHw(boolean postEvents);

	/**
	 * Waits until the named box has been started by the manager.
	 * 
	 * @param boxName the element name of the box
	 * @param timeoutSecs the longest wait in seconds
	 * @return true if the box was started in time
	 */
	boolean waitForStartup(String boxName, int timeoutSecs);
}
