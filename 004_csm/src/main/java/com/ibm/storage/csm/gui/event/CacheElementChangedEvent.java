/*
 * Keeps both the replaced element and the one now stored, so a listener can compare them. Both are
 * fixed at construction, and no getter or setter changes them.
 */
package com.ibm.storage.csm.gui.event;

/**
 * An element was stored under a key that held another one, which it replaced.
 */
public class CacheElementChangedEvent extends Event {

	private final Object previousElement;
	private final Object currentElement;

	public CacheElementChangedEvent(Object previousElement, Object currentElement) {
		this.previousElement = previousElement;
		this.currentElement = currentElement;
	}

	public Object getPreviousElement() {
		return previousElement;
	}

	public Object getCurrentElement() {
		return currentElement;
	}
}
