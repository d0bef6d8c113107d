/*
 * Tracks one catalog population of a box: its number, the box name and whether it succeeded. The
 * static successor function produces the numbering. The id and the success flag are mutable so
 * they can be updated as the population proceeds.
 */
package com.ibm.csm.common.hw.events;

import java.io.Serializable;

/**
 * The number of one population of the element catalog from a storage system, and whether it
 * succeeded. Numbers grow by one for each population of a box and roll over to 1 after
 * Integer.MAX_VALUE.
 */
public class ElementCatalogPopulationID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private final String boxName;
	/**
	 * False until setWasSuccessful(true) is called.
	 */
	private boolean wasSuccessful = false;

	public ElementCatalogPopulationID(int id, String boxName)
	{
		this.id = id;
		this.boxName = boxName;
	}

	/**
	 * @return the number that follows the given population number
	 */
	public static int getNextEventNumber(int current)
	{
		// 5 gives 6, and Integer.MAX_VALUE gives 1 instead of overflowing to a negative value.
		// Zero and negative inputs just add one, so 0 gives 1.
		return (current >= Integer.MAX_VALUE) ? 1 : current + 1;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getBoxName()
	{
		return boxName;
	}

	public boolean wasSuccessful()
	{
		return wasSuccessful;
	}

	public void setWasSuccessful(boolean wasSuccessful)
	{
		this.wasSuccessful = wasSuccessful;
	}

	@Override
	public String toString()
	{
		return "ElementCatalogPopulationID[" + boxName + ", id=" + id + ", successful=" + wasSuccessful + "]";
	}
}
