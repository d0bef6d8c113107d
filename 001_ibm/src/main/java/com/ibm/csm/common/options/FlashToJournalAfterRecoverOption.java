/*
 * Built like the other binary options: the one-argument constructor gives a null sequence name,
 * and Jackson uses the two-argument constructor with the JSON properties "sequenceName" and "set".
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether a Global Mirror session flashes H2 to its journal again after a recover (reflash after recover).
 */
public class FlashToJournalAfterRecoverOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "FLASH_TO_JOURNAL_AFTER_RECOVER";

	public FlashToJournalAfterRecoverOption(boolean set)
	{
		super(NAME, null, set);
	}

	@JsonCreator
	public FlashToJournalAfterRecoverOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
