/*
 * Adds to the storage identification the counters and codes of a path. The total, good and error
 * path counts start at zero, and the state and path type start at -1 until set. The copy
 * constructor lets a subclass take these five values from another path, while the identity fields
 * stay with the subclass.
 */
package com.ibm.csm.common.hw.base;

/**
 * Identification of the logical paths between two storage entities, with the counts and state
 * of the physical paths behind it.
 */
public abstract class PathIdentification extends StorageIdentification
{
	private static final long serialVersionUID = 1L;

	private int numberOfPaths = 0;
	private int numberOfGoodPaths = 0;
	private int numberOfErrorPaths = 0;
	private int state = -1;
	private int pathType = -1;

	protected PathIdentification()
	{
	}

	/**
	 * Copies only the counts and codes; nothing here checks that the good and error paths add up
	 * to the total.
	 */
	protected PathIdentification(PathIdentification other)
	{
		numberOfPaths = other.numberOfPaths;
		numberOfGoodPaths = other.numberOfGoodPaths;
		numberOfErrorPaths = other.numberOfErrorPaths;
		state = other.state;
		pathType = other.pathType;
	}

	public int getNumberOfPaths()
	{
		return numberOfPaths;
	}

	public void setNumberOfPaths(int numberOfPaths)
	{
		this.numberOfPaths = numberOfPaths;
	}

	public int getNumberOfGoodPaths()
	{
		return numberOfGoodPaths;
	}

	public void setNumberOfGoodPaths(int numberOfGoodPaths)
	{
		this.numberOfGoodPaths = numberOfGoodPaths;
	}

	public int getNumberOfErrorPaths()
	{
		return numberOfErrorPaths;
	}

	public void setNumberOfErrorPaths(int numberOfErrorPaths)
	{
		this.numberOfErrorPaths = numberOfErrorPaths;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Compares the raw code, so a path whose state was never set matches only hasState(-1).
	 */
	public boolean hasState(int state)
	{
		return this.state == state;
	}

	public int getPathType()
	{
		return pathType;
	}

	public void setPathType(int pathType)
	{
		this.pathType = pathType;
	}
}
