package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.server.CSMConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * An individual reference to a data entity in the cache. For example, if you wanted to store
 * a list of columns and their names (i.e. snapshot volume names) for a given Consistency Group,
 * the data object held by a CacheEntry (i.e. SnapshotData) would hold that information.
 * 
 * @param <T> the type of data that is held within the entry
 */
public class CacheEntry<T> {

    /**
     * Read once at class load, so a later property change does not affect running entries.
     */
    private static final int TIMEOUT_IN_SECS = 
        CSMConfiguration.get("xiv.cache.timeout.sec", 3600);
    /**
     * With the default of 3600 seconds this is 3,600,000 ms.
     */
    private static final long TIMEOUT_IN_MILLIS = TimeUnit.SECONDS.toMillis(TIMEOUT_IN_SECS);

    private long timestamp;
    private T data;

    /**
     * Once set, this is never cleared; resetExpiration restarts only the timer, so a manually
     * expired entry stays expired until it is replaced.
     */
    private boolean manuallyExpired = false;

    /**
     * Create a new entry in the cache.
     * @param data
     */
    public CacheEntry(T data) {
        timestamp = System.currentTimeMillis();
        this.data = data;
    }

    /**
     * Get the data
     */
    public T getData() {
        return data;
    }
    
    public void expireData() {
        // setting manuallyExpired will guarantee the next hasDataExpired returns true
        manuallyExpired = true;
    }
    
    /**
     * Restarts the timeout from the current time.
     */
    public void resetExpiration() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Check whether the data has timed out. The default timeout is once per hour but this can be
     * manipulated via the xiv.cache.timeout.sec property in the CSMConfiguration.
     */
    public boolean hasDataExpired() {
        // The bound is inclusive: an entry stamped at t=0 is expired from t=3,600,000 ms onward
        // with the default timeout.
        return manuallyExpired || (System.currentTimeMillis() - timestamp) >= TIMEOUT_IN_MILLIS;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        // note we intentionally do not verify that the class matches and instead rely on the cast
        // succeeding to verify that the object is a CacheEntry.
        try {
            if (null == o) {
                return false;
            }

            // The cast checks only the raw CacheEntry type; the generic parameter is not checked,
            // so data equality decides.
            CacheEntry<T> that = (CacheEntry<T>) o;

            // we only care about timestamp and data matching - however, timestamp is primitive so
            // we can do it first and safely.
            return this.timestamp == that.timestamp &&
                   this.getData() != null && that.getData() != null && this.getData().equals(that.getData());
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; null data adds nothing to the hash.
        int hashcode = 31 * Long.valueOf(timestamp).hashCode();

        if (this.data != null) {
            hashcode = 31 * hashcode + data.hashCode();
        }

        return hashcode;
    }
}
