/*
 * Declares a cache for XIV snap groups, snapshots and system time queries. The three lookups may
 * throw CacheException, while expireSnapGroups declares none, returns nothing and takes only the
 * consistency group it applies to.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;

import java.util.Collection;

public interface IXIVCache {

	Collection<XIVSnapGroup> getSnapGroups(XIVConsistencyGroup xivConsistencyGroup) throws CacheException;

	Collection<XIVSnapshot> getSnapshots(XIVConsistencyGroup xivConsistencyGroup, String systemName) throws CacheException;

	void expireSnapGroups(XIVConsistencyGroup xivConsistencyGroup);

	XIVQueryTimeResult queryTimeForXIV(String systemName) throws CacheException;

}
