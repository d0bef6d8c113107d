/*
 * Daemon thread that wakes every 30 seconds and calls connect on its socket connection monitor
 * when it reports no server connection; stopMonitor ends the loop.
 */
package com.ibm.ess.api.client;

/**
 * Reconnects a connection that was lost: while the monitor runs, a disconnected connection is
 * tried again every RECONNECT_INTERVAL_MS.
 */
public class ConnectionMonitor extends Thread {

	public static final int RECONNECT_INTERVAL_MS = 30000;

	private final SocketConnectionMonitor monitor;
	private boolean running = true;

	ConnectionMonitor(SocketConnectionMonitor monitor) {
		super("ConnMon");
		setDaemon(true);
		this.monitor = monitor;
	}

	public synchronized void stopMonitor() {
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
					wait(RECONNECT_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
				// Checked again after waking, because stopMonitor cuts the wait short and no
				// reconnect should follow.
				if (!running) {
					return;
				}
			}
			if (!monitor.isConnectedToServer()) {
				monitor.connect();
			}
		}
	}
}
