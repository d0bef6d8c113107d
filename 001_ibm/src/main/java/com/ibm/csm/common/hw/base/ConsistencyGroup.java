/*
 * Base of hardware consistency groups that holds only the group name; subclasses pass the name up
 * when built, and toString shows it after the concrete class name.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * A consistency group on a storage system, named by the hardware.
 */
public abstract class ConsistencyGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String cGroupName;

	protected ConsistencyGroup(String cGroupName)
	{
		this.cGroupName = cGroupName;
	}

	public String getCGroupName()
	{
		return cGroupName;
	}

	public void setCGroupName(String cGroupName)
	{
		this.cGroupName = cGroupName;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + cGroupName + "]";
	}
}
