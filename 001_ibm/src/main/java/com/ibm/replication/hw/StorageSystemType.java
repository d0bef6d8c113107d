/*
 * Enumerates three storage families, each carrying a type name that getType returns and that a
 * storage system puts into its JSON map.
 */
package com.ibm.replication.hw;

/**
 * The device families of storage systems: ESS (ESS, DS6000 and DS8000), SVC (SVC and the products
 * built on it) and XIV (XIV and FlashSystem A9000).
 */
public enum StorageSystemType {

	ESS("ESS"),
	SVC("SVC"),
	XIV("XIV");

	private final String type;

	private StorageSystemType(String type) {
		this.type = type;
	}

	/**
	 * @return the general type name of the family, as the GUI compares it
	 */
	public String getType() {
		return type;
	}
}
