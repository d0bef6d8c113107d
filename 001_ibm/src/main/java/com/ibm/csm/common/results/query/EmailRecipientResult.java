/*
 * Lists the addresses alert e-mail goes to, while the inherited step results hold the outcome for
 * each address a command changed; the list is never null, since it starts empty and the setter
 * swaps null for a new empty list.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.RMCmdResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The e-mail addresses that alerts are sent to, with the result of each address that a command
 * added or removed.
 */
public class EmailRecipientResult extends RMCmdResult
{
	private static final long serialVersionUID = 1L;

	private Collection<String> addresses = new ArrayList<String>();

	public EmailRecipientResult()
	{
		super();
	}

	public EmailRecipientResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Collection<String> getAddresses()
	{
		return addresses;
	}

	/**
	 * Keeps a copy of the addresses, so that callers may walk them while the live list changes.
	 */
	public void setAddresses(Collection<String> addresses)
	{
		this.addresses = (addresses == null) ? new ArrayList<String>() : new ArrayList<String>(addresses);
	}
}
