package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;

/**
 * TimeCache is a utility class to quickly and easily retrieve the system time
 * from an XIV box.
 * 
 *  
 */
public class TimeCache extends Cache<String, XIVQueryTimeResult> {

    protected IXIVHardwareClient getHardwareClient(String serial) {
        return CSM.getXivHwMgr().findXIVHardwareClient(serial);
    }

    /**
     * Each load queries the box directly. A failed query throws CacheException carrying the result
     * instead of returning an entry.
     */
    @Override
    protected CacheEntry<XIVQueryTimeResult> getCacheEntry(String serial) throws CacheException {
        // Request the time for the XIV system with the given serial
        IXIVHardwareClient hwClient = getHardwareClient(serial);
        XIVQueryTimeResult timeResult = hwClient.queryTimeForXIV();
        if (timeResult.isSuccessful()) return new CacheEntry<XIVQueryTimeResult>(timeResult);
        throw new CacheException(timeResult);
    }

}
