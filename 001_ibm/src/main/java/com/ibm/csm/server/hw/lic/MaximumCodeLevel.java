package com.ibm.csm.server.hw.lic;

/**
 * This class represents an interval containing the base code level to
 * a maximum supported level.
 *
 * @see CodeLevelInterval
 */
public class MaximumCodeLevel extends CodeLevelInterval
{
	/**
	 * Creates a new MaximumCodeLevel with the base and the given maximum.
	 *
	 * <br>
	 * <b>Parameter Description</b>
	 *
	 * <pre>
	 * &nbsp;&nbsp;&nbsp; maximum -- inclusive
	 * </pre>
	 *
	 * @param maximum the maximum code level for the interval (inclusive)
	 */
	public MaximumCodeLevel(CodeLevel maximum) {
		super(BASE, maximum);
	}
}
