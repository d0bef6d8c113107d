package com.ibm.csm.common.options;

/**
 * The consistency group interval in seconds (the RPO the user asks for) of a Global Mirror role
 * pair; 0 forms consistency groups as fast as the hardware can.
 */
public class RPOOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RPO";

	public RPOOption(int desiredRPO)
	{
		super(NAME, null, desiredRPO, 0, 65535);
	}

	public RPOOption(int desiredRPO, String sequenceName)
	{
		super(NAME, sequenceName, desiredRPO, 0, 65535);
	}

	public int getDesiredRPO()
	{
		return getValue();
	}
}
