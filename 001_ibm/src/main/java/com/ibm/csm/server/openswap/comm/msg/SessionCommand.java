package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.Session;

/**
 * Command exchanged with the OpenSwap agent. A given request can flow between CSM and an HS 
 * agent with more than one message being produced as response to each others.
 * @param <ReturnType> return type of the command response
 * @param <ConnectionType> connection type
 */
public interface SessionCommand<ReturnType, ConnectionType> extends Command<ReturnType, ConnectionType> {
	/**
	 * Gets the session associated with this command.
	 * @return session
	 */
	public Session<?> getSession();
}
