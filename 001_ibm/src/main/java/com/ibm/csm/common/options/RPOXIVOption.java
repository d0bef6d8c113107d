/*
 * Its only constructor takes just the value, so the option always has no sequence and its key is
 * RPO; getRPO_TYPE returns that same name.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The RPO in seconds an XIV asynchronous mirror is to keep. It is stored under the same name as
 * the Global Mirror RPO, so the XIV drivers read it either way.
 */
public class RPOXIVOption extends RPOOption
{
	private static final long serialVersionUID = 1L;

	@JsonCreator
	public RPOXIVOption(@JsonProperty("value") int desiredRPO)
	{
		super(desiredRPO);
	}

	public static String getRPO_TYPE()
	{
		return NAME;
	}
}
