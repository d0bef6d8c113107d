/*
 * Adds a restart delay in seconds and a status text to the on or off flag. The text is "Enabled"
 * or "Disabled" according to set, and validateOptions checks the delay range before the base
 * checks.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether an SVC Global Mirror session restarts by itself after an unexpected stop, and how many
 * seconds it waits first. Options saved before the status existed have none and are rebuilt.
 */
public class EnableAutoRestartOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Enable Auto Restart";

	/** default wait in seconds before a restart */
	public static final int DEFAULT_RESTART_DELAY = 0;

	private final int restartDelay;
	private String optionStatus;

	public EnableAutoRestartOption(boolean set)
	{
		this(set, DEFAULT_RESTART_DELAY);
	}

	@JsonCreator
	public EnableAutoRestartOption(@JsonProperty("set") boolean set, @JsonProperty("restartDelay") int restartDelay)
	{
		super(NAME, null, set);
		this.restartDelay = restartDelay;
		this.optionStatus = set ? "Enabled" : "Disabled";
	}

	public String getOptionStatus()
	{
		return optionStatus;
	}

	public OptionsValidity validateOptions()
	{
		// Both ends are allowed: 0 and 86400 pass, while -1 or 86401 return OptionsInvalidRange
		// for 0 to 86400.
		if (restartDelay < 0 || restartDelay > 86400)
			return new OptionsInvalidRange(NAME, 0, 86400);
		return super.validateOptions();
	}
}
