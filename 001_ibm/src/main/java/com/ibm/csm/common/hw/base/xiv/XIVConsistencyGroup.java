/*
 * Identifies an XIV consistency group and converts it to and from its text form. toString joins
 * serial, ID and name with the storage separator, and parse splits that text back. equals and
 * hashCode both compare that text, so two groups match only when all three parts match.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.StorageIdentification;

/**
 * A consistency group on an XIV system: the system (serial number), the group ID and its name.
 * The string form, which the drivers store, is serial:id:name; parse reads it back.
 */
public class XIVConsistencyGroup extends ConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	private final String systemName;
	private final String cgID;

	public XIVConsistencyGroup(String systemName, String cGroupName)
	{
		this(systemName, null, cGroupName);
	}

	public XIVConsistencyGroup(String systemName, String cgID, String cGroupName)
	{
		super(cGroupName);
		this.systemName = systemName;
		this.cgID = cgID;
	}

	/**
	 * @return the group of a string form serial:id:name (the ID may be empty)
	 */
	public static XIVConsistencyGroup parse(String s)
	{
		// The limit of three keeps any separator inside the name as part of the name.
		String[] parts = s.split(StorageIdentification.SEPARATOR, 3);
		if (parts.length < 3)
		{
			// Two fields are read as serial and name, and one field as a name with no system; in
			// both cases the ID stays null.
			return new XIVConsistencyGroup(parts.length == 2 ? parts[0] : null, parts[parts.length - 1]);
		}
		// An empty ID field maps back to null, because toString writes a null ID as empty text.
		return new XIVConsistencyGroup(parts[0], parts[1].length() == 0 ? null : parts[1], parts[2]);
	}

	public String getSystemName()
	{
		return systemName;
	}

	public String getCgID()
	{
		return cgID;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof XIVConsistencyGroup))
		{
			return false;
		}
		return toString().equals(obj.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return systemName + StorageIdentification.SEPARATOR + (cgID == null ? "" : cgID) + StorageIdentification.SEPARATOR
				+ getCGroupName();
	}
}
