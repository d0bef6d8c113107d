/*
 * Runs a daemon thread that polls the z/OS connection of one ZOSID. While commands are outstanding
 * it calls ZOSResultsProcessor again at once whenever results arrived, and otherwise waits 250 ms.
 * With nothing outstanding it waits 1000 ms. stopThread clears the flag and notifies, which ends a
 * pending wait at once.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.Logger;

/**
 * Watches the commands outstanding on one z/OS connection and has their results fetched: every
 * POLL_INTERVAL_MS while commands are outstanding, otherwise every IDLE_INTERVAL_MS.
 */
public class ZOSStatusMonitor extends Thread {

	public static final long POLL_INTERVAL_MS = 250;
	public static final long IDLE_INTERVAL_MS = 1000;

	private final ZOSResultsProcessor resultsProcessor;
	private final ZOSID zosid;
	private boolean running = true;

	public ZOSStatusMonitor(ZOSResultsProcessor resultsProcessor, ZOSID zosid) {
		super("ZOSStatusMonitor:" + zosid.getRepresentation());
		setDaemon(true);
		this.resultsProcessor = resultsProcessor;
		this.zosid = zosid;
	}

	@Override
	public void run() {
		while (isRunning()) {
			boolean outstanding = false;
			try {
				IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
				outstanding = conn != null && conn.isConnected() && !conn.getZOSOutstandingCommandIds().isEmpty();
				// The continue skips the wait, so a busy queue is drained without delay.
				if (outstanding && resultsProcessor.processResults() > 0) {
					// more results may be waiting
					continue;
				}
			} catch (RuntimeException e) {
				// A runtime failure is logged, and the loop goes on to the wait instead of ending
				// the thread.
				Logger.exception(this, "run", e);
			}
			// running is checked under the same lock that stopThread uses, before and after the
			// wait, so a stop during the wait returns without another poll.
			synchronized (this) {
				if (!running) {
					return;
				}
				try {
					wait(outstanding ? POLL_INTERVAL_MS : IDLE_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
				if (!running) {
					return;
				}
			}
		}
	}

	private synchronized boolean isRunning() {
		return running;
	}

	public synchronized void stopThread() {
		running = false;
		notifyAll();
	}
}
