package com.ibm.ess.api.client.zos.ip;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface IStandbyHelper {
	/**
	 * Is the server we are talking to in standby?
	 * @return true if the server is in standby.
	 */
	public boolean isServerStandby();
}
