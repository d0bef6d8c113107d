package com.ibm.csm.server.hw.lic;

/**
 * This class represents an interval containing a minimum supported
 * code level.
 *
 * @see CodeLevelInterval
 */
public class MinimumCodeLevel extends CodeLevelInterval
{
	/**
	 * Creates a new MinimumCodeLevel with the given minimum and
	 * infinity.<p>
	 *
	 * This is normally used for listing of standard minimum
	 * supported code levels.
	 *
	 * <br>
	 * <b>Parameter Description</b>
	 *
	 * <pre>
	 * &nbsp;&nbsp;&nbsp; minimum -- inclusive
	 * </pre>
	 *
	 * @param minimum the minimum code level for the interval (inclusive)
	 * @see CodeLevelInterval#INFINITY
	 */
	public MinimumCodeLevel(CodeLevel minimum) {
		// The interval ends at INFINITY, whose fields are all Integer.MAX_VALUE, so no level
		// produced by parseString can lie above it.
		super(minimum, INFINITY);
	}
}
