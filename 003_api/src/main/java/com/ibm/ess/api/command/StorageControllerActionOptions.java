package com.ibm.ess.api.command;

/**
 * Identifies the action to take place for a storage controller action command.  
 *
 */
public enum StorageControllerActionOptions {
	/**
	 * The code is written to byte 2 of the action command. PerformStorageControllerActionCCW
	 * accepts only the two soft fence actions.
	 */
	SET_DEVICE_SOFT_FENCE(0x01),
	RESET_DEVICE_SOFT_FENCE(0x02),
	SET_SPID_FENCE(0x03),
	RESET_SPID_FENCE(0x04);
	
	private byte action;
	private StorageControllerActionOptions(int action) { this.action = (byte) action; }
	
	public byte getAction() { return action; }
}
