/*
 * Decides, once per session state check, whether to start an asynchronous load of the H1-H2
 * sequence for a session whose swap engine is an OpenSwapSequenceEngine. A load starts when that
 * sequence's HyperSwap configuration is already loaded, or when isReadyToBeLoaded finds the
 * session Prepared with OpenSwap managed and enabled. Access goes through a lazily created single
 * instance returned by getInstance.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.statesmgr.StateMgr;

public class OpenswapHelper {

	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static OpenswapHelper instance;
	
	private OpenswapHelper () {
		RMLog.log.info(this, "OpenswapHelper", "Constructor has been run successfully");
	}
	
	public static OpenswapHelper getInstance() {
		if (instance == null) {
			instance = new OpenswapHelper();
		}
		
		return instance;
	}
	
	public void runStateCheck(StateMgr session) {
		
		String METHOD_NAME = "runStateCheck";
		// Derived before the null check so the entry trace can still be written when session is
		// null, logging the name as null.
		String sessionName = (session == null ? null : session.getSessionName());

		RMLog.log.info(this, METHOD_NAME, "entry with sessionName = " + sessionName);
		if (session == null) {
			RMLog.log.error(this, METHOD_NAME, "StateMgr is null, exiting.");
			return;
		}
		
		// Only the fixed sequence name H1-H2 is examined; this method never considers other
		// sequences of the session.
		SwapEngine swapper = session.getSwapEngine("H1-H2");
		RMLog.log.trace(this, METHOD_NAME, "HSLoaded: " + session.hasHyperswapConfigBeenLoaded("H1-H2") + "|" + swapper.toString() );
		
		// Any other engine type skips loading and reaches only the final trace.
		if (swapper instanceof OpenSwapSequenceEngine) {
			// An already loaded configuration is loaded again on start. Otherwise a first load
			// happens only when isReadyToBeLoaded returns true.
			if (session.hasHyperswapConfigBeenLoaded("H1-H2")) {
				RMLog.log.trace(this, METHOD_NAME, "Session " + sessionName + " is Open HyperSwap & HSCAPABLE, do load");
				swapper.asyncLoadOnStart();
			} else {
				//The session is not HSCAPABLE, might be ready to be HSCAPABLE
				if (isReadyToBeLoaded(session)) {
					RMLog.log.trace(this, METHOD_NAME, "Session " + sessionName + " is Open HyperSwap and ready to be loaded.");
					swapper.asyncLoadOnStart();
				} else {
					RMLog.log.trace(this, METHOD_NAME, "Session " + sessionName + " is not ready to do a load.");
				}
			}
		} else {
			RMLog.log.trace(this, METHOD_NAME, "Not loading for " + sessionName);
		}
		
		RMLog.log.exit(this, METHOD_NAME);
		
	}
	
	protected boolean isReadyToBeLoaded(StateMgr sm) {
		String METHOD_NAME = "isReadyToBeLoaded";
		RMLog.log.entry(this, METHOD_NAME);
		
		try {
			// Options are looked up under the key OPENSWAP. A failed cast or a null along this
			// chain is caught below and yields false.
			OpenSwapOptions options = (OpenSwapOptions) sm.getCopyRules().getOptions().get("OPENSWAP");
			
			if (options == null) {
				RMLog.log.exit(this, METHOD_NAME, "No OpenSwap options.");
				return false;
			}
			
			// All four conditions must hold. For example, a Prepared session with OpenSwap managed
			// but not enabled skips this branch and returns false at the end.
			if ("Prepared".equals(sm.getState()) && !sm.hasHyperswapConfigBeenLoaded("H1-H2") && options.isOpenswapManaged() && options.isOpenswapEnabled()) {
				RMLog.log.exit(this, METHOD_NAME, "OpenSwap is managed and enabled.");
				return true;
			}
		} catch (Throwable t) {
			// Any failure, including an Error, is logged and treated as not ready.
			RMLog.log.exception(this, METHOD_NAME, t);
			return false;
		}
		
		//To reach here, the state or options did not allow a load
		RMLog.log.exit(this, METHOD_NAME, "Not managed and enabled.");
		return false;
	}
	
}
