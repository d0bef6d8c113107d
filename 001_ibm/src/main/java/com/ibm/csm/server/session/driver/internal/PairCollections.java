/*
 * Static helpers that filter or group a driver's pairs by consistency group membership, shadowing
 * or state, list their volume names, and put hardware error or suspension messages on pairs. The
 * filters read the inherited repository getters (getState, getIsInHWConsistencyGroup,
 * getIsShadowing) and not the new values a command may have set on a PairExtended. The message
 * helpers all end in setNewMsgID, which replaces any earlier message on the pair.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selections over the pairs of a driver, and the messages the XIV drivers put on a pair. Each
 * selection is a new list in the order of the input.
 */
public class PairCollections
{
	/** Error message: the hardware answered with the return code in the inserts. */
	static final String HW_ERROR_MSG = "IWNR2108E";

	/** Warning message: the mirror of the pair was suspended without an error from the hardware. */
	static final String SUSPENDED_MSG = "IWNR2053W";

	private PairCollections()
	{
	}

	/** The pairs that are in the hardware consistency group. */
	public static Collection<PairExtended> getPairsInCG(Collection<PairExtended> pairs)
	{
		List<PairExtended> result = new ArrayList<PairExtended>();
		for (PairExtended p : pairs)
			if (p.getIsInHWConsistencyGroup())
				result.add(p);
		return result;
	}

	/** The pairs that are not in the hardware consistency group. */
	public static Collection<PairExtended> getPairsNotInCG(Collection<PairExtended> pairs)
	{
		List<PairExtended> result = new ArrayList<PairExtended>();
		for (PairExtended p : pairs)
			if (!p.getIsInHWConsistencyGroup())
				result.add(p);
		return result;
	}

	/** The pairs that are shadowing and not in the hardware consistency group. */
	public static Collection<PairExtended> getPairsShadowingAndNotInCG(Collection<PairExtended> pairs)
	{
		List<PairExtended> result = new ArrayList<PairExtended>();
		for (PairExtended p : pairs)
			if (p.getIsShadowing() && !p.getIsInHWConsistencyGroup())
				result.add(p);
		return result;
	}

	/** The pairs whose state is the given one. */
	public static Collection<PairExtended> getPairsByState(String state, Collection<PairExtended> pairs)
	{
		List<PairExtended> result = new ArrayList<PairExtended>();
		// Calls equals on state, so a null state argument throws NullPointerException; a pair
		// whose own state is null is never selected.
		for (PairExtended p : pairs)
			if (state.equals(p.getState()))
				result.add(p);
		return result;
	}

	/** The pairs whose state is not the given one. */
	public static Collection<PairExtended> getPairsNotInState(String state, Collection<PairExtended> pairs)
	{
		List<PairExtended> result = new ArrayList<PairExtended>();
		// A pair with a null state counts as not being in the given state.
		for (PairExtended p : pairs)
			if (!state.equals(p.getState()))
				result.add(p);
		return result;
	}

	/** The pairs grouped by their state; a state no pair is in has no entry. */
	public static Map<String, Collection<PairExtended>> getMapOfPairsByState(Collection<PairExtended> pairs)
	{
		Map<String, Collection<PairExtended>> result = new HashMap<String, Collection<PairExtended>>();
		for (PairExtended p : pairs) {
			// HashMap accepts a null key, so pairs without a state are grouped under null. For
			// example, states Suspended, Prepared, Suspended give two entries, with the two
			// Suspended pairs in input order.
			Collection<PairExtended> c = result.get(p.getState());
			if (c == null) {
				c = new ArrayList<PairExtended>();
				result.put(p.getState(), c);
			}
			c.add(p);
		}
		return result;
	}

	/**
	 * The state of the pairs in the hardware consistency group (they move together); null when no
	 * pair is in the group.
	 */
	public static String getStateOfPairsInCG(Collection<PairExtended> pairs)
	{
		// Answers with the state of the first pair in the group without looking at the others; an
		// empty collection also gives null.
		for (PairExtended p : pairs)
			if (p.getIsInHWConsistencyGroup())
				return p.getState();
		return null;
	}

	/**
	 * The volume names (the nicknames the pair table records) of the pairs' sources, or of their
	 * targets when source is false, in the order of the pairs.
	 */
	public static List<String> getVolumeNames(Collection<PairExtended> pairs, boolean source)
	{
		// One entry is added per pair, presized to the pair count, so index i of the result
		// belongs to the i-th pair of the input.
		List<String> names = new ArrayList<String>(pairs.size());
		for (PairExtended p : pairs)
			names.add(source ? p.getSourceNickname() : p.getTargetNickname());
		return names;
	}

	/** Puts the error the hardware returned on the pair. */
	public static void setHardwareErrorMessageOnPair(PairExtended pair, String hwReturnCode, Date timestamp)
	{
		// Goes through setNewMsgIDWithHWReturnCode, so any byte nine or stored command result
		// already on the pair is cleared.
		pair.setNewMsgIDWithHWReturnCode(HW_ERROR_MSG, timestamp, hwReturnCode);
	}

	/** Puts the error the hardware returned on each of the pairs. */
	public static void setHardwareErrorMessageOnPairs(Collection<PairExtended> pairs, String hwReturnCode, Date timestamp)
	{
		// Every pair gets the same message, return code and time.
		for (PairExtended p : pairs)
			setHardwareErrorMessageOnPair(p, hwReturnCode, timestamp);
	}

	/**
	 * Puts the reason of a suspension on the pair: the mirror's error when the hardware gives one,
	 * else the plain suspended warning.
	 */
	public static void setSuspendedMessageOnPair(PairExtended pair, XIVMirror mirror, Date timestamp)
	{
		String error = (mirror == null ? null : mirror.getMirrorError());
		// The error is trimmed before the test, so blank text and NO_ERROR in any case or with
		// surrounding spaces give the warning. For example, ' no_error ' gives the warning, while
		// ' E12 ' sets the hardware error with return code 'E12'.
		if (error != null && error.trim().length() > 0 && !"NO_ERROR".equalsIgnoreCase(error.trim()))
			setHardwareErrorMessageOnPair(pair, error.trim(), timestamp);
		else
			pair.setNewMsgID(SUSPENDED_MSG, timestamp);
	}
}
