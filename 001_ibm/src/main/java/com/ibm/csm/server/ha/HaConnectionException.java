/*
 * Signals a failed exchange with the standby, carries the HA message involved and appends that
 * message's text to the exception text.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.server.ha.msg.HaMessage;

/**
 *
 * Exception to be throw when 
 * there is an error talking to the standby
 *
 */
public final class HaConnectionException extends Exception
{
	private final HaMessage haMsg;

	public HaConnectionException(String message, HaMessage haMsg)
	{
		super(message);
		this.haMsg = haMsg;
	}

	public HaConnectionException(String message, HaMessage haMsg, Throwable cause)
	{
		super(message, cause);
		this.haMsg = haMsg;
	}

	public final HaMessage getHaMsg()
	{
		return haMsg;
	}

	@Override
	public final String getMessage()
	{
		StringBuffer sb = new StringBuffer();
		// For a message of "send failed" this gives "send failed: " followed by haMsg.toString(),
		// so haMsg must be non-null whenever the message is read.
		sb.append(super.getMessage()).append(": ").append(haMsg.toString());
		return sb.toString();
	}
}
