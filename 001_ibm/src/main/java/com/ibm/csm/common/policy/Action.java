/*
 * An empty serializable base; each subclass only holds the data of one kind of step behind
 * getters.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;

/**
 * One thing a step of an operation does: run a command on a sequence, change the session's role,
 * change a sequence, start a thread, set a status message, or steer the steps themselves.
 */
public abstract class Action implements Serializable
{
	private static final long serialVersionUID = 1L;
}
