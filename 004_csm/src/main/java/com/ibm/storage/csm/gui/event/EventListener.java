/*
 * Receives each cache Event through its single eventFired callback.
 */
package com.ibm.storage.csm.gui.event;

/**
 * Told of the changes of the cached elements of the classes it listens to.
 */
public interface EventListener {

	void eventFired(Event event);
}
