/*
 * Holds the fixed SVC Metro Mirror details of one sequence and renders them as text; the cluster
 * arrays are never null, since the constructor swaps null for empty arrays, while the I/O group
 * and consistency group name may stay null.
 */
package com.ibm.csm.common.results.query;

/**
 * The specifics of an SVC Metro Mirror sequence: whether it runs between clusters (type 1,
 * intercluster) or inside one (type 2, intracluster), the source and target clusters, the I/O group
 * and the consistency group.
 */
public class MMSVCSequenceSpecifics extends SequenceSpecifics
{
	private static final long serialVersionUID = 1L;

	/** The relationships run between two clusters */
	private static final int INTERCLUSTER = 1;
	/** The relationships run inside one cluster */
	private static final int INTRACLUSTER = 2;

	private final int type;
	private final String[] clusters;
	private final String[] tgtClusters;
	private final String ioGroup;
	private final String cgName;

	public MMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String ioGroup, String cgName)
	{
		super();
		this.type = type;
		this.clusters = (clusters == null) ? new String[0] : clusters;
		this.tgtClusters = (tgtClusters == null) ? new String[0] : tgtClusters;
		this.ioGroup = ioGroup;
		this.cgName = cgName;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @return the name of a type: INTERCLUSTER, INTRACLUSTER or UNKNOWN(n)
	 */
	public String getTypeStr(int type)
	{
		// Works on the type passed in, not on the stored one; any value other than 1 or 2, e.g. 0,
		// gives "UNKNOWN(0)".
		switch (type)
		{
			case INTERCLUSTER:
				return "INTERCLUSTER";
			case INTRACLUSTER:
				return "INTRACLUSTER";
			default:
				return "UNKNOWN(" + type + ")";
		}
	}

	/**
	 * @return the element IDs of the source clusters
	 */
	public String[] getClusters()
	{
		return clusters;
	}

	/**
	 * @return the element IDs of the target clusters
	 */
	public String[] getTgtClusters()
	{
		return tgtClusters;
	}

	public String getIoGroup()
	{
		return ioGroup;
	}

	public String getCgName()
	{
		return cgName;
	}

	@Override
	protected String additionalToString()
	{
		// Prints the type name, then the source and target clusters joined by an arrow, e.g.
		// "INTERCLUSTER [a]->[b] iogroup=x cg=y"; GMSVCSequenceSpecifics appends its own fields
		// after this.
		return getTypeStr(type) + " " + java.util.Arrays.toString(clusters) + "->"
				+ java.util.Arrays.toString(tgtClusters) + " iogroup=" + ioGroup + " cg=" + cgName;
	}
}
