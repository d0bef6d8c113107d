/*
 * A single instance keeps its queues in a concurrent map keyed by queue number. addListener
 * registers each Queue with EventService, which then delivers events through Queue.event;
 * postEvent calls the same method directly. pollEvents drains a queue. Numbers come from an
 * AtomicInteger, so concurrent registrations never get the same number.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event queues of the REST API. A client registers a listener for an event class (with an
 * optional filter) and gets the number of its queue; the events of that class are collected in
 * the queue until the client polls it, which drains it. Command status events of a REST command
 * are posted straight to the queue the client named.
 */
public class EventListener {

	private static final EventListener theListener = new EventListener();

	/**
	 * One queue of events, registered with the event service for one event class and filter.
	 */
	private static final class Queue implements InternalEventListener {
		private final Class<? extends CSMEvent> eventClass;
		private final String filter;
		/**
		 * Locked in both event and drain, so an add cannot fall between drain copying the list and
		 * clearing it.
		 */
		private final List<CSMEvent> events = new ArrayList<CSMEvent>();

		Queue(Class<? extends CSMEvent> eventClass, String filter) {
			this.eventClass = eventClass;
			this.filter = filter;
		}

		@Override
		public void event(CSMEvent event) {
			synchronized (events) {
				events.add(event);
			}
		}

		List<CSMEvent> drain() {
			synchronized (events) {
				// The copy and the clear happen under one lock, so an event that arrives during a
				// poll goes into either this batch or the next one and is never lost.
				List<CSMEvent> drained = new ArrayList<CSMEvent>(events);
				events.clear();
				return drained;
			}
		}
	}

	private final Map<Integer, Queue> queues = new ConcurrentHashMap<Integer, Queue>();

	private final AtomicInteger lastNumber = new AtomicInteger(0);

	private EventListener() {
	}

	public static EventListener getEventListener() {
		return theListener;
	}

	/**
	 * @return the number of the new queue, from 1 up
	 */
	public int addListener(Class<? extends CSMEvent> eventClass, String filter) {
		Queue queue = new Queue(eventClass, filter);
		// incrementAndGet starts at 1, so 0 is never a queue number, and numbers are not reused
		// after a queue is removed.
		int number = lastNumber.incrementAndGet();
		// The queue is put in the map before it is registered, so postEvent and pollEvents can
		// already find it when the first events arrive.
		queues.put(number, queue);
		EventService.register(eventClass, filter, queue);
		Log.trace(this, "addListener", number + ": " + eventClass.getName() + (filter == null ? "" : " " + filter));
		return number;
	}

	/**
	 * Stops the queue collecting events and drops it; an unknown number is ignored.
	 */
	public void removeListener(int number) {
		// Removing first means a second call with the same number finds nothing and does not
		// unregister again; the same class and filter used to register are passed to unregister.
		Queue queue = queues.remove(number);
		if (queue != null) {
			EventService.unregister(queue.eventClass, queue.filter, queue);
		}
	}

	/**
	 * Puts the event in the queue with the number; an unknown number drops the event.
	 */
	public void postEvent(int number, CSMEvent event) {
		Queue queue = queues.get(number);
		if (queue != null) {
			queue.event(event);
		}
	}

	/**
	 * @return the events collected in the queue since the last poll, oldest first; none for an
	 *         unknown number
	 */
	public List<CSMEvent> pollEvents(int number) {
		Queue queue = queues.get(number);
		// An unknown number gets a new empty list rather than null.
		return queue == null ? new ArrayList<CSMEvent>() : queue.drain();
	}
}
