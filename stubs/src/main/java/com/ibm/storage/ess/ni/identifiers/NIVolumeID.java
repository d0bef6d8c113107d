/*
 * Stand-in for the HMC client library (outside code): a volume, by storage system, LSS and volume
 * number.
 */
package com.ibm.storage.ess.ni.identifiers;

public class NIVolumeID extends NIResourceID {

	private final NILSSID lss;
	private final int volNumber;

	public NIVolumeID(NILSSID lss, int volNumber) {
		this.lss = lss;
		this.volNumber = volNumber;
	}

	public NIESSID getESS() {
		return lss.getESS();
	}

	public NILSSID getLSS() {
		return lss;
	}

	public int getVolNumber() {
		return volNumber;
	}

	public String toString() {
		return lss + String.format("%02X", volNumber);
	}
}
