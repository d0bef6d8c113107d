/*
 * Pairs each argument with its declared parameter type, so the type is known even when the value
 * is null or an instance of a subclass.
 */
package com.ibm.csm.common.communication;

import java.io.Serializable;

/**
 * One argument of a remote command: the declared type of the method parameter and the value.
 */
public class CommandParameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Class<?> type;
	private final Object value;

	public CommandParameter(Class<?> type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public Class<?> getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}
}
