/*
 * Describes one role pair, built by chaining setters that return the same object. The constructor
 * derives the name and the picture order from the roles and their indexes. It also puts a
 * "default" entry in the copy options, with the internal copy type and establish-if-active off.
 * Related sequences and copy options are looked up with plain Hashtable gets.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A sequence (role pair) of a session, e.g. H1-H2: its source and target roles and their index in
 * a copy set, the copy type it has inside the server (FC, MM, GC, GM, Snap ...), the job it does
 * in the session (e.g. GM_MASTER_RELATIONSHIP) and the sequences related to it by job, its default
 * direction, its copy options (per production role, "default" for all), and how the clients show it.
 */
public class Sequence implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String name;
	public final String internalSeqType;
	/**
	 * Keyed by job name, so relate overwrites an earlier sequence for the same job. The table is
	 * public, so callers can change it directly as well as through relate.
	 */
	public final Hashtable<String, String> relatedSequences = new Hashtable<String, String>();

	private final String sourceRole;
	private final String targetRole;
	private final int source;
	private final int target;
	private String sequenceJob = null;
	private int jobNumber = 0;
	/**
	 * true means copying from source to target; nothing in this class sets it to false.
	 */
	private boolean sequenceDirection = true;
	private boolean hyperswapable = false;
	private boolean ignoreOOS = false;
	/**
	 * Starts at 1 (shown); hidden is the only way to set it to 0.
	 */
	private int visibility = 1;
	private int picOrder = 0;
	/**
	 * Keyed by production role. This class only ever puts the "default" entry, so any other role
	 * gives null unless the entries are added elsewhere.
	 */
	private final Hashtable<String, SequenceOptions> sequenceOptions = new Hashtable<String, SequenceOptions>();

	/**
	 * @param source index of the source role in the copy set (CopyRules.getRoles)
	 * @param target index of the target role
	 */
	public Sequence(String sourceRole, int source, String targetRole, int target, String internalSeqType)
	{
		// For example, roles H1 and H2 give the name "H1-H2".
		this.name = sourceRole + "-" + targetRole;
		this.sourceRole = sourceRole;
		this.targetRole = targetRole;
		this.source = source;
		this.target = target;
		this.internalSeqType = internalSeqType;
		// Example: source 1 and target 2 give order 12. Orders stay distinct only while both
		// indexes are below 10.
		this.picOrder = source * 10 + target;
		// Every sequence therefore has a "default" option, so getSequenceOption("default") never
		// returns null.
		sequenceOptions.put("default", new SequenceOptions(internalSeqType, false));
	}

	public String getName()
	{
		return name;
	}

	public String getSourceRole()
	{
		return sourceRole;
	}

	public String getTargetRole()
	{
		return targetRole;
	}

	public int getSource()
	{
		return source;
	}

	public int getTarget()
	{
		return target;
	}

	public String getInternalSeqType()
	{
		return internalSeqType;
	}

	public String getSequenceJob()
	{
		return sequenceJob;
	}

	public int getJobNumber()
	{
		return jobNumber;
	}

	/** Sets the job of the sequence: its name among related sequences, and its number. */
	public Sequence job(String sequenceJob, int jobNumber)
	{
		this.sequenceJob = sequenceJob;
		this.jobNumber = jobNumber;
		return this;
	}

	/** @return the name of the sequence related to this one by the given job, or null */
	public String getRelatedSequence(String job)
	{
		return relatedSequences.get(job);
	}

	public Sequence relate(String job, String sequenceName)
	{
		relatedSequences.put(job, sequenceName);
		return this;
	}

	/** @return the default direction: true copies from source to target */
	public boolean getSequenceDirection()
	{
		return sequenceDirection;
	}

	public boolean isHyperswapable()
	{
		return hyperswapable;
	}

	public Sequence hyperswapable()
	{
		this.hyperswapable = true;
		return this;
	}

	/** @return whether out of sync counts are left out of the pairs' progress */
	public boolean isIgnoreOOS()
	{
		return ignoreOOS;
	}

	public Sequence ignoreOOS()
	{
		this.ignoreOOS = true;
		return this;
	}

	/** @return 0 when the sequence is hidden from the clients, 1 when it is shown */
	public int getVisibility()
	{
		return visibility;
	}

	public Sequence hidden()
	{
		this.visibility = 0;
		return this;
	}

	/** @return the place of the sequence in the session's picture */
	public int getPicOrder()
	{
		return picOrder;
	}

	/**
	 * @param productionRole a production role, or "default"
	 * @return the copy options of the sequence in that role, or null when it has none of its own
	 */
	public SequenceOptions getSequenceOption(String productionRole)
	{
		// A null role returns null instead of the exception Hashtable.get would throw.
		return productionRole == null ? null : sequenceOptions.get(productionRole);
	}
}
