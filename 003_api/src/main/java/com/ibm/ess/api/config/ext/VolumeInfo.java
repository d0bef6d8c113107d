/*
 * Immutable; toString appends the volume number in hex to the LssInfo text, so volume 255 ends
 * with :VOL=0xff.
 */
package com.ibm.ess.api.config.ext;

/**
 * Identifies a volume by its LSS and its number within the LSS.
 */
public final class VolumeInfo {

	private final LssInfo lss;
	private final int volumeNumber;

	public VolumeInfo(LssInfo lss, int volumeNumber) {
		this.lss = lss;
		this.volumeNumber = volumeNumber;
	}

	public LssInfo getLss() {
		return lss;
	}

	public int getVolumeNumber() {
		return volumeNumber;
	}

	public String toString() {
		return new StringBuffer().append(lss).append(":VOL=0x").append(Integer.toHexString(volumeNumber)).toString();
	}
}
