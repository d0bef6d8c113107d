/*
 * Carries two flags out of event processing: whether to notify, and whether the run operation was
 * called. Both default to false when the no-argument constructor is used.
 */
package com.ibm.csm.server.session.statesmgr;

/**
 * This class holds the result of processing an event.
 */
public class ProcessEventResult {
	protected boolean notify=false;
	protected boolean runOperationCalled=false;
	
	public ProcessEventResult() {
		super();
	}
	/**
	 * Sets both flags at once, in the order notify first, then runOperationCalled.
	 */
	public ProcessEventResult(boolean notify, boolean runOperationCalled) {
		this.notify=notify;
		this.runOperationCalled=runOperationCalled;
	}
	public boolean isNotify() {
		return notify;
	}
	public void setNotify(boolean notify) {
		this.notify = notify;
	}
	public boolean isRunOperationCalled() {
		return runOperationCalled;
	}
	public void setRunOperationCalled(boolean runOperationCalled) {
		this.runOperationCalled = runOperationCalled;
	}
}
