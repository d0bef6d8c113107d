/*
 * Names a server thread action class for a sequence, turning a short class name into a full one at
 * construction.
 */
package com.ibm.csm.common.policy.actions;

import com.ibm.csm.common.policy.Action;

/**
 * Starts a thread action of the server (a class in com.ibm.csm.server.session.policy.actions,
 * built with the session and sequence name) for a sequence, e.g. a poller.
 */
public class ThreadAction extends Action
{
	private static final long serialVersionUID = 1L;

	public static final String PACKAGE = "com.ibm.csm.server.session.policy.actions.";

	private final String sequenceName;
	private final String actionClass;

	/**
	 * @param actionClass the simple name of the class, or its full name
	 */
	public ThreadAction(String sequenceName, String actionClass)
	{
		this.sequenceName = sequenceName;
		// A name without a dot gets PACKAGE put in front of it, while a name with a dot is kept as
		// it is. A null actionClass throws NullPointerException here.
		this.actionClass = actionClass.indexOf('.') < 0 ? PACKAGE + actionClass : actionClass;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	public String getActionClass()
	{
		return actionClass;
	}
}
