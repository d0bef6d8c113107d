/*
 * An immutable value whose two fields are set once in the constructor. Sequence makes the
 * "default" entry with its internal copy type and establishIfActive false.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;

/**
 * How a sequence copies while the session is in one production role: its base copy type (FC, MM,
 * GC, GM, Snap ...) and whether a FlashCopy is established while the pairs are still shadowing.
 */
public class SequenceOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String sequenceType;
	private final boolean establishIfActive;

	public SequenceOptions(String sequenceType, boolean establishIfActive)
	{
		this.sequenceType = sequenceType;
		this.establishIfActive = establishIfActive;
	}

	public String getSequenceType()
	{
		return sequenceType;
	}

	public boolean getEstablishIfActive()
	{
		return establishIfActive;
	}
}
