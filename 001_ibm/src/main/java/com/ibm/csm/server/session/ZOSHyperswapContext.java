package com.ibm.csm.server.session;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the cached HyperSwap direction and the load-state flags for one session and sequence. Only
 * retryLoad is atomic; the accessors of the other fields take no lock.
 */
public class ZOSHyperswapContext {

	private final String sessionName;
	private final String sequenceName;
	private boolean cachedHyperswapDirection;
	/**
	 * Callers that need the direction and its validity flag to agree should hold this monitor
	 * around both reads or both writes.
	 */
	private final Object directionLock = new Object();
	/**
	 * Starts false, so the cached direction counts as unset until it is marked valid.
	 */
	private boolean isCachedHyperSwapDirectionValid = false;
	private boolean hasLockDuringLoad = false;
	/**
	 * Starts true.
	 */
	private AtomicBoolean retryLoad = new AtomicBoolean(true);

	protected ZOSHyperswapContext(String sessionName, String sequenceName){
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}
	
	/**
	 * Retrieve the cached direction of the hyperswap.
	 * @return
	 */
	public boolean isHyperswapDirection(){
		return cachedHyperswapDirection;
	}
	
	/**
	 * Used to set the cachedHyperswapDirection;
	 * @param cachedHyperswapDirection
	 */
	public void setCachedHyperswapDirection(boolean cachedHyperswapDirection){
		this.cachedHyperswapDirection = cachedHyperswapDirection;
	}
	
	/**
	 * Will return the lock that is associated with the hyperswapdirection. This can 
	 * be used to ensure we get a consistent state when use this boolean.
	 * @return
	 */
	public Object getDirectionLock(){
		return this.directionLock;
	}
	
	/**
	 * Will return the sessionName associated with this ZOSHyperswapContext
	 * @return
	 */
	public String getSessionName(){
		return this.sessionName;
	}
	
	/**
	 * Will return a boolean that indicates whether the hyperswapDirection is valid.
	 * @return
	 */
	public boolean isCachedHyperSwapDirectionValid(){
		return this.isCachedHyperSwapDirectionValid;
	}
	
	/**
	 * Will set the boolean for the direction to valid or not
	 * @param isCachedHyperSwapDirectionValid
	 */
	public void setCachedHyperSwapDirectionValid(boolean isCachedHyperSwapDirectionValid){
		this.isCachedHyperSwapDirectionValid = isCachedHyperSwapDirectionValid;
	}
	
	/**
	 * This method will set boolean which indicates whether the load attempt somehow acquired the 
	 * locks & resource while we were attempting to load it.
	 * @param hasLockDuringLoad
	 */
	public void setHasLockDuringLoad(boolean hasLockDuringLoad) {
		this.hasLockDuringLoad = hasLockDuringLoad;
	}
	
	/**
	 * Will indicate whether a lock was acquired inside this context during the load.
	 * @return
	 */
	public boolean hasLockDuringLoad(){
		return this.hasLockDuringLoad;
	}

	public boolean isRetryLoad() {
		return retryLoad.get();
	}
	
	public void setRetryLoad(boolean retryLoad) {
		this.retryLoad.set(retryLoad);
	}

	/**
	 * Will return the ZOSID for this context's session using the provided StateMgr
	 * 
	 * @param sec
	 * @return the ZOSID, or null if no connection was found
	 */
	public ZOSID getZOSID(StateMgr sec) { 
		String METHOD = "getZOSID(StateMgr)";

		// Uses the caller's StateMgr instead of looking one up. Returns null and logs at info
		// level when no z/OS connection is found for the sysplex.
		IZOSConnectionMonitor monitor = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sec);
		if (monitor != null)
			return monitor.getID();
		else {
			RMLog.log.info(this, METHOD, "monitor was null for session: " + sessionName);
			return null; // we probably can't connect to z/OS for some reason like CONFIG error or the like.
		}
	}

	/**
	 * Will return the ZOSID for this context's session using the session's StateMgr
	 * 
	 * @return the ZOSID, or null if no connection was found
	 */
	public ZOSID getZOSID() {
		String METHOD = "getZOSID";
		// Same as getZOSID(StateMgr), but resolves the StateMgr from the session manager on each
		// call.
		StateMgr sec = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
		IZOSConnectionMonitor monitor = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sec);
		if (monitor != null)
			return monitor.getID();
		else {
			RMLog.log.info(this, METHOD, "monitor was null for session: " + sessionName);
			return null; // we probably can't connect to z/OS for some reason like CONFIG error or the like.
		}
	}
	
	public String getSequenceName(){
		return this.sequenceName;
	}
	
}
