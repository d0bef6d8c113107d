/*
 * Holds a named step and its actions in the order passed. The varargs are copied into a Vector,
 * and getActions returns that live Vector itself.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * One step of an operation: actions run in order.
 */
public class Step implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Vector<Action> actions;

	public Step(String name, Action... actions)
	{
		this.name = name;
		this.actions = new Vector<Action>(Arrays.asList(actions));
	}

	public String getName()
	{
		return name;
	}

	public Vector<Action> getActions()
	{
		return actions;
	}
}
