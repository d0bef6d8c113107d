/*
 * Stand-in for the XIV client API (a device client library): hands the events of the system a
 * client is connected to on to the client's listeners, in order, on a thread of its own.
 */
package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.system.Configuration;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventService {
	private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "XIV event delivery");
		t.setDaemon(true);
		return t;
	});

	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private final Configuration configuration;

	/**
	 * @param configuration the system the client is connected to
	 */
	public EventService(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * A new listener first hears that all nodes of the system are available.
	 */
	public void addEventListener(EventListener listener) {
		listeners.add(listener);
		deliver(listener, new NodeConnectionEvent(NodeConnectionEvent.Type.ALL_AVAILABLE, configuration));
	}

	public void removeEventListener(EventListener listener) {
		listeners.remove(listener);
	}

	/** Reports the event to every listener. */
	public void post(Event event) {
		for (EventListener listener : listeners) {
			deliver(listener, event);
		}
	}

	private static void deliver(EventListener listener, Event event) {
		DELIVERY.execute(() -> listener.events(Collections.singletonList(event)));
	}
}
