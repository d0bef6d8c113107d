package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.FeatureCode;

/**
 * This class provides fields with static constants for all the FlashCopy Feature Codes.
 */
public class FlashCopyFeatureCodes {
	/**
	 * Shared instances, so callers can pass the same feature code object instead of creating new
	 * ones.
	 */
	public static final FeatureCode PERSISTENT = new PersistentFlashCopyFeatureCode();
	/**
	 * Decided by code level alone; no hardware flag is read.
	 */
	public static final FeatureCode ESE = new ESEFlashCopyFeatureCode();
	public static final FeatureCode MULTI_INCREMENTAL = new MultiIncrementalFlashCopyFeatureCode();
}
