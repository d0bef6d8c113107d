/*
 * Groups several cache events into one. The list is stored as given and returned as the same
 * reference, never copied.
 */
package com.ibm.storage.csm.gui.event;

import java.util.List;

/**
 * Several cache events of one operation (a removal by pattern, an expiry sweep), told at once.
 */
public class CacheBulkEvent extends Event {

	private final List<Event> cacheEvents;

	public CacheBulkEvent(List<Event> cacheEvents) {
		this.cacheEvents = cacheEvents;
	}

	public List<Event> getCacheEvents() {
		return cacheEvents;
	}
}
