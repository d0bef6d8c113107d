/*
 * Records the element and whether it left by expiry (true) or by removal (false). Both values are
 * fixed once the event is built.
 */
package com.ibm.storage.csm.gui.event;

/**
 * An element left the cache, either removed or expired (older than the cache's lifetime).
 */
public class CacheElementRemovedEvent extends Event {

	private final Object element;
	private final boolean expired;

	public CacheElementRemovedEvent(Object element, boolean expired) {
		this.element = element;
		this.expired = expired;
	}

	public Object getElement() {
		return element;
	}

	public boolean wasElementExpired() {
		return expired;
	}
}
