/*
 * Single callback; every reported event, whatever its subclass, arrives through eventOccured.
 */
package com.ibm.ess.api.events;

/**
 * Receives the events of the storage systems a client is connected to.
 */
public interface IEventListener
{
	public void eventOccured(Event event);
}
