/*
 * Identifies a path by the element IDs of its source and target ends plus a storage type. Its
 * detailed state starts at -1 until it is set.
 */
package com.ibm.csm.common.hw.base;

/**
 * A path between two storage systems of any family, named by the element IDs of its ends.
 */
public class GenericPathIdentification extends PathIdentification
{
	private static final long serialVersionUID = 1L;

	private final String storageType;
	private final String pathSourceID;
	private final String pathTargetID;
	private int detailedState = -1;

	public GenericPathIdentification(String storageType, String pathSourceID, String pathTargetID)
	{
		this.storageType = storageType;
		this.pathSourceID = pathSourceID;
		this.pathTargetID = pathTargetID;
	}

	public String getPathSourceID()
	{
		return pathSourceID;
	}

	public String getPathTargetID()
	{
		return pathTargetID;
	}

	@Override
	public String getStorageType()
	{
		return storageType;
	}

	public int getDetailedState()
	{
		return detailedState;
	}

	public void setDetailedState(int detailedState)
	{
		this.detailedState = detailedState;
	}

	@Override
	public String getElementID()
	{
		// Joins the ends with two separators; for example, source A:B and target C:D give
		// A:B::C:D.
		return pathSourceID + SEPARATOR + SEPARATOR + pathTargetID;
	}

	@Override
	public String getElementKey()
	{
		// The key is the same as the ID, so the inherited equals and hashCode compare the source
		// and target IDs.
		return getElementID();
	}
}
