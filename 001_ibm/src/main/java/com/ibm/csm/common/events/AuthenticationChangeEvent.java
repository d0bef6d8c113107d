/*
 * Event that carries the new authentication mechanism as a string, together with the CmdResult of
 * the change; both are fixed at construction.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.results.CmdResult;

/**
 * Posted when the authentication mechanism of the server (local registry or LDAP) was changed;
 * carries the mechanism and the result of the change.
 */
public class AuthenticationChangeEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final String authenticationType;
	/**
	 * The result of the change, posted together with the mechanism it applied to.
	 */
	private final CmdResult cmdResult;

	public AuthenticationChangeEvent(String authenticationType, CmdResult cmdResult)
	{
		this.authenticationType = authenticationType;
		this.cmdResult = cmdResult;
	}

	public String getAuthenticationType() { return authenticationType; }
	public CmdResult getCmdResult() { return cmdResult; }
}
