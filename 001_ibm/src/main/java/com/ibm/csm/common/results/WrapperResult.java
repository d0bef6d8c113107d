/*
 * Wraps any serializable value in a result so it can travel back to a client; the value-only
 * constructor leaves the message at the base class default, and the other constructors start with
 * a null value.
 */
package com.ibm.csm.common.results;

import java.io.Serializable;

/**
 * A result that carries a plain value back to a client.
 */
public class WrapperResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private Serializable value;

	public WrapperResult()
	{
		super();
	}

	public WrapperResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Serializable getValue()
	{
		return value;
	}

	public void setValue(Serializable value)
	{
		this.value = value;
	}

	/**
	 * A successful result that hands the given value on to the client.
	 */
	public WrapperResult(Serializable value)
	{
		super();
		this.value = value;
	}
}
