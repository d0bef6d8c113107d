/*
 * Holds a data exposure built from values already reported, rather than from a master status
 * query. The exposure time is taken in milliseconds, -1 when unknown. getExposureTimeAsString only
 * delegates to the parent's formatter.
 */
package com.ibm.csm.common.progress;

/**
 * The data exposure of an SVC Global Mirror with change volumes: the exposure time the cluster
 * reports and the cycle period it is queried at.
 */
public class SVCDataExposure extends DataExposure
{
	private static final long serialVersionUID = 1L;

	public SVCDataExposure(int queryIntervalTime, long exposureTime)
	{
		super(queryIntervalTime, exposureTime);
	}

	public String getExposureTimeAsString()
	{
		return exposureTimeAsString();
	}
}
