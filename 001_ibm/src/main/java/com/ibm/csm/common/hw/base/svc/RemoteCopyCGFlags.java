/*
 * Extends CGFlags with an optional cycling mode, which is set after construction and shown by
 * toString. The two constants give the accepted mode texts, but the setter takes any string, null
 * included.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of a command on an SVC remote copy consistency group, and the
 * cycling mode the group is started in (Global Mirror with change volumes cycles in "multi" mode).
 */
public class RemoteCopyCGFlags extends CGFlags
{
	private static final long serialVersionUID = 1L;

	/**
	 * The mode texts that setCycle_mode expects; the setter does not check its argument against
	 * them.
	 */
	public static final String CYCLE_MODE_NONE = "none";
	public static final String CYCLE_MODE_MULTI = "multi";

	/**
	 * Null means the command leaves the mode alone; neither constructor sets it.
	 */
	private String cycle_mode = null;

	public RemoteCopyCGFlags(int command)
	{
		super(command);
	}

	public RemoteCopyCGFlags(int command, int[] options)
	{
		super(command, options);
	}

	/**
	 * @return the cycling mode, or null if the command does not set one
	 */
	public String getCycle_mode()
	{
		return cycle_mode;
	}

	public void setCycle_mode(String cycle_mode)
	{
		this.cycle_mode = cycle_mode;
	}

	/**
	 * Appends the mode to the base text, for example ...[cycle_mode=multi], or [cycle_mode=null]
	 * when no mode was set.
	 */
	@Override
	public String toString()
	{
		return super.toString() + "[cycle_mode=" + cycle_mode + "]";
	}
}
