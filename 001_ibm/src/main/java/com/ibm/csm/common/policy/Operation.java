/*
 * Holds an operation's steps in the order given and its state transitions. Calls to transition
 * fill a table keyed by the old state. getNewState looks up the session's current state first and
 * falls back to the ANY_STATE entry.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What a user command or an event does: its steps, and the state transition it makes, from
 * session state to new session state ("*" for any state).
 */
public class Operation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String ANY_STATE = "*";

	private final String name;
	private final Vector<Step> steps;
	/**
	 * Keyed by the from-state, so a second transition for the same from-state replaces the first.
	 */
	private final Hashtable<String, String> stateTransition = new Hashtable<String, String>();

	public Operation(String name, Step... steps)
	{
		this.name = name;
		this.steps = new Vector<Step>(Arrays.asList(steps));
	}

	/**
	 * Adds a transition; returns this operation, so the copy rules can chain them.
	 */
	public Operation transition(String fromState, String toState)
	{
		stateTransition.put(fromState, toState);
		return this;
	}

	public String getName()
	{
		return name;
	}

	public Vector<Step> getSteps()
	{
		return steps;
	}

	public Hashtable<String, String> getStateTransition()
	{
		return stateTransition;
	}

	/**
	 * @return the state the operation leaves a session in that was in the given state, or null when
	 * it does not change the state
	 */
	public String getNewState(String fromState)
	{
		// Example: with Prepared->Suspended and *->Defined, Prepared gives Suspended and any other
		// state gives Defined; without a "*" entry an unlisted state gives null. fromState must
		// not be null, since Hashtable rejects null keys.
		String state = stateTransition.get(fromState);
		return state != null ? state : stateTransition.get(ANY_STATE);
	}
}
