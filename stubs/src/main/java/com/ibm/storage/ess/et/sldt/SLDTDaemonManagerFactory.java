/*
 * Stand-in for the PST copier daemon library (outside code): hands out the one device manager and
 * the one transfer result manager of the daemon, and keeps its work directory, where each transfer
 * is noted in xfer.log.
 */
package com.ibm.storage.ess.et.sldt;

public class SLDTDaemonManagerFactory {

	private static final SLDTDaemonManagerFactory INSTANCE = new SLDTDaemonManagerFactory();
	private static volatile String workDir = ".";

	private final SLDTDaemonDeviceManager deviceManager = new SLDTDaemonDeviceManager();
	private final SLDTDaemonXferResultManager resultManager = new SLDTDaemonXferResultManager();

	private SLDTDaemonManagerFactory() {
	}

	public static SLDTDaemonManagerFactory getInstance() {
		return INSTANCE;
	}

	public static void setWorkDir(String dir) {
		workDir = dir;
	}

	static String getWorkDir() {
		return workDir;
	}

	public SLDTDaemonDeviceManager getDeviceManager() {
		return deviceManager;
	}

	public SLDTDaemonXferResultManager getResultManager() {
		return resultManager;
	}
}
