/*
 * Wraps a read-feature-codes query result in a command result. It also answers whether multiple
 * targets are supported without the caller having to unwrap the query result.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The feature codes and code level read off an ESS/DS8000 storage system.
 */
public class QueryFeatureCodeResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The field stays null until the query result is set; only isMultiTargetSupported guards
	 * against that.
	 */
	private IReadFeatureCodesQueryResult readFeatureCodesQueryResult;

	public QueryFeatureCodeResult()
	{
		super();
	}

	public QueryFeatureCodeResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public IReadFeatureCodesQueryResult getReadFeatureCodesQueryResult()
	{
		return readFeatureCodesQueryResult;
	}

	public void setReadFeatureCodesQueryResult(IReadFeatureCodesQueryResult readFeatureCodesQueryResult)
	{
		this.readFeatureCodesQueryResult = readFeatureCodesQueryResult;
	}

	/**
	 * @return true when the feature codes read say the storage system supports multiple targets
	 */
	public boolean isMultiTargetSupported()
	{
		// Without a query result this returns false, so an unread result reports no support.
		return readFeatureCodesQueryResult != null && readFeatureCodesQueryResult.isMultiTargetSupported();
	}
}
