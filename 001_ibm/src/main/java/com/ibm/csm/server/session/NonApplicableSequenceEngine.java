/*
 * Serves as the swap engine for a session sequence where swap commands do not apply. Each command
 * only writes an entry trace naming session:sequence through RMLog and returns null or nothing.
 * Removing a copy set yields no extra hardware actions and no reported results. Callers receive
 * null in place of a CmdResult and must allow for it.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class NonApplicableSequenceEngine implements SwapEngine {

	/**
	 * The session and sequence names are only used to label the trace messages.
	 */
	private String sessionName;
	private String sequenceName;
	
	public NonApplicableSequenceEngine(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	@Override
	public void initialize() {}

	@Override
	public void shutdown() {}

	@Override
	public void asyncLoadOnStart() {
		RMLog.log.entry(this, "asyncLoadOnStart", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
	}
	
	@Override
	public CmdResult loadOnStart(boolean force) {
		RMLog.log.entry(this, "loadOnStart", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}

	@Override
	public CmdResult reload(boolean force) {
		// Because this delegates, a reload is traced under the loadOnStart method name and also
		// returns null.
		return loadOnStart(force);
	}

	@Override
	public CmdResult loadTest() {
		RMLog.log.entry(this, "loadTest", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}

	@Override
	public CmdResult purge() {
		RMLog.log.entry(this, "purge", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}
	
	@Override
	public CmdResult suspend(Date cmdTime) {
		RMLog.log.entry(this, "suspend", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;	
	}

	@Override
	public CmdResult swap() {
		RMLog.log.entry(this, "swap", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}
	
	@Override
	public CmdResult criticalPurge(boolean force) {
		RMLog.log.entry(this, "criticalPurge", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}
	
	public CmdResult unmanageSwap() {
		RMLog.log.entry(this, "unmanageSwap", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}

	@Override
	public RemoveCopySetActions getRemoveCopySetActions() {
		return new NonApplicableRemoveCopySetActions();
	}

	/**
	 * A static nested class, because it needs no engine state. Neither hook requests any
	 * pre-removal or post-removal HyperSwap action.
	 */
	private static class NonApplicableRemoveCopySetActions implements RemoveCopySetActions {
		
		/**
		 * A single list is created per instance and returned by both action getters. Nothing in
		 * this class ever fills it.
		 */
		private final Collection<HyperswapAction> emptyActions = new ArrayList<HyperswapAction>();

		@Override
		public Collection<HyperswapAction> getPreHardwareRemovalActions() {
			return emptyActions;
		}

		@Override
		public Collection<HyperswapAction> getPostHardwareRemovalActions() {
			return emptyActions;
		}

		@Override
		public Collection<CmdResult> getReportedResults() {
			// A new empty list is built on every call, so there is never anything to report.
			return new ArrayList<CmdResult>();
		}
		
	}
}
