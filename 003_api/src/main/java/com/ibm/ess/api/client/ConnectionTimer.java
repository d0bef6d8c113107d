/*
 * Daemon thread that sleeps while no timer runs, waits out the rest of the timeout once startTimer
 * records a start time, and then closes the monitor's connection with code 8. startTimer,
 * resetTimerNoWait and stopTimer change the shared state under the object's lock and notify the
 * thread, so it works out its wait again.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.Logger;

/**
 * Watches a connection while commands are outstanding. startTimer is called when a command is
 * sent; if no reply arrives (resetTimerNoWait) within the timeout the connection is closed with
 * CONNECTION_CODE_TIMEOUT, which completes the outstanding commands as lost.
 */
public class ConnectionTimer extends Thread {

	public static final int CONNECTION_CODE_TIMEOUT = 8;

	private final SocketConnectionMonitor monitor;
	private final long timeoutMs;
	/** Time the timer was started, or -1 while it is not running. */
	private long startedAt = -1;
	private boolean running = true;

	ConnectionTimer(SocketConnectionMonitor monitor, int timeoutSecs) {
		super("ConnTimer");
		setDaemon(true);
		this.monitor = monitor;
		// Multiplied as a long, so a large second count cannot overflow int arithmetic.
		this.timeoutMs = timeoutSecs * 1000L;
	}

	/**
	 * Starts the timeout unless it already runs for an earlier command.
	 */
	public synchronized void startTimer() {
		if (startedAt < 0) {
			startedAt = System.currentTimeMillis();
			notifyAll();
		}
	}

	/**
	 * Stops the timeout without waiting for the timer thread.
	 */
	public synchronized void resetTimerNoWait() {
		startedAt = -1;
		notifyAll();
	}

	public synchronized void stopTimer() {
		running = false;
		notifyAll();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				if (!running) {
					return;
				}
				try {
					if (startedAt < 0) {
						wait();
						continue;
					}
					// Time left of the timeout: started at 1000 ms with a 300000 ms timeout and
					// now at 250000 ms, 51000 ms remain.
					long left = startedAt + timeoutMs - System.currentTimeMillis();
					if (left > 0) {
						wait(left);
						continue;
					}
				} catch (InterruptedException e) {
					return;
				}
				// Cleared before the lock is released, so the next command starts a fresh timeout.
				// The close runs outside the lock, so startTimer and the other calls are not
				// blocked meanwhile.
				startedAt = -1;
			}
			Logger.warn(this, "run", "No reply within " + timeoutMs + " ms from " + monitor.getServerString());
			monitor.closeConnection(CONNECTION_CODE_TIMEOUT);
		}
	}
}
