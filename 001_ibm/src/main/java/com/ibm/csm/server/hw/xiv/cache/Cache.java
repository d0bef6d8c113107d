package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.server.cache.CacheException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The base class for caches of data. This class is responsible for storing data. Subclasses
 * are responsible for retrieving data.
 * @param <K> the key type used when indexing data
 * @param <T> the value type used when storing data
 */
public abstract class Cache<K, T> {

    // the backing store to hold data objects
    private ConcurrentMap<K, CacheEntry<T>> backingStore =
        new ConcurrentHashMap<K, CacheEntry<T>>();

    /**
     * Retrieve the data object that corresponds to the specified key.  If no data exists,
     * it will be created.
     * @param key
     * @throws CacheException
     */
    public T get(K key) throws CacheException {
        // The entry is read without a lock, so a concurrent expireData or put can land between
        // this read and the checks below.
        CacheEntry<T> entry = backingStore.get(key);

        if (entry == null) {
            // If getCacheEntry throws, nothing is stored and any expired entry stays in place, so
            // the next get tries again.
            entry = getCacheEntry(key);
            put(key, entry);
        } else if (entry.hasDataExpired()) {
            // handle the rare case when data's had its expiration time hit
            entry = getCacheEntry(key);
            put(key, entry);
        }

        return entry.getData();
    }

    /**
     * The method which subclasses of Cache override to get the data which will be placed into the
     * cache.
     * @param key the key used to retrieve the data.
     * @return the data object to be stored in the cache.
     * @throws CacheException may be thrown depending on the exact implementation. This class
     * expects certain types of exceptions to be thrown - see javadoc of the subclasses for details.
     */
    protected abstract CacheEntry<T> getCacheEntry(K key) throws CacheException;

    /**
     * Place an object into the backing store.
     * @param key the key which maps to the data
     * @param value the data to store
     */
    protected CacheEntry<T> put(K key, CacheEntry<T> value) {
        // Returns the entry previously stored under the key, or null if there was none.
        return backingStore.put(key, value);
    }

    protected CacheEntry<T> lookup(K key) {
        return backingStore.get(key);
    }

    /**
     * Forces the data (if any) represented by the specified key to be retrieved again the next
     * time <code>get</code> is called.  Simply marks the entry as expired.
     * @param key the keys
     * @return <code>true</code> if the cache was able to expire data represented by the specified
     * key - note that having <code>false</code> be returned should be treated equivalently to
     * <code>true</code>.
     */
    public boolean expireData(K key) {
        // Expiring only flags the entry; it stays in the map until the next get replaces it.
        CacheEntry<T> entry = backingStore.get(key);

        if (entry == null) {
            // With no entry, the next get loads the data anyway, which is why false counts the
            // same as true.
            return false;
        }

        entry.expireData();

        return true;
    }


    /**
     * Remove an entry from the cache. This is useful for atomically removing and slotting back
     * in objects whose properties are used as hashable keys.
     * @param key
     */
    protected CacheEntry<T> remove(K key) {
        // remove the cache entry
        return backingStore.remove(key);
    }

    /**
     * Gets the entrySet of the backing store. For most uses, it is recommended that you use
     * the explicitly designed methods but some cases require direct access to the Map's entries.
     */
    protected Set<Map.Entry<K, CacheEntry<T>>> entrySet() {
        // This is a live view of the concurrent map: iteration is weakly consistent, and removals
        // through it remove cache entries.
        return backingStore.entrySet();
    }
}
