/*
 * Stand-in for the HMC client library (outside code): a logical subsystem of a storage system.
 */
package com.ibm.storage.ess.ni.identifiers;

public class NILSSID extends NIResourceID {

	private final NIESSID ess;
	private final int lssNumber;

	public NILSSID(NIESSID ess, int lssNumber) {
		this.ess = ess;
		this.lssNumber = lssNumber;
	}

	public NIESSID getESS() {
		return ess;
	}

	public int getLSSNumber() {
		return lssNumber;
	}

	public String toString() {
		return ess + "/" + String.format("%02X", lssNumber);
	}
}
