/*
 * Runs one swap attempt as a fixed sequence in which each step reads flags left by earlier steps:
 * quiesce records success and a consistency time, recover runs only after a successful quiesce,
 * and swap runs only while the result is still successful and recover succeeded. The shared result
 * starts as a success message and, on failure, has its key overwritten or is replaced by the
 * recover result. The flags are never reset, so a second doSwap call starts from the first
 * attempt's state.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.TimeoutException;

import java.util.Date;

/**
 * Handles the details of a swap request: quiesces I/O, suspends and
 * recovers the session, then swaps, resuming I/O if no swap happened.
 * 
 */
public class SwapHandler {
	private IOCommandHandler io;
	
	private IMetroMirrorDriver mm;
	
	private boolean quiesced = false;
	
	private boolean swapped = false;
	
	/**
	 * Whether or not the recover of the session succeeded
	 */
	private boolean recovered = false;
	
	/**
	 * Current result of the session manipulation
	 */
	private CmdResult result;
	
	private OpenSwapSession<? extends Pair> session;
	
	/**
	 * Time at which I/O was successfully quiesced.
	 */
	private Date consistencyTimestamp = null;
	
	public SwapHandler(OpenSwapSession<? extends Pair> session, IOCommandHandler io) {
		this.session = session;
		this.io = io;
		
		this.mm = session.getMetroMirrorDriver();
		
		result = new CmdResult("IWNR5502I", new String[] { session.getName() });
	}

	public CmdResult doSwap() {
		Log.entry(this,"doSwap");
		Log.trace(this,"doSwap","Increasing thread priority");
		// The raised priority is set back to NORM_PRIORITY afterwards, not to whatever priority
		// the thread had before.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2);
		quiesce();
		suspend();
		recover();
		swap();
		// I/O is resumed only when neither recover nor swap succeeded; if recover succeeded but
		// swap failed, I/O stays quiesced.
		if (!swapped && !recovered) {
			Log.warning(this,"doSwap","Not swapped - resuming I/O");
			resume();
		}
		Log.trace(this,"doSwap","Setting thread priority back to normal");
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		Log.exit(this,"doSwap",result);
		return result;
	}
	
	protected void quiesce() {
		try {
			quiesced = io.quiesce();
			if (!quiesced) {
				result.setMsgKey("IWNR5532E");
			} else {
				consistencyTimestamp = new Date();
			}
		} catch (TimeoutException timeoutex) {
			quiesced = false;
			result.setMsgKey("IWNR5550E");
		} catch (ConnectionException connex) {
			quiesced = false;
			result.setMsgKey("IWNR5534E");
		}
	}
	
	protected void suspend() {
		// Suspend runs even when quiesce failed, then using the current time instead of a
		// consistency time.
		Date timestamp = consistencyTimestamp;
		if (timestamp == null) {
			timestamp = new Date();
		}
		mm.suspend(timestamp);
	}
	
	protected void recover() {
		if (!quiesced) {
			/*
			 * Without quiesced I/O the session must not be recovered
			 * and marked ready to swap.
			 */
			Log.warning(this,"recover","Quiesce command failed. Not issuing recover to the session.");
			return;
		}
		CmdResult recoverResult = mm.recover();
		if (recoverResult.isSuccessful()) {
			recovered = true;
		} else {
			result = recoverResult;
		}
	}
	
	protected void swap() {
		if (! result.isSuccessful() || ! recovered) {
			Log.warning(this,"swap","Recover was not successful ... not issuing swap");
			return;
		}
		try {
			swapped = io.swap();
			// Pairs are updated whenever io.swap returns, even if it reported no swap.
			if (consistencyTimestamp != null) {
				session.getConfigurationHandler().updatePairsAfterSwap(consistencyTimestamp);
			} else {
				Log.warning(this,"swap","Consistency timestamp is null!!");
			}
			if (!swapped) {
				result.setMsgKey("IWNR5533E");
			}
		} catch (TimeoutException timeoutex) {
			result.setMsgKey("IWNR5551E");
		} catch (ConnectionException connex) {
			result.setMsgKey("IWNR5535E");
		}
	}
	
	protected void resume() {
		try {
			io.resume();
		} catch (TimeoutException timeout) {
			// Resume errors only replace the message when quiesce had succeeded, so a quiesce
			// failure keeps its own message key.
			if (quiesced) {
				result.setMsgKey("IWNR5552E");
			}
		} catch (ConnectionException connex) {
			if (quiesced) {
				result.setMsgKey("IWNR5536E");
			}
		}
	}
}
