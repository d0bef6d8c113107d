/*
 * Collects a state's definition in tables: events and user commands keyed by name, and a list of
 * thread actions to start again at server startup. The overloaded add methods pick the table by
 * argument type and return this, so a state is built by chaining.
 */
package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.actions.ThreadAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * A state of a session in one mode (production role): the sequences that take part in it, the
 * events it reacts to and the commands a user can run in it.
 */
public class State implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final ArrayList<String> participatingSeqs;
	/**
	 * Keyed by event name, so adding a second event with the same name replaces the first.
	 */
	private final Hashtable<String, Event> events = new Hashtable<String, Event>();
	/**
	 * Public as well as reachable through getUserCommands. A later command with the same name
	 * replaces the earlier one.
	 */
	public final Hashtable<String, UserCommand> userCommands = new Hashtable<String, UserCommand>();
	/**
	 * Kept in the order added; the same action added twice stays in the list twice.
	 */
	private final List<ThreadAction> threadActionsForServerStartup = new ArrayList<ThreadAction>();
	private boolean doNotGoDefinedIfAllSeqDefined = false;
	private boolean transitioningState = false;

	public State(String name, String description, String... participatingSeqs)
	{
		this.name = name;
		this.description = description;
		// Copied into a new ArrayList, so the list can grow and is kept apart from the caller's
		// array.
		this.participatingSeqs = new ArrayList<String>(Arrays.asList(participatingSeqs));
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public ArrayList<String> getParticipatingSeqs()
	{
		return participatingSeqs;
	}

	public Hashtable<String, Event> getEvents()
	{
		return events;
	}

	public Event getEvent(String eventName)
	{
		// A null name gives null instead of the exception Hashtable.get would throw.
		return eventName == null ? null : events.get(eventName);
	}

	public State add(Event event)
	{
		events.put(event.getName(), event);
		return this;
	}

	public Hashtable<String, UserCommand> getUserCommands()
	{
		return userCommands;
	}

	public State add(UserCommand command)
	{
		userCommands.put(command.getName(), command);
		return this;
	}

	/** @return the thread actions to start again when the server starts with the session in this state */
	public List<ThreadAction> getThreadActionsForServerStartup()
	{
		return threadActionsForServerStartup;
	}

	public State add(ThreadAction action)
	{
		threadActionsForServerStartup.add(action);
		return this;
	}

	/** @return whether the session is on its way to another state (suspending, recovering ...) */
	public boolean isTransitioningState()
	{
		return transitioningState;
	}

	public State transitioning()
	{
		this.transitioningState = true;
		return this;
	}

	public boolean isDoNotGoDefinedIfAllSeqDefined()
	{
		return doNotGoDefinedIfAllSeqDefined;
	}

	public State doNotGoDefinedIfAllSeqDefined()
	{
		this.doNotGoDefinedIfAllSeqDefined = true;
		return this;
	}
}
