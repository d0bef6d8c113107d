package com.ibm.csm.server.ha;

/**
 * Exception thrown by the HA Queue if it is full.
 *
 */
final class HaQueueFullException extends Exception
{
	/**
	 * This is a checked exception, so every enqueue caller must handle a full queue.
	 */
	public HaQueueFullException(String message)
	{
		super(message);
	}
}
