/*
 * Passes events to a listener that can be replaced at any time; the volatile field lets every
 * thread see the latest listener without locking.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.tools.Logger;

/**
 * Hands the events of one API client's connections on to the listener the client program
 * registered with ESSAPIClient.setEventListener.
 */
public class EventHandler {

	private final ESSAPIClient apiClient;

	private volatile IEventListener listener;

	EventHandler(ESSAPIClient apiClient) {
		this.apiClient = apiClient;
	}

	public ESSAPIClient getESSAPIClient() {
		return apiClient;
	}

	void setEventListener(IEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Delivers the event to the registered listener; without a listener the event is only logged.
	 */
	public void eventOccured(Event event) {
		// Read once into a local, so a concurrent change of the listener cannot take effect
		// between the null check and the call.
		IEventListener l = listener;
		if (l == null) {
			Logger.info(this, "eventOccured", "No listener for event: " + event);
			return;
		}
		l.eventOccured(event);
	}
}
