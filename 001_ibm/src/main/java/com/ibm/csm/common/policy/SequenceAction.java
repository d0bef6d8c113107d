/*
 * Pairs a sequence name with one of the int action codes below. getActionStr turns a code into
 * text by indexing a parallel array of names.
 */
package com.ibm.csm.common.policy;

/**
 * Changes a sequence (see StateMgr.runSequenceAction): its direction, its copy type, its Global
 * Copy only mode, its Global Mirror leg state, or its HyperSwap load state.
 */
public class SequenceAction extends Action
{
	private static final long serialVersionUID = 1L;

	public static final int NO_CHANGE = 0;
	public static final int REVERSE = 1;
	public static final int FORWARDS = 2;
	public static final int BACKWARDS = 3;
	public static final int BASE_COPY_TYPE_MM = 4;
	public static final int GC_ONLY_MODE_ENABLE = 5;
	public static final int GC_ONLY_MODE_DISABLE = 6;
	public static final int COPY_TYPE_GC = 7;
	public static final int COPY_TYPE_MM = 8;
	public static final int GM_LEG_STARTED = 9;
	public static final int GM_LEG_SUSPENDED = 10;
	public static final int IOS_NOT_LOADED = 11;

	/**
	 * Indexed by action code, so its order must match the constants: code 0 is "No change" and
	 * code 11 is "IOS not loaded". A new code needs its name added at the matching index.
	 */
	private static final String[] ACTION_NAMES = { "No change", "Reverse", "Forwards", "Backwards", "Base copy type MM",
			"Enable GC only mode", "Disable GC only mode", "Copy type GC", "Copy type MM", "GM leg started", "GM leg suspended",
			"IOS not loaded" };

	private final String sequenceName;
	private final int action;

	public SequenceAction(String sequenceName, int action)
	{
		this.sequenceName = sequenceName;
		this.action = action;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	public int getAction()
	{
		return action;
	}

	public static String getActionStr(int action)
	{
		// Codes outside 0 to 11, such as 12 or -1, give "unknown(12)" or "unknown(-1)" rather than
		// an exception.
		return (action >= 0 && action < ACTION_NAMES.length) ? ACTION_NAMES[action] : "unknown(" + action + ")";
	}
}
