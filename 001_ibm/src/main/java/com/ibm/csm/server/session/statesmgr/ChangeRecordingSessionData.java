/*
 * Wraps one session's data so that each accepted change also keeps the value it replaced. The
 * constructor builds two SessionData objects from the same source: a current copy that every
 * getter reads, and a previous copy. Each setter reads the old value, applies the new one to the
 * current copy, and only when that call returns true writes the old value into the previous copy.
 * resetChangeRecording brings the previous copy in line with the current one before the next round
 * of changes, and getPrevious exposes it. Every method except getPrevious is synchronized on this
 * wrapper.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.log.Log;

public class ChangeRecordingSessionData implements ISessionData {
	/**
	 * Fixed at construction; getName returns it without consulting currentData, and syncWith never
	 * changes it.
	 */
	private final String sessionName;
	private final ISessionData currentData;
	/**
	 * For each field, holds the value that was in place before the last accepted set since
	 * construction or the last reset; fields not set since then keep that earlier value.
	 */
	private final ISessionData previousData;
	
	public ChangeRecordingSessionData(ISessionData sessionData) {
		this.sessionName = sessionData.getName();
		// Both copies start from the same source, so until a setter succeeds the previous copy
		// agrees with the current one.
		currentData = new SessionData(sessionData); // Do an actual data copy
		previousData = new SessionData(sessionData); // Do an actual data copy
	}
	
	public synchronized int getCopySetCount() {
		return currentData.getCopySetCount();
	}
	public synchronized String getDescription() {
		return currentData.getDescription();
	}
	public synchronized String[] getHardwareTypes() {
		return currentData.getHardwareTypes();
	}
	public synchronized String getName() {
		return sessionName;
	}
	public synchronized String getProductionRole() {
		return currentData.getProductionRole();
	}
	public synchronized String getState() {
		return currentData.getState();
	}
	public synchronized int getStatus() {
		return currentData.getStatus();
	}
	public synchronized boolean isErrorFound() {
		return currentData.isErrorFound();
	}
	public synchronized boolean isRecoverable() {
		return currentData.isRecoverable();
	}
	public synchronized boolean isShadowing() {
		return currentData.isShadowing();
	}
	
	/**
	 * The old value must be read before calling the setter, because afterwards the current copy
	 * already holds the new one. Example: count is 3, setCopySetCount(5) returns true, so current
	 * is 5 and previous is 3; if the current setter returns false, previous is left untouched.
	 */
	public synchronized boolean setCopySetCount(int copySetCount) {
		int currentCount = currentData.getCopySetCount();
		if (currentData.setCopySetCount(copySetCount)) {
			previousData.setCopySetCount(currentCount);
			return true;
		}
		return false;
	}
	public synchronized boolean setDescription(String description) {
		String currentDesc = currentData.getDescription();
		if (currentData.setDescription(description)) {
			previousData.setDescription(currentDesc);
			return true;
		}
		return false;
	}
	
	/**
	 * Same pattern as the other setters, applied to the warning flag.
	 */
	public synchronized boolean setWarningFound(boolean errorFound) {
		boolean currentError = currentData.isWarningFound();
		if (currentData.setWarningFound(errorFound)) {
			previousData.setWarningFound(currentError);
			return true;
		}
		return false;
	}
	
	public synchronized boolean setErrorFound(boolean errorFound) {
		boolean currentError = currentData.isErrorFound();
		if (currentData.setErrorFound(errorFound)) {
			previousData.setErrorFound(currentError);
			return true;
		}
		return false;
	}
	public synchronized boolean setHardwareTypes(String[] hardwareTypes) {
		// The previous copy receives exactly the array reference that the current copy returned
		// before the set.
		String[] currentTypes = currentData.getHardwareTypes();
		if (currentData.setHardwareTypes(hardwareTypes)) {
			previousData.setHardwareTypes(currentTypes);
			return true;
		}
		return false;
	}
	public synchronized boolean setProductionRole(String role) {
		String currentRole = currentData.getProductionRole();
		if (currentData.setProductionRole(role)) {
			previousData.setProductionRole(currentRole);
			return true;
		}
		return false;
	}
	public synchronized boolean setRecoverable(boolean recoverable) {
		boolean currentRecoverable = currentData.isRecoverable();
		if (currentData.setRecoverable(recoverable)) {
			previousData.setRecoverable(currentRecoverable);
			return true;
		}
		return false;
	}
	public synchronized boolean setShadowing(boolean shadowing) {
		boolean currentShadowing = currentData.isShadowing();
		if (currentData.setShadowing(shadowing)) {
			previousData.setShadowing(currentShadowing);
			return true;
		}
		return false;
	}
	public synchronized boolean setState(String state) {
		String currentState = currentData.getState();
		if (currentData.setState(state)) {
			previousData.setState(currentState);
			return true;
		}
		return false;
	}
	public synchronized boolean setStatus(int status) {
		int currentStatus = currentData.getStatus();
		if (currentData.setStatus(status)) {
			previousData.setStatus(currentStatus);
			return true;
		}
		return false;
	}
	/**
	 * Goes through this object's own setters, so each field that changes records its old value in
	 * the previous copy. The nested calls reuse the monitor this method already holds. Every
	 * property except the name is copied.
	 */
	public synchronized void syncWith(ISessionData sessionData) {
		setCopySetCount(sessionData.getCopySetCount());
		setDescription(sessionData.getDescription());
		setErrorFound(sessionData.isErrorFound());
		setHardwareTypes(sessionData.getHardwareTypes());
		setProductionRole(sessionData.getProductionRole());
		setRecoverable(sessionData.isRecoverable());
		setShadowing(sessionData.isShadowing());
		setState(sessionData.getState());
		setStatus(sessionData.getStatus());
		setHyperswapStatus(sessionData.getHyperswapStatus());
		setWarningFound(sessionData.isWarningFound());
		setGroup(sessionData.getGroup());
	}
	/**
	 * Not synchronized, and it returns the live previous object, which later setters keep writing
	 * to.
	 */
	public ISessionData getPrevious() {
		return previousData;
	}
	
	/**
	 * Passes the current copy to the previous copy's own syncWith, so recorded prior values are
	 * refreshed from the present ones.
	 */
	public synchronized void resetChangeRecording() {
		previousData.syncWith(currentData);
	}
	@Override
	public  synchronized boolean isWarningFound() {
		return currentData.isWarningFound();
	}
	@Override
	public synchronized String getGroup() {
		return currentData.getGroup();
	}
	@Override
	public synchronized boolean setGroup(String group) {
		String currentGroupName = currentData.getGroup();
		if (currentData.setGroup(group)) {
			previousData.setGroup(currentGroupName);
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized boolean setHyperswapStatus(String status) {
		// The only setter here that logs entry and exit, along with its result.
		final String METHOD = "setHyperswapStatus";
		Log.entry(this,METHOD,status);
		String currentStatus = currentData.getHyperswapStatus();
		if (currentData.setHyperswapStatus(status)) {
			previousData.setHyperswapStatus(currentStatus);
			Log.exit(this,METHOD,true);
			return true;
		}
		Log.exit(this,METHOD,false);
		return false;
	}
	@Override
	public synchronized String getHyperswapStatus() {
		return currentData.getHyperswapStatus();
	}
}
