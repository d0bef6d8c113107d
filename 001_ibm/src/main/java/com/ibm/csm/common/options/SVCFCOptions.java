/*
 * An integer option named SVCFC whose value is the copy rate, checked against 0 to 100, plus an
 * incremental flag that starts false.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

	@JsonCreator
	public SVCFCOptions(@JsonProperty("value") int copyRate, @JsonProperty("sequenceName") String sequenceName)
	{
		super(NAME, sequenceName, copyRate, 0, 100);
	}

	/**
	 * Takes a boxed Boolean, so a null argument throws NullPointerException when it is unboxed.
	 */
	public void setIncremental(Boolean incremental)
	{
		this.incremental = incremental.booleanValue();
	}

	public boolean isIncremental()
	{
		return incremental;
	}
}
