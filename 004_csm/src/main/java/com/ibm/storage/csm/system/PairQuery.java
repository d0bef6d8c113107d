package com.ibm.storage.csm.system;

import com.ibm.csm.common.results.query.PairInfo;

/**
 * Holds the info of a pair and whether it was found in the cache.
 */
public class PairQuery
{
	private PairInfo pairInfo = null;
	/**
	 * Package-private field. Outside callers read it through wasInCache.
	 */
	boolean cached = false;
	
	public PairQuery(PairInfo pair, boolean inCache)
	{
		pairInfo = pair;
		cached = inCache;
	}
	
	public PairInfo getPairInfo()
	{
		return pairInfo;
	}
	
	public boolean wasInCache()
	{
		return cached;
	}
}
