/*
 * Holds one volume's settings as read; every field is fixed at construction except the alias flag.
 * setAlias can change that flag later under the object's lock, while isAliasFromStorage keeps the
 * value the storage system reported. toString shows the volume number in hex, the serial, the type
 * code and the current alias flag.
 */
package com.ibm.ess.api.config;

/**
 * Configuration of one volume of an LSS, as read from the storage system.
 */
public final class VolumeConfig {

	private final LSSConfig lssConfig;
	private final int volumeNumber;
	private final String volumeSerialNumber;
	private final String volumeLabel;
	/**
	 * Device type code, for example 30 for 3380, 31 for 3390, 32 and 33 for fixed block, 25 unknown.
	 */
	private final int type;
	private final long capacity;
	/**
	 * Not final, and read and written only in synchronized methods, so a change made by setAlias
	 * is seen by other threads.
	 */
	private boolean isAlias;
	/**
	 * Kept apart from isAlias so the reported value survives later setAlias calls.
	 */
	private final boolean isAliasFromStorage;
	private final boolean isTrackSpaceEfficient;
	private final boolean isExtentSpaceEfficient;
	private final boolean isZAttached;
	private final String manufacturer;

	public VolumeConfig(LSSConfig lssConfig, int volumeNumber, String volumeSerialNumber, String volumeLabel,
			int type, long capacity, boolean isAlias, boolean isAliasFromStorage, boolean isTrackSpaceEfficient,
			boolean isExtentSpaceEfficient, boolean isZAttached, String manufacturer) {
		this.lssConfig = lssConfig;
		this.volumeNumber = volumeNumber;
		this.volumeSerialNumber = volumeSerialNumber;
		this.volumeLabel = volumeLabel;
		this.type = type;
		this.capacity = capacity;
		this.isAlias = isAlias;
		this.isAliasFromStorage = isAliasFromStorage;
		this.isTrackSpaceEfficient = isTrackSpaceEfficient;
		this.isExtentSpaceEfficient = isExtentSpaceEfficient;
		this.isZAttached = isZAttached;
		this.manufacturer = manufacturer;
	}

	public LSSConfig getLssConfig() {
		return lssConfig;
	}

	public int getVolumeNumber() {
		return volumeNumber;
	}

	public String getVolumeSerialNumber() {
		return volumeSerialNumber;
	}

	public String getVolumeLabel() {
		return volumeLabel;
	}

	public int getType() {
		return type;
	}

	public long getCapacity() {
		return capacity;
	}

	public synchronized boolean isAlias() {
		return isAlias;
	}

	/**
	 * Marks the volume as an alias once the server learns it is one.
	 */
	public synchronized void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}

	/**
	 * Whether the alias flag was reported by the storage system itself.
	 */
	public boolean isAliasFromStorage() {
		return isAliasFromStorage;
	}

	public boolean isTrackSpaceEfficient() {
		return isTrackSpaceEfficient;
	}

	public boolean isExtentSpaceEfficient() {
		return isExtentSpaceEfficient;
	}

	public boolean isZAttached() {
		return isZAttached;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * Example: volume 31 with serial ABC123, type 31 and no alias gives
	 * VOL:Num=0x1f:Serial=ABC123:Type=31:Alias=false.
	 */
	public String toString() {
		return new StringBuffer("VOL:Num=0x").append(Integer.toHexString(volumeNumber))
				.append(":Serial=").append(volumeSerialNumber).append(":Type=").append(type)
				.append(":Alias=").append(isAlias).toString();
	}
}
