package com.ibm.storage.csm.gui.event;

/**
 * An event of the GUI cache, told to the EventListeners registered for the class of the cached
 * element.
 */
public abstract class Event {
}
