package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.IXIVCache;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * The XIVCacheImpl class implements the IXIVCache interface {@link IXIVCache}
 * which is the single point of interaction with all objects of type
 * {@link XIVConsistencyGroup} and {@link XIVSnapGroup}.
 * 
 *  
 */
public class XIVCacheImpl implements IXIVCache {

    /**
     * The Hashtable synchronizes each call on its own. The get-then-put below also needs this lock
     * so that only one SnapshotCache is ever created per serial.
     */
    private final Object snapshotCacheLock = new Object();
    /**
     * There is one SnapshotCache per box serial, created on first use and never removed here.
     */
    private final Map<String, SnapshotCache> snapshotCacheByBoxSerialMap = new Hashtable<String, SnapshotCache>();
    private final TimeCache timeCache = new TimeCache();

    /**
     * {@inheritDoc}
     */
    public Collection<XIVSnapGroup> getSnapGroups(XIVConsistencyGroup consistencyGroup) throws CacheException {

        SnapshotCache snapshotCache = getSnapshotCache(consistencyGroup);
        SnapshotData snapshotData = snapshotCache.get(consistencyGroup);
        return snapshotData.getSnapGroups();
    }

    /**
     * Returns the SnapshotCache associated with the specified
     * XIVConsistencyGroup.
     * 
     * @param consistencyGroup The XIVConsistencyGroup.
     * @return The SnapshotCache.
     */
    public SnapshotCache getSnapshotCache(XIVConsistencyGroup consistencyGroup) {
        // The key is the group's system name, so all consistency groups on one box share a single
        // cache.
        return getSnapshotCacheByBoxSerial(consistencyGroup.getSystemName());
    }

    /**
     * Returns the SnapshotCache associated with a box serial.
     * 
     * @param boxSerial The id/serial of the XIV box.
     * @return The SnapshotCache.
     */
    public SnapshotCache getSnapshotCacheByBoxSerial(String boxSerial) {

        boolean initNew = false;
        SnapshotCache cache;

        synchronized (snapshotCacheLock) {
            cache = snapshotCacheByBoxSerialMap.get(boxSerial);
            if (null == cache) {
                cache = new SnapshotCache(boxSerial);
                initNew = true;
                snapshotCacheByBoxSerialMap.put(boxSerial, cache);
            }
        }

        // Only the thread that created the cache starts it, and it does so outside the lock. A
        // slow startup therefore blocks no other lookups. Other threads may receive the cache
        // before startup has finished.
        if (initNew) {
            cache.startup();
        }

        return cache;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<XIVSnapshot> getSnapshots(XIVConsistencyGroup consistencyGroup, String groupName) throws CacheException {

        SnapshotCache snapshotCache = getSnapshotCache(consistencyGroup);
        SnapshotData snapshotData = snapshotCache.get(consistencyGroup);
        return snapshotData.getSnapshots(groupName);
    }

    /**
     * {@inheritDoc}
     */
    public void expireSnapGroups(XIVConsistencyGroup consistencyGroup) {

        SnapshotCache snapshotCache = getSnapshotCache(consistencyGroup);
        snapshotCache.expireData(consistencyGroup);
    }

    /**
     * {@inheritDoc}
     */
    public XIVQueryTimeResult queryTimeForXIV(String serial) throws CacheException {

        // One TimeCache serves all boxes, keyed by serial.
        return timeCache.get(serial);
    }
}
