/*
 * A snapshot of one source-target pair of a session for display, filled in by a single constructor
 * call. The identity fields, volume names, state and flags are final. Timestamp, last result,
 * pending state and progress can be replaced after creation.
 */
package com.ibm.csm.common;

import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;

/**
 * A pair of a session as the clients see it: the source and target volume of one role pair of a
 * copy set, its state and the flags and result of the last command on it.
 */
public class Pair implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Element ID of the source volume; its display name is kept separately in sourceNickname.
	 */
	private final String sourceID;
	private final String targetID;
	private final String state;
	private final boolean isNew;
	private final boolean isConsistent;
	private final boolean isShadowing;
	private String timestamp;
	private CmdResult lastResult;
	private final String copyset;
	private final String seqName;
	private final String sourceNickname;
	private final String targetNickname;
	private final String sessionName;
	/**
	 * Null until setPendingState is called; the constructor never sets it.
	 */
	private String pendingState = null;
	/**
	 * Null until a Progress is attached.
	 */
	private Progress progress = null;

	/**
	 * Arguments are stored as given, with no null checks. Runs of arguments share a type, three
	 * booleans and then the strings from copyset on, so the compiler does not catch two of them
	 * swapped.
	 */
	public Pair(String sourceID, String targetID, String state, boolean isNew, boolean isConsistent, boolean isShadowing,
			String timestamp, CmdResult lastResult, String copyset, String seqName, String sourceNickname,
			String targetNickname, String sessionName)
	{
		this.sourceID = sourceID;
		this.targetID = targetID;
		this.state = state;
		this.isNew = isNew;
		this.isConsistent = isConsistent;
		this.isShadowing = isShadowing;
		this.timestamp = timestamp;
		this.lastResult = lastResult;
		this.copyset = copyset;
		this.seqName = seqName;
		this.sourceNickname = sourceNickname;
		this.targetNickname = targetNickname;
		this.sessionName = sessionName;
	}

	public String getSourceID() { return sourceID; }
	public String getTargetID() { return targetID; }
	public String getSourceNickname() { return sourceNickname; }
	public String getTargetNickname() { return targetNickname; }
	public String getState() { return state; }
	public boolean isNew() { return isNew; }
	public boolean isConsistent() { return isConsistent; }
	public boolean isShadowing() { return isShadowing; }

	/** The target of a pair can be recovered to when its data is consistent. */
	public boolean isRecoverable() { return isConsistent; }

	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public CmdResult getLastResult() { return lastResult; }
	public void setLastResult(CmdResult lastResult) { this.lastResult = lastResult; }

	/** @return the ID of the copy set (its H1 volume) the pair belongs to */
	public String getCopyset() { return copyset; }
	public String getSeqName() { return seqName; }
	public String getSessionName() { return sessionName; }

	public String getPendingState() { return pendingState; }
	public void setPendingState(String pendingState) { this.pendingState = pendingState; }

	public Progress getProgress() { return progress; }
	public void setProgress(Progress progress) { this.progress = progress; }

	@Override
	public String toString()
	{
		// Example: session S, sequence Q, volumes A and B, and state X give S:Q:A->B:X; nicknames,
		// flags and timestamp are left out.
		return sessionName + ":" + seqName + ":" + sourceID + "->" + targetID + ":" + state;
	}
}
