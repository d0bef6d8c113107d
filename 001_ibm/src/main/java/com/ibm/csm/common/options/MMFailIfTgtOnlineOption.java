/*
 * A set-or-not option named FAIL_IF_TGT_ONLINE, with two shared whole-session instances and a JSON
 * constructor for values tied to a sequence.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fail a Metro Mirror start when a target volume is online to a host.
 */
public class MMFailIfTgtOnlineOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "FAIL_IF_TGT_ONLINE";

	/**
	 * Shared instances with no sequence, so their key is just the option name.
	 */
	public static final MMFailIfTgtOnlineOption FAIL_IF_TGT_ONLINE_SET = new MMFailIfTgtOnlineOption(true);
	public static final MMFailIfTgtOnlineOption FAIL_IF_TGT_ONLINE_NOT_SET = new MMFailIfTgtOnlineOption(false);

	public MMFailIfTgtOnlineOption(boolean set)
	{
		super(NAME, null, set);
	}

	/**
	 * Jackson builds values tied to a sequence here; a null sequenceName gives the same key as the
	 * shared instances.
	 */
	@JsonCreator
	public MMFailIfTgtOnlineOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
