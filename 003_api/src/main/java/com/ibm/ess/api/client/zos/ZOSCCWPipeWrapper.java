/*
 * Wraps a native routine that passes a command code and a byte buffer to the z/OS CCW pipe. The
 * static initializer loads the 64-bit or 31-bit native library once. A failed load that cannot be
 * recovered clears a global flag that marks z/OS as unusable. Callers get the single instance
 * through getInstance, which runs init on first creation, then call sendzOSCommand, which traces
 * the buffer around the native call and turns linkage or other errors into negative return codes.
 * clearInstance drops the instance, so the next getInstance builds and initialises a fresh one.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.tools.Logger;

public class ZOSCCWPipeWrapper implements IZOSCCWPipeWrapper {

	private static ZOSCCWPipeWrapper instance;
	/**
	 * Monitor and flag for the one-time library load done in the static initializer.
	 */
	private static final ZOSLibraryLoadedLock loadLibraryLock = new ZOSLibraryLoadedLock();
	/**
	 * Implemented in the ANTKCCWP library; calling it without a bound library raises
	 * UnsatisfiedLinkError, which sendzOSCommand handles.
	 */
	private native int pipeCCW(final int zCommand, final int BufLen, final byte[] zBuf);

	/**
	 * Starts true and is cleared by an unrecoverable library load failure or by a link error
	 * during a send; it is exposed through isUseZOSGlobally.
	 */
	private static boolean useZOSGlobally = true;

	static {
		Logger.info("ZOSCCWPipeWrapper", "<static-init>", "entry");
		try {
			synchronized (loadLibraryLock) {
				if (!loadLibraryLock.isLibraryLoaded()) {
					Logger.info("ZOSCCWPipeWrapper", "<static-init>", "before Loading ANTKCCWP");
					if (is64BitMode()) {
						System.loadLibrary("ANTKCCWP64");
					} else {
						System.loadLibrary("ANTKCCWP");
					}
					loadLibraryLock.setLibraryLoad(true);
					Logger.info("ZOSCCWPipeWrapper", "<static-init>", "Loaded ANTKCCWP successfully");
				}
			}
		} catch (final UnsatisfiedLinkError e) {
			Logger.exception("ZOSCCWPipeWrapper", "<static-init>", e);
			
			// When the library is already bound in another class loader the flag is left set,
			// because that case counts as recoverable.
			if (e.getMessage().matches(".*already loaded in another classloader.*")){
				Logger.info("ZOSCCWPipeWrapper", "<static-init>", "Can recover from exception");
			} else {
			    // the native library is unreachable, so flag z/OS as unusable
			    ZOSCCWPipeWrapper.setUseZOSGlobally(false);		
			}
			
			Logger.info("ZOSCCWPipeWrapper", "<static-init>", "ERROR Loading ANTKCCWP");
		}
		Logger.info("ZOSCCWPipeWrapper", "<static-init>", "exit");

	}

	private ZOSCCWPipeWrapper() {

	}

	protected void init() {
		// Hands the new instance to ZOSInitRoutine; getInstance calls this once for each instance
		// it creates.
		ZOSInitRoutine.getInitRoutine(this);
	}

	public int sendzOSCommand(final int zCommand, final int BufLen, final byte[] zBuf) {
		Logger.debug(this, "sendzOSCommand", "entry");
		int retVal;
		try {

			// Traces at most the first 28 bytes at info level, so a 10-byte buffer is shown whole
			// and a 4096-byte one is cut to 28. The full buffer is traced only when debug is on.
			Logger.info(this, "sendzOSCommand",
					"Input: zCommand = " + zCommand + ", BufLen = " + BufLen + ", 28 bytes: "
							+ ZOSUtility.buildHexTraceStringNoTrailingZeroes(Math.min(zBuf.length, 28), zBuf));

			if (Logger.debugEnabled())
				Logger.debug(this, "sendzOSCommand",
						"Input: zBuf = " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(zBuf.length, zBuf));
			retVal = this.pipeCCW(zCommand, BufLen, zBuf);

			// The buffer is traced again so the log shows its contents as they stand once the
			// native code returns.
			Logger.info(this, "sendzOSCommand",
					"Output: zCommand = " + zCommand + ", returnValue = " + retVal + ", BufLen = " + BufLen
							+ ", 28 bytes: "
							+ ZOSUtility.buildHexTraceStringNoTrailingZeroes(Math.min(zBuf.length, 28), zBuf));
			if (Logger.debugEnabled())
				Logger.debug(this, "sendzOSCommand",
						"Output: zBuf = " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(zBuf.length, zBuf));

		} catch (final UnsatisfiedLinkError e) {
			Logger.exception(this, "sendZOSCommand", e);
			// A link error means the native routine cannot be reached, so z/OS use is switched off
			// for every caller and -1 is returned.
			ZOSCCWPipeWrapper.setUseZOSGlobally(false);
			StringBuffer message = new StringBuffer("");
			message.append(e.toString() + "\n");
			for (int i = 0; i < e.getStackTrace().length; i++) {
				message.append(e.getStackTrace()[i].toString() + "\n");
			}
			Logger.error(this, "sendZOSCommand", "ERROR finding pipeCCW" + message);
			retVal = -1;
			Logger.info(this, "sendzOSCommand", "exit retVal = " + retVal);
			return retVal;
		} catch (final Throwable e) {
			StringBuffer message = new StringBuffer("");
			message.append(e.toString() + "\n");
			for (int i = 0; i < e.getStackTrace().length; i++) {
				message.append(e.getStackTrace()[i].toString() + "\n");
			}
			Logger.error(this, "sendZOSCommand", "ERROR in pipeCCW" + message);
			// Any other failure returns -3 and leaves the global flag unchanged, so later sends
			// are still attempted.
			retVal = -3;
			Logger.info(this, "sendzOSCommand", "exit retVal = " + retVal);
			return retVal;

		}

		return retVal;

	}

	/**
	 * Synchronized so that concurrent first calls create and initialise exactly one instance; init
	 * runs before the instance is returned.
	 */
	public static synchronized IZOSCCWPipeWrapper getInstance() {
		if (ZOSCCWPipeWrapper.instance == null) {
			ZOSCCWPipeWrapper.instance = new ZOSCCWPipeWrapper();
			ZOSCCWPipeWrapper.instance.init();
			return instance;
		} else {
			return ZOSCCWPipeWrapper.instance;
		}
	}

	public static void setUseZOSGlobally(final boolean useZOSGlobally) {
		ZOSCCWPipeWrapper.useZOSGlobally = useZOSGlobally;
	}

	public static boolean isUseZOSGlobally() {
		return ZOSCCWPipeWrapper.useZOSGlobally;
	}

	private static class ZOSLibraryLoadedLock {
		private boolean hasLibraryLoaded;

		public ZOSLibraryLoadedLock() {
			super();
			this.hasLibraryLoaded = false;
		}

		synchronized boolean isLibraryLoaded() {
			return this.hasLibraryLoaded;
		}

		synchronized void setLibraryLoad(final boolean loaded) {
			this.hasLibraryLoaded = loaded;
		}
	}

	private static boolean is64BitMode() {
		final String METHOD = "is64BitMode()";
		// the JVM data model decides which native library variant is loaded
		final String prop = System.getProperty("sun.arch.data.model");
		// Only "64", ignoring case and surrounding spaces, selects ANTKCCWP64; a missing property
		// or "32" selects ANTKCCWP.
		if (prop != null && prop.trim().equalsIgnoreCase("64")) {
			Logger.info("ZOSCCWPipeWrapper", METHOD, prop + ", using 64 bit ANTKCCWP");
			return true;
		} else {
			Logger.info("ZOSCCWPipeWrapper", METHOD, prop + ", using 31 bit ANTKCCWP");
			return false;
		}
	}

	/**
	 * After this call, the next getInstance builds a new wrapper and runs init again.
	 */
	protected synchronized static void clearInstance() {
		ZOSCCWPipeWrapper.instance = null;
	}

	public int sendzOSCommand(int zCommand, int bufLen, int inputLen, byte[] zBuf) {
		// inputLen is ignored; the call is delegated to the three-argument form
		return sendzOSCommand(zCommand, bufLen, zBuf);
	}

}
