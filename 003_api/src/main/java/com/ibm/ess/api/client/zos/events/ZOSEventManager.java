package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Event manager for z/OS.
 *
 */

public final class ZOSEventManager extends Thread {
    private static final int GET_RESULTS_FC = 25;
    private static final String GET_PCI_NAME = "GetPCI";
    /** The time to wait between polls for events. */
    public static final int EVENT_POLL_INTERVAL_TIME = 1000; //millisec
    /** This is the size of the buffer to pass to the get events command. */
    public static final int BUFFER_SIZE = 246784;
    // This is set to one hour's worth.  The status checker will run once an hour.
    private static final int STATUS_QUERY_INTERVAL_TIME = 3600;

    private final Object STARTED_ALL_LOCK = new Object();
    private boolean startedAll = false;
    /**
     * Guards threadRunning and is the monitor that waitBetweenPolling sleeps on, so notifyAll in
     * shutdown ends a pending wait at once.
     */
    private final Object WAIT_LOCK = new Object();
    private final IZOSCCWPipeWrapper ccwPipeWrapper;
    /**
     * Hashtable makes each get, put and remove atomic. handleEventLostEvent and reset lock the map
     * itself to hold it across several steps.
     */
    private Map<String, ZOSSocketCommunicationHandler> zosSocketCommunicationHandlers = new Hashtable<String, ZOSSocketCommunicationHandler>();
    private final ZOSEventRegistrationMgr eventRegistrationMgr;
    private boolean threadRunning = false;
    private final boolean issueGetPCI;
    /**
     * Reused for every poll. It serves as both the request and the response buffer of the GetPCI
     * command.
     */
    private final byte[] results = new byte[BUFFER_SIZE];

    /**
     * Creates the manager and starts the polling thread if GetPCI should be issued.
     * Default polling time is set to 1 second.
     * @param wrapper the JNI Wrapper to use.
     * @param issueGetPCI whether the GetPci should be issued.
     */
    public ZOSEventManager(IZOSCCWPipeWrapper wrapper, boolean issueGetPCI) {
	// Set before start() so the loop condition already holds when the thread begins.
	synchronized (WAIT_LOCK) {
	    threadRunning = true;
	}
	this.issueGetPCI = issueGetPCI;
	this.ccwPipeWrapper = wrapper;
	this.eventRegistrationMgr = new ZOSEventRegistrationMgr(wrapper);
	// Without GetPCI the thread is never started, so this object never polls.
	if (this.issueGetPCI) {
	    start();
	}
    }

    /**
     * Adds a socket communication handler.
     * @param socketCommunicationHandler the socket communication handler.
     * @param element the storage system the element is for.
     */
    public void addZOSSocketCommunicationHandler(ZOSSocketCommunicationHandler socketCommunicationHandler, ZOSStorageSystemElement element) {
	String METHOD_NAME = "addZOSSocketCommunicationHandler";
	try {
	    if (zosSocketCommunicationHandlers.get(element.getESSName()) != null) {
		Logger.info(this, METHOD_NAME, "Duplicate registration: " + element.getESSName());
		return;
	    }

	    int rc = 0;
	    // Only the first handler triggers registration for ALL storage systems; later ones rely on
	    // it, and rc stays 0 for them.
	    synchronized (STARTED_ALL_LOCK) {
		if (!startedAll) {
		    rc = eventRegistrationMgr.registerForAllEvents();
		    this.eventRegistrationMgr.resumeEvents();
		}
	    }

	    if (rc == 0) {
		startedAll = true;
		zosSocketCommunicationHandlers.put(element.getESSName(), socketCommunicationHandler);
	    } else {
		Logger.error(this, METHOD_NAME, "Unexpected return code from registration: " + rc);
	    }
	} catch (UnsupportedEncodingException uee) {
	    Logger.exception(this, METHOD_NAME, uee);
	}
    }

    /**
     * Removes a socket communication handler.
     * @param element the storage system associated with the socket communication handler to remove.
     */
    public void removeZOSSocketCommunicationHandler(ZOSStorageSystemElement element) {
	String METHOD_NAME = "removeZOSSocketCommunicationHandler";
	try {
	    if (zosSocketCommunicationHandlers.get(element.getESSName()) == null) {
		Logger.info(this, METHOD_NAME, "Duplicate deregistration: " + element.getESSName());
		return;
	    }
	    // Only this element is deregistered. On a non-zero rc the handler stays in the map and
	    // keeps receiving events.
	    int rc = this.eventRegistrationMgr.deregisterForStorageSystems(new ZOSStorageSystemElement[] {element});
	    if (rc == 0) {
		zosSocketCommunicationHandlers.remove(element.getESSName());
	    } else {
		Logger.error(this, METHOD_NAME, "Unexpected return code from deregistration: " + rc);
	    }
	} catch (UnsupportedEncodingException uee) {
	    Logger.exception(this, METHOD_NAME, uee);
	}
    }

    /**
     * Polls for events and dispatches them to their handlers.
     * Terminates on shutdown.
     */
    @Override
    public void run() {
	String METHOD_NAME = "run";
	Logger.entry(this, METHOD_NAME, "");
	int count = 0;
	while (isThreadRunning()) {
	    try {
		if (!zosSocketCommunicationHandlers.isEmpty()) {
		    // Zero-filled each time so bytes from the previous response cannot be read as part of
		    // the next one.
		    Arrays.fill(results, (byte) 0);

		    // The command name goes at offset 0 in EBCDIC (Cp1047). The pipe writes its response
		    // into the same buffer, which ZOSGetEventsResponse then parses.
		    byte[] nameBytes = GET_PCI_NAME.getBytes("Cp1047");
		    System.arraycopy(nameBytes, 0, results, 0, nameBytes.length);

		    int rc = this.ccwPipeWrapper.sendzOSCommand(GET_RESULTS_FC, results.length, results);
		    // On rc 0 the loop polls again without waiting, so queued events drain without a
		    // one-second pause each.
		    if (rc == 0) {
			handleEvents(new ZOSGetEventsResponse(results));
		    } else if (rc == 982) {
			waitBetweenPolling();
		    } else if (rc == 100) {
			// Ends the loop without clearing threadRunning.
			break;
		    } else {
			Logger.error(this, METHOD_NAME, "Unexpected Return Code " + rc);
			waitBetweenPolling();
		    }
		} else {
		    waitBetweenPolling();
		}
		// Counts loop passes, not seconds. After 3601 passes the status query runs and count drops
		// back to 1. Passes with rc 0 do not wait, so the query can come sooner than an hour.
		count++;
		if (count > STATUS_QUERY_INTERVAL_TIME) {
		    eventRegistrationMgr.getEventStatus();
		    count = count - STATUS_QUERY_INTERVAL_TIME;
		}
	    } catch (Throwable t) {
		Logger.exception(this, METHOD_NAME, t);
		waitBetweenPolling();
	    }

	}
	Logger.exit(this, METHOD_NAME, "");
    }

    private boolean isThreadRunning() {
	boolean threadRunning;
	synchronized (WAIT_LOCK) {
	    threadRunning = this.threadRunning;
	}
	return threadRunning;
    }

    /**
     * Takes the response from the get entries command and sends the events to the appropriate event helper.
     * @param eventsResponse the get events response.
     * @throws UnsupportedEncodingException
     */
    public void handleEvents(ZOSGetEventsResponse eventsResponse) throws UnsupportedEncodingException {
	String METHOD_NAME = "handleEvents";
	int rc = eventsResponse.getReturnCode();
	Logger.debug(this, METHOD_NAME, "Entry: rc = " + rc + ", # events = " + Integer.toString(eventsResponse.getNumberOfEntries()));
	if (rc == 0) {
	    ZOSEventElement[] events = eventsResponse.getEvents();
	    for (int i = 0; i < events.length; i++) {
		ZOSEventElement event = events[i];
		if (Logger.debugEnabled()) {
		    Logger.debug(this, METHOD_NAME, event.toString());
		}
		ZOSSocketCommunicationHandler handler = zosSocketCommunicationHandlers.get(event.getESSName());
		if (handler != null) {
		    if (Logger.debugEnabled()) {
			Logger.debug(this, METHOD_NAME, "Handler Found for: " + event.getESSName());
		    }
		    // Assumes the handler's API client is a ZOSAPIClient.
		    IZOSEventHelper eventHelper = ((ZOSAPIClient)handler.getApiClient()).getEventHelper();
		    if (eventHelper != null) {
			eventHelper.handleEvent(handler.getEventHandler(), event.getESSName(), event.getLSS(), event.getCCA());
		    } else {
			Logger.warn(this, METHOD_NAME, "No event helper for: " + event.getESSName());
		    }
		} else {
		    if (Logger.debugEnabled()) {
			Logger.debug(this, METHOD_NAME, "No Handler Found for: " + event.getESSName());
		    }
		}
	    }
	} else if (rc == 983) {
	    // rc 983 in the response header leads to an EventLostEvent for every handler instead of
	    // per-event routing.
	    handleEventLostEvent();
	}
	Logger.debug(this, METHOD_NAME, "Exit");
    }

    private void waitBetweenPolling() {
	String METHOD_NAME = "waitBetweenPolling";
	synchronized (WAIT_LOCK) {
	    try {
		WAIT_LOCK.wait(EVENT_POLL_INTERVAL_TIME);
	    } catch (InterruptedException e) {
		Logger.exception(this, METHOD_NAME, e);
	    }
	}
    }

    /**
     * Shuts down the event manager.
     */
    public void shutdown() {
	String METHOD_NAME = "shutdown";
	// Everything happens under WAIT_LOCK, so a woken poller sees threadRunning false and exits on
	// its next check.
	synchronized (WAIT_LOCK) {
	    threadRunning = false;
	    try {
		this.eventRegistrationMgr.deregisterForAllEvents();
	    } catch (UnsupportedEncodingException uee) {
		Logger.exception(this, METHOD_NAME, uee);
	    }
	    zosSocketCommunicationHandlers.clear();
	    WAIT_LOCK.notifyAll();
	}
    }

    private void handleEventLostEvent() throws UnsupportedEncodingException {
	// Purge first and resume last, so handlers are told of the loss between the two. Locking the
	// map blocks adds, removes and lookups while they are notified.
	this.eventRegistrationMgr.purgeEvents();
	synchronized (zosSocketCommunicationHandlers) {
	    Collection<ZOSSocketCommunicationHandler> handlers = zosSocketCommunicationHandlers.values();
	    Iterator<ZOSSocketCommunicationHandler> itr = handlers.iterator();
	    while (itr.hasNext()) {
		ZOSSocketCommunicationHandler handler = itr.next();
		Event eventLostEvent = new EventLostEvent(new byte[0], (short) 4);
		handler.getEventHandler().eventOccured(eventLostEvent);
	    }
	}
	this.eventRegistrationMgr.resumeEvents();
    }

    /**
     * Resets the state of the event manager by re-registering for all events if any handlers are registered.
     */
    public void reset() {
	String METHOD = "reset";
	// Lock order is the map, then STARTED_ALL_LOCK. Taking them in the reverse order elsewhere
	// could deadlock.
	synchronized (zosSocketCommunicationHandlers) {
	    if (!zosSocketCommunicationHandlers.isEmpty()) {
		synchronized (STARTED_ALL_LOCK) {
		    try {
			// Registers again even if startedAll is already true. startedAll then reflects this
			// call's result.
			int rc = eventRegistrationMgr.registerForAllEvents();
			this.eventRegistrationMgr.resumeEvents();
			if (rc != 0) {
			    Logger.error(this, METHOD, "Unexpected return code from registration: " + rc);
			    startedAll = false;
			} else {
			    Logger.info(this, METHOD, "Re-registered for events");
			    startedAll = true;
			}
		    } catch (UnsupportedEncodingException e) {
			Logger.exception(this, METHOD, e);
		    }
		}
	    }
	}

    }

}
