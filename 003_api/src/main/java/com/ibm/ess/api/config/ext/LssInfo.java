/*
 * Immutable; toString puts the EssInfo text first, then the LSS number and SSID in lowercase hex
 * without padding. Example: LSS 10 and SSID 4096 under T1.S1 give T1.S1:LSS=0xa:SSID=0x1000, and a
 * null ess prints as null.
 */
package com.ibm.ess.api.config.ext;

/**
 * Identifies an LSS of a storage system by its number and SSID.
 */
public final class LssInfo {

	private final EssInfo ess;
	private final int lssNumber;
	private final int ssid;

	public LssInfo(EssInfo ess, int lssNumber, int ssid) {
		this.ess = ess;
		this.lssNumber = lssNumber;
		this.ssid = ssid;
	}

	public EssInfo getEss() {
		return ess;
	}

	public int getLssNumber() {
		return lssNumber;
	}

	public int getSsid() {
		return ssid;
	}

	public String toString() {
		return new StringBuffer().append(ess).append(":LSS=0x").append(Integer.toHexString(lssNumber))
				.append(":SSID=0x").append(Integer.toHexString(ssid)).toString();
	}
}
