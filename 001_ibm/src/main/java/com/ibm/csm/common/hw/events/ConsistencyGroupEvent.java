/*
 * Carries one changed consistency group. The ESS session member and XIV subclasses store their
 * narrower group types here and cast them back in their own getters.
 */
package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * A consistency group on a storage system changed.
 */
public class ConsistencyGroupEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private final ConsistencyGroup consistencyGroup;

	public ConsistencyGroupEvent(ConsistencyGroup consistencyGroup)
	{
		this.consistencyGroup = consistencyGroup;
	}

	public ConsistencyGroup getConsistencyGroup()
	{
		return consistencyGroup;
	}

	@Override
	public String toString()
	{
		// Prints the group through its own toString, so a null group prints as null.
		return getClass().getSimpleName() + "[" + consistencyGroup + "]";
	}
}
