/*
 * Answers an accepted authentication with the client ID. It draws a new request number from
 * BaseParcel's counter rather than reusing the request's number.
 */
package com.ibm.csm.common.communication;

/**
 * The server's answer to an accepted authentication: the ID it gave the client connection.
 */
public class ConnectionAcceptParcel extends BaseParcel
{
	private static final long serialVersionUID = 1L;

	private final int clientID;

	public ConnectionAcceptParcel(int clientID)
	{
		this.clientID = clientID;
	}

	public int getClientID()
	{
		return clientID;
	}
}
