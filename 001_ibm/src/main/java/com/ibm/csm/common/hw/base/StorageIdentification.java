/*
 * Root of the identification types. Subclasses supply the element ID, element key and storage
 * type. This class bases the text form on the ID, and equality and hashing on the key.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * Base of the identifications of storage entities (volumes, paths, groups). The string forms of
 * the identifications are element IDs made of fields joined by SEPARATOR.
 */
public abstract class StorageIdentification implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Separator between the fields of an element ID. */
	public static final String SEPARATOR = ":";

	/**
	 * @return the element ID of the identified entity, as the element catalog stores it
	 */
	public abstract String getElementID();

	/**
	 * @return the key that identifies the entity on its storage system
	 */
	public abstract String getElementKey();

	/**
	 * @return the device type of the storage system (DS8000, SVC, XIV ...)
	 */
	public abstract String getStorageType();

	@Override
	public String toString()
	{
		return getElementID();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Requires the exact same class, so a subclass instance never equals a parent instance.
		// String.valueOf turns a null key into "null", so two null keys compare equal instead of
		// throwing.
		return obj != null && obj.getClass() == getClass() && String.valueOf(getElementKey()).equals(((StorageIdentification) obj).getElementKey());
	}

	@Override
	public int hashCode()
	{
		// Hashes the same valueOf form that equals compares, so equal objects have equal hashes.
		return String.valueOf(getElementKey()).hashCode();
	}
}
