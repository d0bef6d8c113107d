/*
 * Adds only one thing to the identification contract: the box name, which each volume subclass
 * returns from its own fields.
 */
package com.ibm.csm.common.hw.base;

/**
 * Identification of a volume on a storage system.
 */
public abstract class VolumeIdentification extends StorageIdentification
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return the name of the storage system that holds the volume
	 */
	public abstract String getBoxName();
}
