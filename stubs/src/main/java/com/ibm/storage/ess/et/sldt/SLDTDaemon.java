/*
 * Stand-in for the PST copier daemon library (outside code): starts and stops the daemon thread of
 * a service, which runs a transfer cycle right away (startNow) and then once per transfer window.
 */
package com.ibm.storage.ess.et.sldt;

public final class SLDTDaemon {

	private SLDTDaemon() {
	}

	public static void run(final SLDTDaemonService service) {
		synchronized (service) {
			if (service.thread != null && service.thread.isAlive()) {
				return;
			}
			service.thread = new Thread("SLDTDaemon") {
				public void run() {
					try {
						if (!service.isStartNow()) {
							Thread.sleep(service.windowMillis());
						}
						while (!isInterrupted()) {
							service.transferAll();
							Thread.sleep(service.windowMillis());
						}
					} catch (InterruptedException e) {
						// stopped
					}
				}
			};
			service.thread.setDaemon(true);
			service.thread.start();
		}
	}

	public static void stop(SLDTDaemonService service) {
		synchronized (service) {
			if (service.thread != null) {
				service.thread.interrupt();
				service.thread = null;
			}
		}
	}
}
