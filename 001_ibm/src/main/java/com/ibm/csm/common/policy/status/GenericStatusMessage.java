/*
 * Builds a status message under any key the caller gives, with the role pair as its only insert.
 * Its result type follows the last letter of that key, as CmdResult parses it.
 */
package com.ibm.csm.common.policy.status;

/**
 * A status message given by its key, with the role pair name as its insert and a type that tells what it is about.
 */
public class GenericStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public GenericStatusMessage(String rolePairName, String msgKey, String type)
	{
		super(rolePairName, msgKey, new String[] { rolePairName });
		this.type = type;
	}

	private final String type;

}
