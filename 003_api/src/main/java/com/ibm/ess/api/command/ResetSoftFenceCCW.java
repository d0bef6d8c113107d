package com.ibm.ess.api.command;

/**
 * CCW that resets the soft fence on the given CCAs.
 *
 */
public class ResetSoftFenceCCW extends PerformStorageControllerActionCCW {
	
	/**
	 * The same rules as the parent apply: at least one CCA, each within 0 to 255.
	 */
	public ResetSoftFenceCCW(int lss, int[] ccas, int ccwDeviceType) {
		super(lss,ccas,ccwDeviceType,StorageControllerActionOptions.RESET_DEVICE_SOFT_FENCE);
	}

}
