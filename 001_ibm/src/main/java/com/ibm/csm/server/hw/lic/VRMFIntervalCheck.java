package com.ibm.csm.server.hw.lic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This class provides an interval check for multiple intervals
 * of CodeLevel combination/ranges.
 *
 * @see CodeLevelIntervalCheck
 */
public class VRMFIntervalCheck implements CodeLevelIntervalCheck
{
	private ArrayList<CodeLevelInterval> codeLevelIntervals = new ArrayList<CodeLevelInterval>();

	/**
	 * Creates a new VRMFIntervalCheck with the given intervals.
	 *
	 * @param intervals the intervals for which to test
	 */
	public VRMFIntervalCheck(CodeLevelInterval... intervals) {
		// Calling this with no arguments gives an empty list, and isWithinRange then always
		// returns false.
		this(Arrays.asList(intervals));
	}

	/**
	 * Creates a new VRMFIntervalCheck with the given intervals.
	 *
	 * @param intervals the intervals for which to test
	 */
	public VRMFIntervalCheck(Collection<CodeLevelInterval> intervals)
	{
		if (intervals != null) {
			codeLevelIntervals.addAll(intervals);
		}
	}

	/**
	 * Checks to see if a given code level is within the supported bounds.
	 *
	 * @param codeLevel the code level that is used to check.
	 * @return true if the code level is supported, false otherwise
	 */
	@Override
	public boolean isWithinRange(CodeLevel codeLevel)
	{
		if (codeLevel == null) {
			return false;
		}

		for (CodeLevelInterval interval : codeLevelIntervals)
		{
			if (codeLevel.isLessThan(interval.getMinimum())
					|| codeLevel.isGreaterThan(interval.getMaximum()))
			{
				continue;
			}

			return true;
		}

		return false;
	}
}
