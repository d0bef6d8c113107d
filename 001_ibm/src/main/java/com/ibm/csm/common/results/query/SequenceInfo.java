/*
 * Captures the state of one sequence of a session: its pair counts, how many pairs sit in each
 * pair state, the copy type and direction, progress, and the HyperSwap or harden freeze state on
 * the host. Infos are built empty and filled through setters, taken from a sequence of the copy
 * rules, built as pictures with given counts, or copied from another info. Derived answers such as
 * whether the sequence was activated, is prepared or has all targets available are worked out from
 * the per-state counts, and the reported copy type depends on the Global Copy only flag. The JSON
 * and text forms draw on the same fields.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one sequence (role pair, e.g. H1-H2) of a session: its pair counts (total,
 * shadowing, recoverable, in exception, in a hardware consistency group, with warnings), the number
 * of pairs in each pair state, its consistency time stamp, base copy type, direction, progress, and
 * its HyperSwap (IOS) load state.
 */
public class SequenceInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/** The copy types a sequence runs with inside the server */
	public static enum CopyType
	{
		/**
		 * Matched by name against the stored copy type string, case ignored, in
		 * isBaseCopyTypePointInTimeOrSnapshot; getBaseCopyType returns the GC name in Global Copy
		 * only mode.
		 */
		FC, MM, GC, GM, HSIB, Snap
	}

	/**
	 * The HyperSwap (HS_) or harden freeze (HF_) configuration state of a sequence on the z/OS
	 * host (IOS).
	 */
	public static enum IOSLoadState
	{
		/**
		 * The prefix of each name decides the family: isHyperSwapType and isHardenFreezeType test
		 * for HS_ and HF_, so a new constant must keep that prefix to be classed; TurnedOff
		 * belongs to neither.
		 */
		TurnedOff, HS_Not_Loaded, HS_Load_Issued, HS_Capable, HS_Cmd_Available, HS_Disabled, HF_Not_Loaded,
		HF_Load_Issued, HF_Partly_Managed, HF_Managed;

		public boolean isTurnedOff()
		{
			return this == TurnedOff;
		}

		public boolean isHyperSwapType()
		{
			return name().startsWith("HS_");
		}

		public boolean isHardenFreezeType()
		{
			return name().startsWith("HF_");
		}

		/**
		 * @return true when the HyperSwap configuration is on the host (disabled or not)
		 */
		public boolean isHyperSwapLoaded()
		{
			// HS_Not_Loaded and HS_Load_Issued give false.
			return this == HS_Capable || this == HS_Cmd_Available || this == HS_Disabled;
		}

		/**
		 * @return true when the harden freeze configuration is on the host, for all or some pairs
		 */
		public boolean isHardenedFreezeLoaded()
		{
			// HF_Not_Loaded and HF_Load_Issued give false, as do all HyperSwap states.
			return this == HF_Partly_Managed || this == HF_Managed;
		}

		public boolean isOffOrNotLoaded()
		{
			// True for TurnedOff and the two not-loaded states; the load-issued states give false.
			return this == TurnedOff || this == HS_Not_Loaded || this == HF_Not_Loaded;
		}
	}

	/** Every load state that is not a HyperSwap state */
	public static final IOSLoadState[] NOT_HS_STATES = { IOSLoadState.TurnedOff, IOSLoadState.HF_Not_Loaded,
			IOSLoadState.HF_Load_Issued, IOSLoadState.HF_Partly_Managed, IOSLoadState.HF_Managed };

	/**
	 * Marks a time stamp that does not apply; it is the default until a consistency time is set.
	 */
	private static final String NOT_APPLICABLE = "n/a";

	private String sequenceName;
	private String sessionName;
	private boolean isRecoverable = false;
	private boolean isShadowing = false;
	private String timestamp = NOT_APPLICABLE;
	private int exceptionNum = 0;
	private int recoverableNum = 0;
	private int numShadowing = 0;
	private int totalNumPairs = 0;
	private int numInHWCG = 0;
	private int numWarning = 0;
	/**
	 * Never null: the default is empty and setPairStateCount swaps null for an empty array; the
	 * derived checks and the JSON form all walk it.
	 */
	private PairStateCount[] pairStateCount = new PairStateCount[0];
	/**
	 * May stay null when the copy rules give no options for the role or for the default.
	 */
	private String baseCopyType;
	private boolean seqDirection = true;
	/**
	 * Three-valued: null lets hasBeenActivated derive the answer from the pair states, while a
	 * value set by a picture constructor overrides them.
	 */
	private Boolean activated = null;
	private Progress progress;
	private String userDefinedCGName;
	/**
	 * While true, getBaseCopyType reports GC in place of the stored copy type, and so do the JSON
	 * and text forms.
	 */
	private boolean gcOnlyMode = false;
	private boolean gmLegSuspended = false;
	/**
	 * Defaults to TurnedOff; the setter accepts null, which the JSON form writes as null.
	 */
	private IOSLoadState iosLoadState = IOSLoadState.TurnedOff;
	private boolean isIOSConnected = false;
	/**
	 * Set from the sequence or given to a picture; within this class it is only copied and written
	 * to JSON.
	 */
	private int picOrder = 0;

	/**
	 * An empty info of the named sequence; the counts are set afterwards.
	 */
	public SequenceInfo(String sequenceName, String sessionName)
	{
		// All counts stay at zero, the time stamp at n/a and the load state at TurnedOff until
		// setters fill them.
		super();
		this.sequenceName = sequenceName;
		this.sessionName = sessionName;
	}

	/**
	 * The info of a sequence of the copy rules, with the default direction of the sequence and the
	 * copy type its options give for the production role (or the default options).
	 */
	public SequenceInfo(Sequence sequence, String productionRole, String sessionName)
	{
		// The sequence must be non-null; its name, direction and picture order are copied first.
		this(sequence.getName(), sessionName);
		this.seqDirection = sequence.getSequenceDirection();
		this.picOrder = sequence.getPicOrder();
		// The options for the production role win; when the role has none, those filed under
		// "default" are used, and with neither the base copy type stays null.
		SequenceOptions options = sequence.getSequenceOption(productionRole);
		if (options == null)
			options = sequence.getSequenceOption("default");
		if (options != null)
			this.baseCopyType = options.getSequenceType();
	}

	/**
	 * A picture of a sequence with the given counts, e.g. the image a command check shows.
	 */
	public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
			int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs,
			PairStateCount[] pairStateCount, String baseCopyType, boolean seqDirection)
	{
		// Pictures have no session, so the session name is null; the in-HWCG and warning counts
		// stay zero.
		this(sequenceName, null);
		this.isRecoverable = isRecoverable;
		this.isShadowing = isShadowing;
		this.timestamp = timestamp;
		this.exceptionNum = exceptionNum;
		this.recoverableNum = recoverableNum;
		this.numShadowing = numShadowing;
		this.totalNumPairs = totalNumPairs;
		// Goes through the setter so a null array becomes empty.
		setPairStateCount(pairStateCount);
		this.baseCopyType = baseCopyType;
		this.seqDirection = seqDirection;
	}

	/**
	 * As above, and whether the sequence counts as activated (started on the hardware) whatever
	 * its pair states.
	 */
	public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
			int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs,
			PairStateCount[] pairStateCount, String baseCopyType, boolean seqDirection, boolean activated)
	{
		this(sequenceName, isRecoverable, isShadowing, timestamp, exceptionNum, recoverableNum, numShadowing,
				totalNumPairs, pairStateCount, baseCopyType, seqDirection);
		// Wrapping the flag makes activated non-null, so hasBeenActivated returns it and ignores
		// the pair states.
		this.activated = Boolean.valueOf(activated);
	}

	/**
	 * As the picture of a sequence with the given counts above, with the place the sequence takes
	 * in the session's picture.
	 */
	public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
			int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs,
			PairStateCount[] pairStateCount, String baseCopyType, boolean seqDirection, int picOrder)
	{
		this(sequenceName, isRecoverable, isShadowing, timestamp, exceptionNum, recoverableNum, numShadowing,
				totalNumPairs, pairStateCount, baseCopyType, seqDirection);
		// Set after the delegated constructor, which leaves picture order at zero.
		this.picOrder = picOrder;
	}

	/**
	 * A copy of the given info as it is now, which later changes of the original do not reach.
	 */
	public SequenceInfo(SequenceInfo other)
	{
		// Takes the base message, inserts and base date from the other info before copying the
		// fields; activated keeps its null state, so a derived answer stays derived.
		super(other.getMsgKey(), other.getInserts(), other.getBaseDate());
		this.sequenceName = other.sequenceName;
		this.sessionName = other.sessionName;
		this.isRecoverable = other.isRecoverable;
		this.isShadowing = other.isShadowing;
		this.timestamp = other.timestamp;
		this.exceptionNum = other.exceptionNum;
		this.recoverableNum = other.recoverableNum;
		this.numShadowing = other.numShadowing;
		this.totalNumPairs = other.totalNumPairs;
		this.numInHWCG = other.numInHWCG;
		this.numWarning = other.numWarning;
		this.pairStateCount = other.pairStateCount;
		this.baseCopyType = other.baseCopyType;
		this.seqDirection = other.seqDirection;
		this.activated = other.activated;
		this.progress = other.progress;
		this.userDefinedCGName = other.userDefinedCGName;
		this.gcOnlyMode = other.gcOnlyMode;
		this.gmLegSuspended = other.gmLegSuspended;
		this.iosLoadState = other.iosLoadState;
		this.isIOSConnected = other.isIOSConnected;
		this.picOrder = other.picOrder;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	public String getSessionName()
	{
		return sessionName;
	}

	public boolean isRecoverable()
	{
		return isRecoverable;
	}

	public void setIsRecoverable(boolean isRecoverable)
	{
		this.isRecoverable = isRecoverable;
	}

	public boolean isShadowing()
	{
		return isShadowing;
	}

	public void setIsShadowing(boolean isShadowing)
	{
		this.isShadowing = isShadowing;
	}

	/**
	 * @return the consistency time of the sequence, or "n/a"
	 */
	public String getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getExceptionNum()
	{
		return exceptionNum;
	}

	public void setExceptionNum(int exceptionNum)
	{
		this.exceptionNum = exceptionNum;
	}

	public int getRecoverableNum()
	{
		return recoverableNum;
	}

	public void setRecoverableNum(int recoverableNum)
	{
		this.recoverableNum = recoverableNum;
	}

	public int getNumShadowing()
	{
		return numShadowing;
	}

	public void setNumShadowing(int numShadowing)
	{
		this.numShadowing = numShadowing;
	}

	public int getTotalNumPairs()
	{
		return totalNumPairs;
	}

	public void setTotalNumPairs(int totalNumPairs)
	{
		this.totalNumPairs = totalNumPairs;
	}

	public int getNumInHWCG()
	{
		return numInHWCG;
	}

	public void setNumInHWCG(int numInHWCG)
	{
		this.numInHWCG = numInHWCG;
	}

	public int getNumWarning()
	{
		return numWarning;
	}

	public void setNumWarning(int numWarning)
	{
		this.numWarning = numWarning;
	}

	public PairStateCount[] getPairStateCount()
	{
		return pairStateCount;
	}

	public void setPairStateCount(PairStateCount[] pairStateCount)
	{
		// A null array gives zero for every state count and false from hasBeenActivated unless
		// activated was set.
		this.pairStateCount = (pairStateCount == null) ? new PairStateCount[0] : pairStateCount;
	}

	/**
	 * @return the copy type the sequence runs with now: GC while the sequence is in Global Copy
	 *         only mode, else its base copy type
	 */
	public String getBaseCopyType()
	{
		// Global Copy only mode overrides the stored type without changing it; getBaseCopyTypeTrue
		// reads the stored one, e.g. a stored GM with the mode on reports GC here.
		if (gcOnlyMode)
			return CopyType.GC.toString();
		return baseCopyType;
	}

	/**
	 * @return the stored base copy type, whatever the Global Copy only mode
	 */
	public String getBaseCopyTypeTrue()
	{
		return baseCopyType;
	}

	public void setBaseCopyType(String baseCopyType)
	{
		this.baseCopyType = baseCopyType;
	}

	/**
	 * @return true for point-in-time copies (FlashCopy) and snapshots
	 */
	public boolean isBaseCopyTypePointInTimeOrSnapshot()
	{
		// Uses the reported type, so Global Copy only mode makes this false even for a stored FC;
		// a null type gives false, since equalsIgnoreCase returns false for null.
		String type = getBaseCopyType();
		return CopyType.FC.toString().equalsIgnoreCase(type) || CopyType.Snap.toString().equalsIgnoreCase(type);
	}

	/**
	 * @return true for the default direction (source to target), false when reversed
	 */
	public boolean getSeqDirection()
	{
		return seqDirection;
	}

	public void setSeqDirection(boolean seqDirection)
	{
		this.seqDirection = seqDirection;
	}

	public Progress getProgress()
	{
		return progress;
	}

	public void setProgress(Progress progress)
	{
		this.progress = progress;
	}

	public String getUserDefinedCGName()
	{
		return userDefinedCGName;
	}

	public void setUserDefinedCGName(String userDefinedCGName)
	{
		this.userDefinedCGName = userDefinedCGName;
	}

	public boolean isGcOnlyMode()
	{
		return gcOnlyMode;
	}

	public void setGcOnlyMode(boolean gcOnlyMode)
	{
		this.gcOnlyMode = gcOnlyMode;
	}

	/**
	 * Sets the Global Copy only mode of a sequence picture.
	 * 
	 * @return this info
	 */
	public SequenceInfo setGCOnlyModeForCmdChecker(boolean gcOnlyMode)
	{
		// Returns this so a picture can be built and flagged in one expression.
		setGcOnlyMode(gcOnlyMode);
		return this;
	}

	public boolean isGMLegSuspended()
	{
		return gmLegSuspended;
	}

	public void setGMLegSuspended(boolean gmLegSuspended)
	{
		this.gmLegSuspended = gmLegSuspended;
	}

	public IOSLoadState getIOSLoadState()
	{
		return iosLoadState;
	}

	public void setIOSLoadState(IOSLoadState iosLoadState)
	{
		this.iosLoadState = iosLoadState;
	}

	public boolean isIOSConnected()
	{
		return isIOSConnected;
	}

	public void setIsIOSConnected(boolean isIOSConnected)
	{
		this.isIOSConnected = isIOSConnected;
	}

	/**
	 * @return the number of pairs in the given pair state
	 */
	private int countInState(String stateName)
	{
		// Sums every entry whose name matches exactly, case included, so duplicate entries for one
		// state add up; e.g. entries Prepared 3 and Prepared 2 give 5. Each entry's state name
		// must be non-null.
		int count = 0;
		for (PairStateCount psc : pairStateCount)
			if (psc != null && psc.getStateName().equals(stateName))
				count += psc.getNumVolsInState();
		return count;
	}

	/**
	 * @return true when the sequence has pairs and all of them are in the given pair state
	 */
	private boolean allPairsInState(String stateName)
	{
		// A sequence with no pairs is never in any state; e.g. 4 pairs with 4 Prepared gives true,
		// while 4 pairs with 3 Prepared and 1 Defined gives false.
		return totalNumPairs > 0 && countInState(stateName) == totalNumPairs;
	}

	/**
	 * @return true when the sequence was started on the hardware: some of its pairs have left the
	 *         Defined state (or the picture says so)
	 */
	public boolean hasBeenActivated()
	{
		// A flag set by a picture decides alone; otherwise any state other than Defined holding at
		// least one pair means activated, and entries with zero pairs are ignored, e.g. Defined 5
		// and Prepared 0 give false.
		if (activated != null)
			return activated.booleanValue();
		for (PairStateCount psc : pairStateCount)
			if (psc != null && psc.getNumVolsInState() > 0 && !"Defined".equals(psc.getStateName()))
				return true;
		return false;
	}

	public boolean isPrepared()
	{
		// Measured against the total pair count, not the sum of the entries.
		return allPairsInState("Prepared");
	}

	public boolean isAllTargetAvailable()
	{
		return allPairsInState("Target Available");
	}

	private static boolean same(Object a, Object b)
	{
		// Null-safe equality: two nulls match, a null and a value never do.
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * Two infos are equal when they describe the same sequence with the same counts, pair states,
	 * time stamp, copy type, consistency group name, direction and progress.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof SequenceInfo))
			return false;
		SequenceInfo other = (SequenceInfo) o;
		// Leaves out the activated flag, Global Copy only mode, leg suspension, load state, host
		// connection and picture order, so infos differing only in these are equal. The stored
		// copy type is compared, not the reported one, and pair state counts are compared through
		// the maps PairStateCount.toMap builds rather than as arrays.
		return same(sequenceName, other.sequenceName) && same(sessionName, other.sessionName)
				&& isRecoverable == other.isRecoverable && isShadowing == other.isShadowing
				&& same(timestamp, other.timestamp) && exceptionNum == other.exceptionNum
				&& recoverableNum == other.recoverableNum && numShadowing == other.numShadowing
				&& totalNumPairs == other.totalNumPairs && numInHWCG == other.numInHWCG
				&& numWarning == other.numWarning && same(baseCopyType, other.baseCopyType)
				&& seqDirection == other.seqDirection && same(userDefinedCGName, other.userDefinedCGName)
				&& PairStateCount.toMap(pairStateCount).equals(PairStateCount.toMap(other.pairStateCount))
				&& sameProgress(progress, other.progress);
	}

	private static boolean sameProgress(Progress a, Progress b)
	{
		// Two missing progresses match and one missing never does; otherwise they match when of
		// the same class and at the same percent complete, e.g. two of one class both at 50.
		if (a == null || b == null)
			return a == b;
		return a.getClass() == b.getClass() && a.getPercentComplete() == b.getPercentComplete();
	}

	@Override
	public int hashCode()
	{
		// Built only from the name, total pairs and shadowing count, all of which equals compares,
		// so equal infos share a hash; e.g. 10 pairs and 4 shadowing add 74 to the name's hash
		// times 31.
		return (sequenceName == null ? 0 : sequenceName.hashCode()) * 31 + totalNumPairs * 7 + numShadowing;
	}

	/**
	 * The fields of the sequence for its JSON form.
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("name", sequenceName);
		map.put("session", sessionName);
		map.put("isrecoverable", isRecoverable);
		map.put("isshadowing", isShadowing);
		map.put("recoverabletimestamp", timestamp);
		map.put("totalnumpairs", totalNumPairs);
		map.put("numshadowing", numShadowing);
		map.put("numrecoverable", recoverableNum);
		map.put("numexception", exceptionNum);
		map.put("numinhwcg", numInHWCG);
		map.put("numwarning", numWarning);
		// Writes the reported copy type, so Global Copy only mode shows as GC here.
		map.put("copytype", getBaseCopyType());
		map.put("direction", seqDirection);
		map.put("cgname", userDefinedCGName);
		map.put("gconlymode", gcOnlyMode);
		map.put("gmlegsuspended", gmLegSuspended);
		// A null load state is written as null rather than failing.
		map.put("iosloadstate", (iosLoadState == null) ? null : iosLoadState.toString());
		map.put("iosconnected", isIOSConnected);
		map.put("picorder", picOrder);
		// Flattens the counts into a name-to-number map; when two entries share a name the later
		// one wins here, whereas countInState adds them up.
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (PairStateCount psc : pairStateCount)
			if (psc != null)
				counts.put(psc.getStateName(), psc.getNumVolsInState());
		map.put("pairstatecounts", counts);
		// Only the percent complete is sent, or null without progress.
		map.put("progress", (progress == null) ? null : progress.getPercentComplete());
		return map;
	}

	@Override
	protected String additionalToString()
	{
		// Uses the reported copy type and prints the load state name, or null when none is set.
		return sequenceName + " " + getBaseCopyType() + " pairs=" + totalNumPairs + " shadowing=" + numShadowing
				+ " recoverable=" + recoverableNum + " exceptions=" + exceptionNum + " "
				+ PairStateCount.toMap(pairStateCount) + " ios=" + iosLoadState;
	}
}
