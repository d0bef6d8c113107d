/*
 * Passes connection status changes on to registered listeners. eventOccurred starts a new thread
 * for each event, and that thread calls triggerEvent on the shared static instance. Listeners
 * therefore run off the caller's thread, and two quick events may be delivered in either order.
 * triggerEvent remembers the last significant reason so that the extra log callback fires only
 * when the reported status actually changes.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.tools.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ZOSConnectionEventManager {

	private static final ZOSConnectionEventManager instance = new ZOSConnectionEventManager();
	private Set<ConnectionStatusListener> listeners;
	
	private ConnectionErrorReason lastReason;

	public ZOSConnectionEventManager() {
		// The synchronized set makes add and remove thread-safe; iteration still needs the
		// explicit lock taken in triggerEvent.
		this.listeners = Collections.synchronizedSet(new HashSet<ConnectionStatusListener>());
		this.lastReason = null;
	}

	public static ZOSConnectionEventManager getInstance() {
		return ZOSConnectionEventManager.instance;
	}

	public void registerListener(final ConnectionStatusListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(final ConnectionStatusListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}

	}

	/**
	 * Invoking this method signals to the connection event manager that something of relevance
	 * changed.
	 *
	 *
	 * @param reason
	 *            The new status of the connection.
	 */
	public static void eventOccurred(final ConnectionErrorReason reason) {
		final NotificationHelper helper = new NotificationHelper(reason);
		// Returns at once without waiting for any listener to run.
		new Thread(helper, "ZOSConnectionEventManager").start();
	}

	private void triggerEvent(final ConnectionErrorReason reason) {
		// Holding the set's lock for the whole pass keeps iteration consistent, and it blocks
		// registerListener and removeListener until every listener has returned.
		synchronized (this.listeners) {
			if (this.listeners.isEmpty()) {
				// nobody has registered yet, so the event is dropped
				Logger.info(this, "triggerEvent", "no listeners");
				return;
			}
			
			// check if we need to log here or not
			boolean logMessage;
			switch (reason) {
			// These transitional states neither log nor change lastReason.
			case UPDATING:
			case CONNECTING: 
			case RECONNECTING: 
			case CLOSED: {
				logMessage = false;
			}
				break;
			case CONNECTED: {
				logMessage = false;
				this.lastReason = reason;
			}
				break;
			case PATH_NOW_ACCESSIBLE: {
				logMessage = true;
				this.lastReason = reason;
			}
			break;
			default: {
				// For any other reason, logging happens only when an earlier reason is recorded
				// and differs. After CONNECTED, a reason R logs and a second R does not; R as the
				// first recorded reason does not log.
				logMessage = (this.lastReason != null && this.lastReason != reason) ? true : false;
				this.lastReason = reason;
			}
				
			}
			
			Logger.info(this, "triggerEvent", "Event with status:" + reason);
			
			for (final ConnectionStatusListener current : this.listeners) {
				current.connectionStatusChanged(reason);
				if (logMessage) {
					current.logConnectionStatusChanged(reason);
				}
			}
		}
	}

	private static class NotificationHelper implements Runnable {

		private final ConnectionErrorReason reason;

		public NotificationHelper(final ConnectionErrorReason reason) {
			this.reason = reason;
		}

		public void run() {
			ZOSConnectionEventManager.getInstance().triggerEvent(this.reason);
		}

	}

}
