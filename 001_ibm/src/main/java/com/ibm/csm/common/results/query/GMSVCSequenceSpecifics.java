/*
 * Extends the Metro Mirror specifics with the two Global Mirror values, passing the shared fields
 * up to the parent constructor; the text form appends them to the parent's text, e.g. "
 * interval=30 exposure=-1".
 */
package com.ibm.csm.common.results.query;

/**
 * The specifics of an SVC Global Mirror sequence: those of Metro Mirror, and how often the data
 * exposure is queried (seconds) and the data exposure time last read (-1 when unknown).
 */
public class GMSVCSequenceSpecifics extends MMSVCSequenceSpecifics
{
	private static final long serialVersionUID = 1L;

	private final int queryInterval;
	private final long exposureTime;

	/**
	 * The interval and exposure sit between the I/O group and the consistency group name in the
	 * argument list, unlike the parent's order.
	 */
	public GMSVCSequenceSpecifics(int type, String[] clusters, String[] tgtClusters, String ioGroup,
			int queryInterval, long exposureTime, String cgName)
	{
		super(type, clusters, tgtClusters, ioGroup, cgName);
		this.queryInterval = queryInterval;
		this.exposureTime = exposureTime;
	}

	public int getQueryInterval()
	{
		return queryInterval;
	}

	public long getExposureTime()
	{
		return exposureTime;
	}

	@Override
	protected String additionalToString()
	{
		return super.additionalToString() + " interval=" + queryInterval + " exposure=" + exposureTime;
	}
}
