/*
 * Sends a one-time initialization request through an IZOSCCWPipeWrapper on a background thread and
 * publishes the outcome as a shared return code and a connection event. getInitRoutine creates or
 * reuses the singleton, starts a named thread on it, waits until the started flag is set, sleeps a
 * fixed delay, then sets the finished flag. The run path sends request code 0, retries while the
 * reply is RC_ASCB_TRY_RECONN using a configurable count and interval, and clears the PLX-present
 * flag on other non-success replies. isInitStarted plus the initWait monitor keep attempts from
 * overlapping. resetInitialization puts all static state back to the not-yet-initialized values.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.tools.EnhancedAtomicBoolean;
import com.ibm.ess.api.tools.Logger;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ZOSInitRoutine implements Runnable {

	public static final long SDM_SLEEP_TIME_MS = 5000L;
	private static ZOSInitRoutine zosInitRoutine = null;
	/**
	 * Guards zosInitRoutine in getZOSInitRoutine and createZOSInitRoutine.
	 */
	private static Object zOSInitRoutineLock = "zOSInitRoutineLock";

	public static final int RETURN_CODE_NOT_YET_INITIALIZED = -4;
	public static final int RETURN_CODE_SENT_TO_SDM = -5;
	public static final int RETURN_CODE_SHUTDOWN = 0;

	/**
	 * Stays -4 until a request goes out, becomes -5 while it is outstanding, then holds the reply
	 * code.
	 */
	private static AtomicInteger returnCode = new AtomicInteger(RETURN_CODE_NOT_YET_INITIALIZED);
	/**
	 * Suffix for thread names: ZOSInitRoutine0, ZOSInitRoutine1, and so on.
	 */
	private static AtomicInteger threadID = new AtomicInteger(0);
	private static EnhancedAtomicBoolean initRoutineStarted = new EnhancedAtomicBoolean();
	private static EnhancedAtomicBoolean initRoutineFinished = new EnhancedAtomicBoolean();
	/**
	 * Cleared when the init reply is neither success nor try-reconnect.
	 */
	private static volatile boolean isPlxPresent = true;

	private final IZOSCCWPipeWrapper wrapper;

	/**
	 * True only while the init request and its retries are in flight.
	 */
	private static final AtomicBoolean isInitComplete = new AtomicBoolean(false);
	/**
	 * Held by makeSDMInitCall for a whole attempt; other callers block on initWait until the
	 * finally block releases it.
	 */
	private static final AtomicBoolean isInitStarted = new AtomicBoolean(false);
	private static final Object initWait = new Object();

	private static final int INIT_RETRY_COUNT_DEFAULT = 12;
	private static final String INIT_RETRY_COUNT_PROPERTY = "com.ibm.ess.api.client.zos.native.initRetryCount";
	private static final long INIT_RETRY_INTERVAL_DEFAULT = 5000; // milliseconds.
	private static final String INIT_RETRY_INTERVAL_PROPERTY = "com.ibm.ess.api.client.zos.native.initRetryInterval";

	private ZOSInitRoutine(final IZOSCCWPipeWrapper wrapper) {
		Logger.info(this, "constructor", "entry");
		this.wrapper = wrapper;
		Logger.info(this, "constructor", "exit");
	}

	@Override
	public void run() {
		Logger.info(this, "run", "entry");
		initializeSDM();
		Logger.info(this, "run", "exit");
	}

	private void initializeSDM() {
		// With z/OS not in use, marking started lets getInitRoutine stop waiting, and nothing is
		// sent.
		if (!ZOSCCWPipeWrapper.isUseZOSGlobally()) {
			initRoutineStarted.set(true);
			return;
		}

		// Only the first run after a reset sends the request; later runs on the same flag return
		// at once.
		if (initRoutineStarted.compareAndSet(false, true)) {
			makeSDMInitCall();
		}
	}

	private void makeSDMInitCall() {
		final String METHOD = "makeSDMInitCall()";
		Logger.info(this, METHOD, "SendzOSCommand has started");

		// Begin - Wait for possible Shutdown in progress to complete.
		//
		while (!isInitStarted.compareAndSet(false, true)) {
			try {
				Logger.info(this, METHOD, "Waiting for Shutdown in progress to complete...");
				// Rechecking under the monitor keeps a notifyAll between the outer check and
				// wait() from being missed.
				synchronized (initWait) {
					if (!isInitStarted.compareAndSet(false, true)) {
						initWait.wait();
					} else {
						break;
					}
				}
			} catch (InterruptedException e) {
				// Set interrupt flag.
				//
				Thread.currentThread().interrupt();
				Logger.exception(this, METHOD, e);
				// No request is sent and returnCode keeps its earlier value; the finally below is
				// not reached, so isInitStarted is not cleared here.
				return;
			}
		}
		// End - Wait for possible Shutdown in progress to complete.

		try {
			int retryCount = 0;
			final byte zRetBuf[] = new byte[64];

			final int initRequest = 0;
			int retVal;

			// Listeners see -5 before the blocking call so they know a request is in flight.
			returnCode.set(RETURN_CODE_SENT_TO_SDM);
			ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));

			isInitComplete.set(true);
			retVal = wrapper.sendzOSCommand(initRequest, zRetBuf.length, zRetBuf);

			// Retry while SDM asks to reconnect later.
			//
			if (retVal == ZOSSDMConstants.RC_ASCB_TRY_RECONN) {

				final Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
				final int maxRetries = PropertyReaderUtils.getProp(props, INIT_RETRY_COUNT_PROPERTY, INIT_RETRY_COUNT_DEFAULT);
				// With the defaults 12 and 5000 ms, the loop sleeps then resends; retryCount
				// reaches k after the k-th retry and continues while k < 12, so at most 12 retries
				// (13 calls) and about 60 s of sleeping. A maxRetries of 0 or 1 still gives one
				// retry.
				final long retryInterval = PropertyReaderUtils.getProp(props, INIT_RETRY_INTERVAL_PROPERTY, INIT_RETRY_INTERVAL_DEFAULT);

				do {
					try {
						Thread.sleep(retryInterval);
					} catch (InterruptedException ie) {
						// Set interrupt flag.
						//
						Thread.currentThread().interrupt();
						Logger.exception(this, METHOD, ie);
						// retVal keeps the last reply, which may still be RC_ASCB_TRY_RECONN.
						break;
					}

					retVal = wrapper.sendzOSCommand(initRequest, zRetBuf.length, zRetBuf);

				} while (retVal == ZOSSDMConstants.RC_ASCB_TRY_RECONN && ++retryCount < maxRetries);
			}

			isInitComplete.set(false);

			// A try-reconnect reply left after the retries keeps PLX marked present.
			if (retVal != ZOSSDMConstants.RC_ASCB_TRY_RECONN && retVal != ZOSSDMConstants.RC_SUCCESSFUL) {
				setPLXPresent(false);
			}

			returnCode.set(retVal);
			ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));

			Logger.info(this, METHOD, "sendzOSCommand has completed");
			Logger.info(this, METHOD, ZOSUtility. buildHexTraceStringNoTrailingZeroes(zRetBuf.length, zRetBuf));

		} finally {
			// Begin - Release wait for initialization.
			//
			synchronized (initWait) {
				// Runs even if sendzOSCommand throws, so waiting callers are always woken.
				isInitStarted.set(false);
				initWait.notifyAll();
			}
			// End - Release wait for initialization.
		}
	}

	protected static final ZOSInitRoutine getZOSInitRoutine() {
		synchronized (zOSInitRoutineLock) {
			return zosInitRoutine;
		}
	}

	protected static final ZOSInitRoutine createZOSInitRoutine(IZOSCCWPipeWrapper wrapper) {
		synchronized (zOSInitRoutineLock) {
			if (null == zosInitRoutine) {
				zosInitRoutine = new ZOSInitRoutine(wrapper);
			}
		}
		return zosInitRoutine;
	}

	public static final boolean doesInitRoutineExist() {
		return (getZOSInitRoutine() != null);
	}

	protected static final ZOSInitRoutine getInitRoutine(IZOSCCWPipeWrapper wrapper) {
		try {
			// A new thread starts on every call, but the compareAndSet in initializeSDM lets only
			// one per reset send the request.
			new Thread(createZOSInitRoutine(wrapper), "ZOSInitRoutine" + threadID.getAndIncrement()).start();
		} catch (IllegalThreadStateException itse) {
			// If start fails, the caller skips the startup delay and just loops until the finished
			// flag reports true.
			while (!initRoutineFinished.waitFor(true)) {
			}

			return getZOSInitRoutine();
		}

		while (!initRoutineStarted.waitFor(true)) {
		}
		// initRoutineStarted is set before the request is sent, so this fixed 5000 ms delay is
		// what keeps the caller from returning immediately; the reply may still be pending
		// afterwards.
		waitForSDMToFinishStartup();
		initRoutineFinished.set(true);
		return getZOSInitRoutine();
	}

	/**
	 * Gives SDM a fixed amount of time to finish starting up.
	 */
	private static void waitForSDMToFinishStartup() {
		try {
			Thread.sleep(getSDMSleepTime());
		} catch (InterruptedException e) { // Don't need to do anymore.
		}
	}

	// Time in milliseconds to wait for SDM to finish starting up.
	protected static long getSDMSleepTime() {
		return SDM_SLEEP_TIME_MS;
	}

	/**
	 * After this the next getInitRoutine builds a new instance and sends the request again; -4 is
	 * published as an event.
	 */
	public static final void resetInitialization() {
		ZOSCCWPipeWrapper.clearInstance();
		zosInitRoutine = null;
		initRoutineFinished.set(false);
		initRoutineStarted.set(false);
		returnCode.set(RETURN_CODE_NOT_YET_INITIALIZED);
		ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));
	}

	public static void setPLXPresent(boolean plxPresent) {
		ZOSInitRoutine.isPlxPresent = plxPresent;
	}

	public static boolean isPLXPresent() {
		return isPlxPresent;
	}

	public static int getReturnCode() {
		return returnCode.get();
	}

	public static boolean getInitComplete() {
		return isInitComplete.get();
	}

}
