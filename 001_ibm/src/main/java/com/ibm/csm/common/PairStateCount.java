/*
 * Pairs a state name with a count and turns an array of them into a map from name to count text.
 */
package com.ibm.csm.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The number of pairs of a role pair that are in one pair state.
 */
public class PairStateCount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String stateName;
	/**
	 * Stored as given; nothing checks its range.
	 */
	private final int numVolsInState;

	public PairStateCount(String stateName, int numVolsInState)
	{
		this.stateName = stateName;
		this.numVolsInState = numVolsInState;
	}

	public String getStateName()
	{
		return stateName;
	}

	public int getNumVolsInState()
	{
		return numVolsInState;
	}

	/**
	 * @return the counts keyed by state name, each count as a decimal string; null gives an empty map
	 */
	public static Map<String, String> toMap(PairStateCount[] counts)
	{
		// A new map on every call, so the caller can change it without affecting anything else.
		Map<String, String> map = new HashMap<String, String>();
		if (counts != null) {
			for (PairStateCount c : counts) {
				// Null entries are skipped; a state name that appears twice keeps the later count.
				if (c != null) {
					// Example: A with 3 and B with 0 give {A=3, B=0}, with the counts as strings.
					map.put(c.getStateName(), String.valueOf(c.getNumVolsInState()));
				}
			}
		}
		return map;
	}

	@Override
	public String toString()
	{
		// Example: A with 3 prints A=3.
		return stateName + "=" + numVolsInState;
	}
}
