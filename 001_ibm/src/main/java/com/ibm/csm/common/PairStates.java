/*
 * Holds the display names of the pair states as string constants, so code that compares or passes
 * a state by name uses one spelling everywhere.
 */
package com.ibm.csm.common;

/**
 * The names of the pair states. Commands that take a state by name accept the value of any of
 * these public fields.
 */
public class PairStates
{
	public static final String DEFINED = "Defined";
	public static final String TGT_DEFINED = "Tgt_Defined";
	public static final String PREPARING = "Preparing";
	public static final String PREPARED = "Prepared";
	public static final String SUSPENDING = "Suspending";
	public static final String SUSPENDED = "Suspended";
	public static final String RECOVERING = "Recovering";
	/**
	 * Unlike the other names, this value contains a space, so it must be used exactly as written
	 * rather than rebuilt from the field name.
	 */
	public static final String TARGET_AVAILABLE = "Target Available";
	public static final String RESTORING = "Restoring";
	public static final String RESTORED = "Restored";
	public static final String TERMINATING = "Terminating";
	public static final String FAILED = "Failed";
	public static final String UNKNOWN = "Unknown";
}
