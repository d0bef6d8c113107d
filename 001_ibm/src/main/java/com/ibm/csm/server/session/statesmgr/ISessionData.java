/*
 * Defines readable and writable session properties in which each setter returns a boolean.
 * ChangeRecordingSessionData records the old value only when that result is true. syncWith copies
 * another instance's properties into this one. The name has no setter, so it cannot be changed
 * through this contract.
 */
package com.ibm.csm.server.session.statesmgr;

/**
 * Provides an interface to the properties of a CSM Server session.
 */
public interface ISessionData {
	/**
	 * Name has no matching setter and is not changed by syncWith in the shown implementation.
	 */
	public String getName();
	public String getState();
	public boolean setState(String state);
	public int getStatus();
	public boolean setStatus(int status);
	public String getDescription();
	public boolean setDescription(String description);
	public boolean isRecoverable();
	public boolean setRecoverable(boolean recoverable);
	public boolean isShadowing();
	public boolean setShadowing(boolean shadowing);
	public boolean isErrorFound();
	public boolean setErrorFound(boolean errorFound);
	public int getCopySetCount();
	public boolean setCopySetCount(int copySetCount);
	public String[] getHardwareTypes();
	public boolean setHardwareTypes(String[] hardwareTypes);
	public String getProductionRole();
	public boolean setProductionRole(String role);
	/**
	 * ChangeRecordingSessionData implements this by calling each setter here except getName's
	 * absent counterpart.
	 */
	public void syncWith(ISessionData sessionData);
	public boolean isWarningFound();
	public boolean setWarningFound(boolean warningFound);
	public String getGroup();
	public boolean setGroup(String group);
	
	/**
	 * These are Hyperswap specific settings.
	 */
	public boolean setHyperswapStatus(String status);
	public String getHyperswapStatus();
}
