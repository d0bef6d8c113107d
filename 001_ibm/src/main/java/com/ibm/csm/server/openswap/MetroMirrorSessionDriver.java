package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.ops.BaseOperation;
import com.ibm.csm.server.openswap.ops.FreezeThawOperation;
import com.ibm.csm.server.openswap.ops.SwapRecoverOperation;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Used to drive the various actions needed to a sessions Metro Mirror sequences
 * 
 */
public class MetroMirrorSessionDriver implements IMetroMirrorDriver {

	private String sessionName;
	private String rolePairName;
	
	private static final String SESSION_LOCK_TIMEOUT_KEY = "openswap.lock.swapTimeoutInSecs";
    private static final int DEFAULT_LOCK_TIMEOUT = 90;
	/**
	 * Seconds to wait for the session lock during a swap, read from configuration with a default
	 * of 90.
	 */
	private int lockRequestTimeout = CSMConfiguration.get(SESSION_LOCK_TIMEOUT_KEY, DEFAULT_LOCK_TIMEOUT);

	/**
	 * Constructor
	 * 
	 * @param sessionName
	 * @param rolePairName
	 */
	public MetroMirrorSessionDriver(String sessionName, String rolePairName) {
		this.sessionName = sessionName;
		this.rolePairName = rolePairName;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.csm.server.openswap.IMetroMirrorDriver#recover()
	 */
	public CmdResult recover() {
		// The direction is read when recover is called and fixed into the operation.
		return runOperation(new SwapRecoverOperation(getSequenceDirection()), new Date());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.csm.server.openswap.IMetroMirrorDriver#suspend(Date)
	 */
	public CmdResult suspend(Date cmdDate) {
		return runOperation(new FreezeThawOperation(), cmdDate);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.csm.server.openswap.IMetroMirrorDriver#swap()
	 */
	public CmdResult swap() {
		// The sequence info is read before locking, so the direction used is the one seen at that
		// point.
		StateMgr session = getSessionStateManager();
		SequenceInfo info = session.getSequenceInfo(rolePairName);
		SessionLock lock = session.getSessionLock();
		boolean gotLock = false;

		try {
			// Lock it before executing swap
			gotLock = lock.tryLock(lockRequestTimeout, TimeUnit.SECONDS);

			// If the lock is not acquired within the timeout, no swap is run and IWNR5559E is
			// returned for the session.
			if (!gotLock) {
				Log.error(this, "swap", "Could not get the lock after " + lockRequestTimeout + " seconds!!!");
				RMCmdResult result = new RMCmdResult("IWNR5559E", new String[] {});
				result.setSession(sessionName);
				return result;
			}
			
			// Determine whether the swap is H1H2 or H2H1 based on the direction of the sequence
			String operationName;
			if (info.getSeqDirection() == true) {
				operationName = "HYPERSWAP_H1H2_OP";
			} else {
				operationName = "HYPERSWAP_H2H1_OP";
			}

			BaseOperation opToRun = new BaseOperation("HyperSwap") {
				@Override
				public String getStep() {
					return "INIT";
				}

				@Override
				public String getOperationName() {
					return operationName;
				}
			};

			return runOperation(opToRun, new Date());
		} catch (InterruptedException ie) {
			Log.exception(this, "swap", ie);
			RMCmdResult result = new RMCmdResult("IWNR2101E", new String[] {});
			result.setSession(sessionName);
			return result;
		} finally {
			// So long as we got the lock make sure to unlock
			if (gotLock) {
				lock.unlockSession();
			}
		}
	}
	
	/**
	 * Method used to actually run the operation itself and take the results
	 * and insert it into the RMCmdResult
	 * 
	 * @param operation
	 * @param cmdDate
	 * @return RMCmdResult
	 */
	protected CmdResult runOperation(BaseOperation operation, Date cmdDate) {
		Log.entry(this, "runOperation", operation);

		// Starts as the informational result and is overwritten only on error or warning.
		RMCmdResult rmCmdResult = new RMCmdResult("IWNR1041I", new String[] {operation.getCommandActionName(), rolePairName, sessionName});
		rmCmdResult.setSession(sessionName);

		SessionMgr sessionMgr = getSessionManager();
		StateMgr session = getSessionStateManager();

		try {
			OperationResult result = sessionMgr.runOperation(session, operation, cmdDate);

			CmdResult[] cmdResults = result.getResults().toArray(new CmdResult[0]);
			rmCmdResult.setResults(cmdResults);

			// Error takes precedence over warning when both are set.
			if (result.isError()) {
				rmCmdResult.setMsgKey("IWNR1040E");
			} else if (result.isWarning()) {
				rmCmdResult.setMsgKey("IWNR1046W");
			}
		} catch (RMOperationFatalException rmofe) {
			// A fatal failure still returns whatever sub-results the exception carries, marked as
			// an error.
			Log.exception(this, "recover", rmofe);
			rmCmdResult.setResults(rmofe.getCmdResults().toArray(new CmdResult[0]));
			rmCmdResult.setMsgKey("IWNR1040E");
		}

		Log.exit(this, "runOperation", rmCmdResult);
		return rmCmdResult;
	}
	
    /*
     * This method is used to retrieve the session manager.
     * It could be used by the test code to override and have a simulated
     * session manager.
     * 
     */
	protected SessionMgr getSessionManager() {
		return CSM.getCSM().getSessionManager();
	}

	/*
	 * This method is used to retrieve the session state manager.
     * It could be used by the test code to override and have simulated
     * pools and therefore locks
     * 
	 */
	protected StateMgr getSessionStateManager() {
		return StateMgr.getStateMgr(sessionName);
	}
	
	/**
	 * Used to retrieve the direction of the sequence from the session
	 * 
	 * @return boolean indicating direction
	 */
	protected boolean getSequenceDirection() {
		StateMgr stateMgr = getSessionStateManager();

		SequenceInfo sequenceInfo  = stateMgr.getSequenceInfo(rolePairName);
		return sequenceInfo.getSeqDirection();
	}

}
