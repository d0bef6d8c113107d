/*
 * Describes one HyperSwap action as an immutable value. The shorter constructors default to no
 * sequence and no force, and on builds a copy for a given sequence.
 */
package com.ibm.csm.common.policy;

/**
 * A HyperSwap action on a sequence: load, reload, purge or swap the z/OS configuration of its
 * pairs. A forced action runs even while a configuration is in use.
 */
public class HyperswapAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String sequenceName;
	private final boolean force;

	public HyperswapAction(String name)
	{
		this(name, null, false);
	}

	public HyperswapAction(String name, String sequenceName)
	{
		this(name, sequenceName, false);
	}

	public HyperswapAction(String name, String sequenceName, boolean force)
	{
		this.name = name;
		this.sequenceName = sequenceName;
		this.force = force;
	}

	/** @return the same action on the given sequence */
	public HyperswapAction on(String sequenceName)
	{
		// Returns a new object, so the original action stays without a sequence and can be reused
		// for several sequences.
		return new HyperswapAction(name, sequenceName, force);
	}

	public String getName()
	{
		return name;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	public boolean isForce()
	{
		return force;
	}
}
