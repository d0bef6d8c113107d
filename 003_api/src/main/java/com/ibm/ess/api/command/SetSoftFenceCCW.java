package com.ibm.ess.api.command;

/**
 * CCW that sets the soft fence on the given CCAs.
 *
 */
public class SetSoftFenceCCW extends PerformStorageControllerActionCCW {
	
	/**
	 * Creating this logs a warning that it fails without a z/OS connection.
	 */
	public SetSoftFenceCCW(int lss, int[] ccas, int ccwDeviceType) {
		super(lss,ccas,ccwDeviceType,StorageControllerActionOptions.SET_DEVICE_SOFT_FENCE);
	}

}
