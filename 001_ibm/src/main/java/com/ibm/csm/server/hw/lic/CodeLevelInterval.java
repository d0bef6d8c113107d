package com.ibm.csm.server.hw.lic;

/**
 * A code level interval is used to represent
 * a range of supported code levels.
 *
 * <br>
 *
 * <br>
 * <b>Notes</b>
 *
 * <pre>
 * &nbsp;&nbsp;&nbsp; 1. The minimum code level is <u>inclusive</u>
 *
 * &nbsp;&nbsp;&nbsp; 2. The maximum code level is <u>inclusive</u>
 * </pre>
 *
 * @see VRMF
 * @see CodeLevelIntervalCheck
 */
public class CodeLevelInterval
{
	/** Represents the base code level */
	public static final CodeLevel BASE = new VRMF(0, 0, 0, 0);

	/** Represents infinity */
	public static final CodeLevel INFINITY = new VRMF(
			Integer.MAX_VALUE,
			Integer.MAX_VALUE,
			Integer.MAX_VALUE,
			Integer.MAX_VALUE);

	/** The minimum code level (inclusive) */
	private final CodeLevel min;

	/** The maximum code level (inclusive) */
	private final CodeLevel max;

	/**
	 * Creates a new CodeLevelInterval with a given minimum
	 * and maximum code level.
	 *
	 * <br>
	 * <b>Parameter Description</b>
	 *
	 * <pre>
	 * &nbsp;&nbsp;&nbsp; minimum -- inclusive
	 *
	 * &nbsp;&nbsp;&nbsp; maximum -- inclusive
	 * </pre>
	 *
	 * @param minimum the minimum code level for the interval (inclusive)
	 * @param maximum the maximum code level for the interval (inclusive)
	 */
	public CodeLevelInterval(CodeLevel minimum, CodeLevel maximum) {
		// Nothing checks that minimum is not above maximum. A reversed interval contains no level
		// in VRMFIntervalCheck, because every level is then either below the minimum or above the
		// maximum.
		min = minimum;
		max = maximum;
	}

	/**
	 * Returns the minimum code level (inclusive).
	 *
	 * @return the minimum code level (inclusive)
	 */
	public CodeLevel getMinimum() {
		return min;
	}

	/**
	 * Returns the maximum code level (inclusive)
	 *
	 * @return the maximum code level (inclusive)
	 */
	public CodeLevel getMaximum() {
		return max;
	}
}
