/*
 * Holds one pair's identity and the state its session keeps, plus two structures guarded by the
 * object's own lock: a set of copy modes, and a ten-slot history of out of sync counts with their
 * times. The stored-row constructor first runs the short constructor, so the history always starts
 * at -1. It then overwrites the fields and turns null strings into empty ones. The copy
 * constructor takes a snapshot of the other pair's modes and history while holding that pair's
 * lock. Source and target Elements are fetched lazily from ECDBCmdHandler and cached. Equality
 * uses only the four key fields.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.ECDBCmdHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A pair row (REPMGR.PAIR): a source and a target volume of one copy set, in one sequence of a
 * session, driven by one driver, with the state the session keeps for it. The copy modes and the
 * out of sync history are kept in memory only; they feed the progress calculators.
 */
public class PairLocal {
	/** How many out of sync counts the history keeps, the newest at index 0. */
	public static final int OOS_HISTORY = 10;

	private final String sourceID;
	private final String targetID;
	/**
	 * Not final: it starts as the source ID and can be changed by the stored-row constructor or by
	 * setCopysetID.
	 */
	private String copysetID;
	private final String sessionName;
	private final String sequenceName;
	private String driverID;
	private String state = "Defined";
	/**
	 * Never null: the stored-row constructor and the setter both replace null with an empty
	 * string; timestamp follows the same rule.
	 */
	private String pendingState = "";
	private boolean isNew = true;
	private String timestamp = "";
	private boolean isShadowing = false;
	private boolean isConsistent = false;
	private boolean isInHWConsistencyGroup = false;
	private boolean direction = true;
	private int pendingReasonCode = 0;
	/**
	 * The default is a fresh CmdResult built from the code IWNH1000I and an empty argument array;
	 * the stored-row constructor substitutes the same value when it is given null.
	 */
	private CmdResult lastResult = new CmdResult("IWNH1000I", new String[0]);
	private boolean checkForMultiTargetFailover = false;

	/**
	 * Read and changed only inside synchronized methods, the copy constructor included, so it
	 * shares the object's monitor with the out of sync history.
	 */
	private final Set<Integer> copyModes = new HashSet<Integer>();
	/**
	 * Parallel arrays: the same index in counts and timestamps describes one sample.
	 */
	private final long[] outOfSyncCounts = new long[OOS_HISTORY];
	private final long[] outOfSyncTimestamps = new long[OOS_HISTORY];

	/**
	 * Lazy caches of the catalog Elements; null means either not looked up yet or cleared to force
	 * a reload.
	 */
	private transient Element source;
	private transient Element target;

	/**
	 * A new pair in the Defined state, whose copy set is named by its source volume.
	 */
	public PairLocal(String sourceID, String targetID, String driverID, String sessionName, String sequenceName) {
		this.sourceID = sourceID;
		this.targetID = targetID;
		// The copy set defaults to the source ID until a setter or the stored-row constructor
		// replaces it.
		this.copysetID = sourceID;
		this.driverID = driverID;
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		// A new long array is all zeros; filling it with -1 keeps an empty slot from being read as
		// a real count of zero.
		clearOutOfSyncCounts();
	}

	/**
	 * A pair as stored.
	 */
	public PairLocal(String sourceID, String targetID, String copysetID, String sessionName, String sequenceName,
			String driverID, String state, String pendingState, boolean isNew, String timestamp, boolean isShadowing,
			boolean isConsistent, boolean isInHWConsistencyGroup, boolean direction, int pendingReasonCode,
			CmdResult lastResult, boolean checkForMultiTargetFailover) {
		// Delegating first fills the history with -1 and sets the identity fields; copysetID is
		// then taken from the argument, replacing the source ID default.
		this(sourceID, targetID, driverID, sessionName, sequenceName);
		this.copysetID = copysetID;
		this.state = state;
		this.pendingState = pendingState == null ? "" : pendingState;
		this.isNew = isNew;
		this.timestamp = timestamp == null ? "" : timestamp;
		this.isShadowing = isShadowing;
		this.isConsistent = isConsistent;
		this.isInHWConsistencyGroup = isInHWConsistencyGroup;
		this.direction = direction;
		this.pendingReasonCode = pendingReasonCode;
		this.lastResult = lastResult == null ? new CmdResult("IWNH1000I", new String[0]) : lastResult;
		this.checkForMultiTargetFailover = checkForMultiTargetFailover;
	}

	/**
	 * A copy of the pair, with its own copy modes and out of sync history.
	 */
	public PairLocal(PairLocal other) {
		// The plain fields are read outside other's lock and pass through the stored-row
		// constructor, which also replaces null strings.
		this(other.sourceID, other.targetID, other.copysetID, other.sessionName, other.sequenceName, other.driverID,
				other.state, other.pendingState, other.isNew, other.timestamp, other.isShadowing, other.isConsistent,
				other.isInHWConsistencyGroup, other.direction, other.pendingReasonCode, other.lastResult,
				other.checkForMultiTargetFailover);
		// Holding other's monitor keeps addOutOfSyncCount from shifting its arrays mid-copy, so
		// the modes and both histories form one snapshot; the new pair gets its own set and
		// arrays.
		synchronized (other) {
			copyModes.addAll(other.copyModes);
			// This overwrites the whole -1 fill the delegated constructor left behind.
			System.arraycopy(other.outOfSyncCounts, 0, outOfSyncCounts, 0, OOS_HISTORY);
			System.arraycopy(other.outOfSyncTimestamps, 0, outOfSyncTimestamps, 0, OOS_HISTORY);
		}
		// The cached Element references are shared rather than looked up again.
		this.source = other.source;
		this.target = other.target;
	}

	public String getSourceID() { return sourceID; }
	public String getTargetID() { return targetID; }
	public String getCopysetID() { return copysetID; }
	public void setCopysetID(String copysetID) { this.copysetID = copysetID; }
	public String getSessionName() { return sessionName; }
	public String getSequenceName() { return sequenceName; }
	public String getDriverID() { return driverID; }
	public void setDriverID(String driverID) { this.driverID = driverID; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getPendingState() { return pendingState; }
	public void setPendingState(String pendingState) { this.pendingState = pendingState == null ? "" : pendingState; }
	public boolean getIsNew() { return isNew; }
	public void setIsNew(boolean isNew) { this.isNew = isNew; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp == null ? "" : timestamp; }
	public boolean getIsShadowing() { return isShadowing; }
	public void setIsShadowing(boolean isShadowing) { this.isShadowing = isShadowing; }
	public boolean getIsConsistent() { return isConsistent; }
	public void setIsConsistent(boolean isConsistent) { this.isConsistent = isConsistent; }
	public boolean getIsInHWConsistencyGroup() { return isInHWConsistencyGroup; }
	public void setIsInHWConsistencyGroup(boolean inCG) { this.isInHWConsistencyGroup = inCG; }

	/**
	 * @return true when data is copied from the source to the target, false when the copy runs
	 *         backwards
	 */
	public boolean getDirection() { return direction; }
	public void setDirection(boolean direction) { this.direction = direction; }
	public int getPendingReasonCode() { return pendingReasonCode; }
	public void setPendingReasonCode(int code) { this.pendingReasonCode = code; }
	public CmdResult getLastResult() { return lastResult; }
	public void setLastResult(CmdResult lastResult) { this.lastResult = lastResult; }
	public boolean getCheckForMultiTargetFailover() { return checkForMultiTargetFailover; }
	public void setCheckForMultiTargetFailover(boolean check) { this.checkForMultiTargetFailover = check; }

	/**
	 * A new DriverIdentifier is built on each call from the current driver ID, which setDriverID
	 * can change.
	 */
	public DriverIdentifier getDriverIdentifier() {
		return new DriverIdentifier(sessionName, sequenceName, driverID);
	}

	public synchronized void addCopyMode(int copyMode) { copyModes.add(copyMode); }
	public synchronized void removeCopyMode(int copyMode) { copyModes.remove(copyMode); }
	public synchronized boolean hasCopyMode(int copyMode) { return copyModes.contains(copyMode); }

	/**
	 * Records an out of sync count; the history moves one place and forgets its oldest entry.
	 */
	public synchronized void addOutOfSyncCount(long count, long time) {
		// System.arraycopy copies overlapping ranges correctly, so every entry moves up one slot
		// and slot 9 is lost; counts [5, 4, -1, ...] with count 7 become [7, 5, 4, -1, ...].
		System.arraycopy(outOfSyncCounts, 0, outOfSyncCounts, 1, OOS_HISTORY - 1);
		System.arraycopy(outOfSyncTimestamps, 0, outOfSyncTimestamps, 1, OOS_HISTORY - 1);
		outOfSyncCounts[0] = count;
		outOfSyncTimestamps[0] = time;
	}

	/**
	 * Forgets the history: every count becomes unknown (-1).
	 */
	public synchronized void clearOutOfSyncCounts() {
		// The timestamps are reset too, so both arrays stay aligned on "unknown".
		Arrays.fill(outOfSyncCounts, -1L);
		Arrays.fill(outOfSyncTimestamps, -1L);
	}

	/** @return the out of sync counts, newest first; -1 where unknown */
	public synchronized long[] getOutOfSyncCounts() { return outOfSyncCounts.clone(); }

	/** @return the times of the out of sync counts, in milliseconds */
	public synchronized long[] getOutOfSyncTimestamps() { return outOfSyncTimestamps.clone(); }

	/** @return true for a pair of ESS or DS volumes */
	public boolean isESSDS() {
		// Only the prefix of the source ID is tested; the target ID is not looked at.
		return sourceID.startsWith("ESS") || sourceID.startsWith("DS");
	}

	public boolean isSVC() {
		// Again only the source ID decides, through SVCUtils.
		return SVCUtils.isSVCEntity(sourceID);
	}

	/** @return the volume number within its LSS (the last two hex digits of an ESS/DS volume ID) */
	public int getSrcCCA() { return cca(sourceID); }
	/**
	 * Uses the same parsing as the source, applied to the target ID.
	 */
	public int getTgtCCA() { return cca(targetID); }

	private static int cca(String volumeID) {
		// The last two characters are read as hex, so an ID ending in "1F" gives 31. A shorter ID
		// or non-hex characters make this throw.
		return Integer.parseInt(volumeID.substring(volumeID.length() - 2), 16);
	}

	/**
	 * The first call may trigger a catalog lookup; the raw ID is returned when no element is found
	 * or it has no nickname.
	 */
	public String getSourceNickname() { return nickname(getSource(), sourceID); }
	public String getTargetNickname() { return nickname(getTarget(), targetID); }

	private static String nickname(Element e, String id) {
		return (e == null || e.getNickname() == null) ? id : e.getNickname();
	}

	/** @return the capacity of the source volume as the element catalog last knew it */
	public Capacity getSourceSize() {
		// May query the catalog and returns null when it has no element for the source ID.
		Element e = getSource();
		return e == null ? null : Capacity.fromElement(e);
	}

	/** Reads the source volume from the element catalog again and returns its capacity. */
	public Capacity getSourceSizeWait() {
		// Clearing the cache makes getSource query ECDBCmdHandler again instead of reusing the old
		// Element.
		source = null;
		return getSourceSize();
	}

	/** Reads the target volume from the element catalog again and returns its capacity. */
	public Capacity getTargetSizeWait() {
		// Same forced reload, for the target volume.
		target = null;
		Element e = getTarget();
		return e == null ? null : Capacity.fromElement(e);
	}

	private Element getSource() {
		// A null result is not cached, so every call repeats the lookup until the catalog finds
		// the element.
		if (source == null) source = ECDBCmdHandler.findElementByElementID(sourceID);
		return source;
	}

	private Element getTarget() {
		if (target == null) target = ECDBCmdHandler.findElementByElementID(targetID);
		return target;
	}

	/**
	 * A pair is the same pair whatever its state: the source, the target, the session and the
	 * sequence identify it (the key of REPMGR.PAIR), so a copy with new values (PairExtended) finds it.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof rejects null and accepts subclasses, so a PairExtended with other values can
		// equal this pair.
		if (!(o instanceof PairLocal)) return false;
		PairLocal p = (PairLocal) o;
		return sourceID.equals(p.sourceID) && targetID.equals(p.targetID) && sessionName.equals(p.sessionName)
				&& sequenceName.equals(p.sequenceName);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields as equals, so equal pairs hash alike, and changing the copy
		// set, driver or state never moves a pair inside a hash set.
		return Objects.hash(sourceID, targetID, sessionName, sequenceName);
	}

	@Override
	public String toString() {
		// For session S, sequence H1, driver D, state Defined and volumes A and B this gives "S,
		// H1, D: A -> B (Defined)".
		return sessionName + ", " + sequenceName + ", " + driverID + ": " + sourceID + " -> " + targetID + " (" + state + ")";
	}
}
