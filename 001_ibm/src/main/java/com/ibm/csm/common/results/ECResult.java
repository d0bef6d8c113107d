/*
 * Wraps a result with zero, one or many inserts. The one-insert form takes the insert first and
 * the key second, so two swapped strings still compile without notice.
 */
package com.ibm.csm.common.results;

/**
 * The result of one step of an element catalog operation, for one element or attribute.
 */
public class ECResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	public ECResult(String msgKey)
	{
		super(msgKey, new String[0]);
	}

	/**
	 * @param insert the element or attribute the message is about
	 */
	public ECResult(String insert, String msgKey)
	{
		super(msgKey, new String[] { insert });
	}

	public ECResult(String[] inserts, String msgKey)
	{
		super(msgKey, inserts);
	}
}
