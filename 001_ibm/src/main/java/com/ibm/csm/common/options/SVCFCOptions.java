package com.ibm.csm.common.options;

/**
 * The FlashCopy options of an SVC session or of one FlashCopy role pair: the background copy rate
 * (0 to 100) and whether the mappings are incremental.
 */
public class SVCFCOptions extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "SVCFC";

	private boolean incremental = false;

	public SVCFCOptions(int copyRate)
	{
		super(NAME, null, copyRate, 0, 100);
	}

	public SVCFCOptions(int copyRate, String sequenceName)
	{
		super(NAME, sequenceName, copyRate, 0, 100);
	}

	public void setIncremental(Boolean incremental)
	{
		this.incremental = incremental.booleanValue();
	}
}
