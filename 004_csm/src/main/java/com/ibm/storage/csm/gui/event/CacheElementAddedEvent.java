/*
 * Holds only the element that was added; no key is recorded with it.
 */
package com.ibm.storage.csm.gui.event;

/**
 * An element was stored under a key that held nothing.
 */
public class CacheElementAddedEvent extends Event {

	private final Object element;

	public CacheElementAddedEvent(Object element) {
		this.element = element;
	}

	public Object getElement() {
		return element;
	}
}
