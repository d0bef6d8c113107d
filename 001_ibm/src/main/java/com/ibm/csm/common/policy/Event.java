/*
 * Holds one event of a state as a serializable value that is built by chaining. The constructor
 * fixes the name and the operation, and the setters return the same object. The list of
 * conditional events is made lazily, so it stays null until the first addConditionalEvent call.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An event a session reacts to in a state, e.g. "ALL H1-H2 Prepared" or "UNEXPECTED SuspendH1-H2",
 * with the operation it runs. An event can stand for conditional events (the first whose
 * conditions hold is used), and holds only under its own conditions.
 */
public class Event implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String operationName;
	/**
	 * Starts empty, so an event with no when call has no conditions; when stores the caller's
	 * array itself.
	 */
	private UserCommand.CmdConditional[] conditionalStatement = new UserCommand.CmdConditional[0];
	private List<Event> conditionalEvents = null;
	private boolean allowRetry = false;

	public Event(String name, String operationName)
	{
		this.name = name;
		this.operationName = operationName;
	}

	public String getName()
	{
		return name;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public UserCommand.CmdConditional[] getConditionalStatement()
	{
		return conditionalStatement;
	}

	/**
	 * Replaces any earlier conditions rather than adding to them.
	 */
	public Event when(UserCommand.CmdConditional... conditions)
	{
		this.conditionalStatement = conditions;
		return this;
	}

	/** @return the conditional events, or null when the event stands for itself */
	public List<Event> getConditionalEvents()
	{
		return conditionalEvents;
	}

	public boolean areConditionalCmdsUsed()
	{
		// False until addConditionalEvent has been called at least once, because the list is only
		// ever made by that call.
		return conditionalEvents != null && !conditionalEvents.isEmpty();
	}

	/** @return whether the event is handled again when it repeats in the same state and mode */
	public boolean doesEventAllowRetry()
	{
		return allowRetry;
	}

	public Event allowRetry()
	{
		this.allowRetry = true;
		return this;
	}

	public Event addConditionalEvent(Event event)
	{
		// The list is made on first use, which is why getConditionalEvents can return null.
		if (conditionalEvents == null)
			conditionalEvents = new ArrayList<Event>();
		conditionalEvents.add(event);
		return this;
	}
}
