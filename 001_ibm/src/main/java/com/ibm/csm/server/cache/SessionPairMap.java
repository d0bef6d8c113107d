/*
 * Caches the copy pairs of one session and serves lookups by pair key, driver ID, sequence name,
 * source volume and target volume. A pair's key is its source ID followed by its target ID.
 * addPair puts the same pair object into every index that applies; deletePair removes it from all
 * of them. addPair, deletePair and changeDriverName synchronize on overallLock so their updates
 * don't interleave. Readers take no lock and rely on the concurrent maps, so a read during a write
 * may see a pair in some indexes only. The per-volume values are synchronized lists, which code
 * iterating them locks explicitly.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionPairMap {
    /**
     * PAIR_CAPACITY sizes the key-level map and the volume indexes, and MAP_CAPACITY sizes the
     * driver and sequence maps and their buckets. MAP_CONCURRENCY is passed to ConcurrentHashMap
     * as its concurrency-level hint.
     */
    private static final int PAIR_CAPACITY = 256;
    private static final int MAP_CAPACITY = 16;
    private static final float MAP_LOAD_FACTOR = 0.75F;        
    private static final int MAP_CONCURRENCY = 1;
    
    /**
     * Maps a driver ID to its pairs, keyed by pair key. A pair with a null driver ID is never put
     * here.
     */
    private Map<String, Map<String, PairLocal>> driverMapping;
    private Map<String, Map<String, PairLocal>> sequenceMapping;
    private Map<String, PairLocal> pairMapping;
    /**
     * Maps a volume ID to the pairs with that source, or for targetMapping that target. Adding the
     * same pair twice lists it twice.
     */
    private Map<String, Collection<PairLocal>> sourceMapping;
    private Map<String, Collection<PairLocal>> targetMapping;
    private final Object overallLock = new Object();
    private String sessionName; // immutable 
    
    public SessionPairMap(String sessionName) {
        driverMapping = new ConcurrentHashMap<String, Map<String,PairLocal>>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
        sequenceMapping = new ConcurrentHashMap<String, Map<String,PairLocal>>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
        pairMapping = new ConcurrentHashMap<String, PairLocal>(PAIR_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
        sourceMapping = new ConcurrentHashMap<String, Collection<PairLocal>>(PAIR_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
        targetMapping = new ConcurrentHashMap<String, Collection<PairLocal>>(PAIR_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
        
        this.sessionName = sessionName;
    }
    
    /**
     * @return a non null list of Pair objects (could be 0sized) associated with 
     * the specified driverID in the passed in sequenceName.
     */
    public Collection<PairLocal> getPairsByDriverID(String driverID, String sequenceName, QueryParameters params) {
        // Sequence names compare case-insensitively here, unlike in getPairsByDriverIDNotInStates.
        // params must be non-null because doesPairMatchCriteria reads it. An unknown driver gives
        // an empty list.
        Map<String, PairLocal> pairsInDriver = driverMapping.get(driverID);
        
        ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
        
        if (pairsInDriver != null) {
            for (PairLocal pair : pairsInDriver.values()) {
                if (pair.getSequenceName().equalsIgnoreCase(sequenceName)) {
                    if (this.doesPairMatchCriteria(pair, params)) {
                        pairs.add(pair);
                    }
                }
            }
        }
        
        return pairs;
    }
    
    /**
     * @return a non-null Collection of Pair objects (could be 0 sized) associated with the
     * driver and in sequenceName that are not in any of the specified states.
     */
    public Collection<PairLocal> getPairsByDriverIDNotInStates(String driverID,
            String sequenceName, String... states) {
        Map<String, PairLocal> pairsInDriver = driverMapping.get(driverID);
        
        // The excluded states go into a set for constant-time checks. State and sequence
        // comparisons here are case-sensitive. With no states given, every pair of the driver in
        // that sequence is returned.
        HashSet<String> statesNotToBeIn = new HashSet<String>(states.length);
        
        for (int i = 0; i < states.length; i++) {
            statesNotToBeIn.add(states[i]);
        }
        
        ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
        
        if (pairsInDriver != null) {
            for (PairLocal pair : pairsInDriver.values()) {
                if (pair.getSequenceName().equals(sequenceName)) {
                    if (!statesNotToBeIn.contains(pair.getState())) {
                        pairs.add(pair);
                    }
                }
            }
        }
        
        return pairs;
    }
    
    
    /**
     * Helper method for those we only want certain pairs.
     * 
     * @param pair
     * @param params
     * @return false, if any of the parameter requirements are given and the
     * pair does not match, otherwise true.
     */
    private boolean doesPairMatchCriteria(PairLocal pair, QueryParameters params) {
        // Each flag test is three-way: YES requires the flag, NO requires its absence, and any
        // other Filter value skips the test. For example, isShadowing YES with a non-shadowing
        // pair returns false at once. The later tests lack inner parentheses, but && binds tighter
        // than ||, so they group the same way.
        Filter isShadowing = params.isShadowing();
        if ((isShadowing == Filter.YES && !pair.getIsShadowing())
                || (isShadowing == Filter.NO && pair.getIsShadowing()) ) {
            return false;
        }
        
        Filter isConsistent = params.isConsistent();
        if (isConsistent == Filter.YES && !pair.getIsConsistent()
                || isConsistent == Filter.NO && pair.getIsConsistent()) {
            return false;
        }
        
        Filter isInConsistencyGroup = params.isInConsistencyGroup();
        if (isInConsistencyGroup == Filter.YES && !pair.getIsInHWConsistencyGroup()
                || isInConsistencyGroup == Filter.NO && pair.getIsInHWConsistencyGroup()) {
            return false;
        }
        
        Filter isNew = params.isNew();
        if (isNew == Filter.YES && !pair.getIsNew()
                || isNew == Filter.NO && pair.getIsNew()) {
            return false;
        }
        
        // State tests ignore case, and a null parameter turns each one off. True means every
        // criterion that was set holds.
        String inState = params.getInState();
        if (inState != null && !inState.equalsIgnoreCase(pair.getState())) {
            return false;
        }
        
        String notInState = params.getNotInState();
        if (notInState != null && notInState.equalsIgnoreCase(pair.getState())) {
            return false;
        }
        
        String inPendingState = params.getInPendingState();
        if (inPendingState != null && !inPendingState.equalsIgnoreCase(pair.getPendingState())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * @return an ArrayList of Pair objects associated with the specified sequenceName 
     */
    public Collection<PairLocal> getPairsBySequenceName(String sequenceName, QueryParameters params) {
        // Only that sequence's bucket is checked, so an unknown sequence returns an empty list
        // without reading params.
        Map<String, PairLocal> pairsInSequence = sequenceMapping.get(sequenceName);
        
        ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
        
        if (pairsInSequence == null) {
            return pairs;
        }
        
        for (PairLocal pair : pairsInSequence.values()) {
            if (this.doesPairMatchCriteria(pair, params)) {
                pairs.add(pair);
            }
        }
        
        return pairs;
    }
    
    /**
     * @return  the copy relation specified by the passed in id 
     */
    public PairLocal getPair(String sourceId, String targetId) {
        String key = this.generateKey(sourceId, targetId);                
        return pairMapping.get(key);
    }
    
    /**
     * The pair's driver and sequence cannot be known from the two IDs, so every driver and
     * sequence bucket is scanned. The volume lists are looked up by ID directly. Deleting a pair
     * that is not cached changes nothing.
     */
    public void deletePair(String sourceID, String targetID) {
        String key = this.generateKey(sourceID, targetID);
        synchronized (overallLock) {            
            pairMapping.remove(key);
            
            this.removeFromMap(driverMapping, key);
            this.removeFromMap(sequenceMapping, key);
            
            this.removeFromMap(sourceMapping, sourceID, sourceID, targetID);
            this.removeFromMap(targetMapping, targetID, sourceID, targetID);
        }
    }
    
    /**
     * Removing through the entry-set iterator drops a bucket once its last pair is gone, so no
     * empty buckets remain.
     */
    private void removeFromMap(Map<String, Map<String, PairLocal>> map, String key) {
        Iterator<Map.Entry<String, Map<String,PairLocal>>> itr = map.entrySet().iterator();
        
        while (itr.hasNext()) {
            Map.Entry<String, Map<String, PairLocal>> entry = itr.next();
            
            Map<String, PairLocal> pairs = entry.getValue();
            pairs.remove(key);
            
            if (pairs.isEmpty()) {
                itr.remove();
            }
        }
    }
    
    /**
     * Iterating a synchronized list requires holding the list's own monitor, hence the block.
     * Every entry with both IDs is removed, including duplicates from repeated addPair calls, and
     * the map entry goes once the list empties.
     */
    private void removeFromMap(Map<String, Collection<PairLocal>> map, String key, String sourceID, String targetID) {
        Collection<PairLocal> collection = map.get(key);
        if (collection != null) {
            synchronized (collection) {
            Iterator<PairLocal> itr = collection.iterator();
            while (itr.hasNext()) {
                PairLocal pair = itr.next();
                
                if (pair.getSourceID().equals(sourceID) && pair.getTargetID().equals(targetID)) {
                    itr.remove();
                }
            }
            
            if (collection.isEmpty()) {
                map.remove(key);
            }
            }
        }
    }
    
    /**
     * Puts the pair into all of the mappings of this session.
     * 
     * @param pair - The pair information to store
     */
    public void addPair(PairLocal pair) {
        // A pair whose key is already present replaces the old object in pairMapping, while the
        // volume lists gain another entry. The sequence name must be non-null, since
        // ConcurrentHashMap rejects null keys; a null driver ID only skips the driver index.
        String key = generateKey(pair.getSourceID(), pair.getTargetID());
        synchronized (overallLock) {
            pairMapping.put(key, pair);
            if (pair.getDriverID() != null) {
                Map<String, PairLocal> driverPairMapping = driverMapping.get(pair.getDriverID());
                if (driverPairMapping == null) {
                    driverPairMapping = new ConcurrentHashMap<String, PairLocal>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
                    driverMapping.put(pair.getDriverID(), driverPairMapping);
                }
    
                driverPairMapping.put(key, pair);
            }
    
            Map<String, PairLocal> sequencePairMapping = sequenceMapping.get(pair.getSequenceName());
            if (sequencePairMapping == null) {
                sequencePairMapping = new ConcurrentHashMap<String, PairLocal>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
                sequenceMapping.put(pair.getSequenceName(), sequencePairMapping);
            }
    
            sequencePairMapping.put(key, pair);
            
            this.addPairToMapping(sourceMapping, pair, pair.getSourceID());
            this.addPairToMapping(targetMapping, pair, pair.getTargetID());
        }
    }
    
    /**
     * The containsKey-then-put step is not atomic by itself. It is kept consistent because addPair
     * calls this method only while holding overallLock.
     */
    private void addPairToMapping(Map<String, Collection<PairLocal>> mapping, PairLocal pair, String id) {
        // equal ids share one interned key instance
        id = id.intern();
        
        Collection<PairLocal> collection;
        if (!mapping.containsKey(id)) {
            collection = Collections.synchronizedList(new ArrayList<PairLocal>());
            mapping.put(id, collection);
        } else {
            collection = mapping.get(id);
        }
        
        collection.add(pair);
    }
    
    /**
     * This method will find the pair specified by sourceID, targetID, and sequence name.
     * If any of the id's are not specified, a null value should be passed in.  That, combined
     * with the sequence name, should be enough to locate the pair.
     * 
     * @param sourceId can be null if sequence and target are not null.
     * @param targetId can be null if sequence and source are not null.
     * @param sequence mandatory.
     * @return The pair uniquely identified by the sourceID, targetID, and sequenceName.  If no
     * pair is found, then null will be returned.
     */
    public PairLocal findPair(String sourceId, String targetId, String sequence) {
        // With both IDs, the pair key is looked up in the sequence's bucket. With one ID, the
        // bucket is scanned and the first pair matching that source or target is returned.
        // ConcurrentHashMap iteration order is unspecified, so when several match, which one is
        // returned is not fixed. With neither ID, null is returned.
        Map<String, PairLocal> pairsInSequence = sequenceMapping.get(sequence);
        if (pairsInSequence == null) {
            return null;
        }
        
        if (sourceId != null && targetId != null) {
            String key = this.generateKey(sourceId, targetId);
            return pairsInSequence.get(key);
        }
        
        // at most one of sourceId or targetId is non null here
        boolean compareSource = sourceId != null;
        boolean compareTarget = targetId != null;
        
        if (compareSource) {
            for (PairLocal pair : pairsInSequence.values()) {
                if (pair.getSourceID().equals(sourceId)) { 
                    return pair;
                }
            }
        } else if (compareTarget) {
            for (PairLocal pair : pairsInSequence.values()) {
                if (pair.getTargetID().equals(targetId)) {
                    return pair;
                }
            } 
        }
        
        return null;
    }
    
    /**
     * Return a list of pairs based on the passed in copyset id.
     * @param copysetID the copyset id to match in the pair.
     * @return a non-null, but empty list if there are none, other a list of pairs.
     */
    public Collection<PairLocal> getPairsByCopySet(String copysetID) {
        // Scans every cached pair. Each pair's copyset ID must be non-null, since equals is called
        // on it.
        ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
        
        for (PairLocal pair : pairMapping.values()) {
            if (pair.getCopysetID().equals(copysetID)) {
                pairs.add(pair);
            }
        }
        
        return pairs;
    }
    
    /**
     * Keys are plain concatenations, so ("AB","C") and ("A","BC") both give "ABC". Every index
     * keyed by pair key uses this form.
     */
    private String generateKey(String sourceID, String targetID) {
        return sourceID + targetID;
    }
    
    public String getSessionName() {
        return sessionName;
    }

    /**
     * Moves the pairs of the given sequence from the old driver name to the new driver name.
     */
    public void changeDriverName(String sequenceName, String oldDriverName,
            String newDriverName) {
        // Pairs of the sequence, matched ignoring case, are collected from the old driver's bucket
        // and given the new driver ID. They are then removed from that bucket in a second pass. An
        // emptied old bucket is dropped, and the moved pairs merge into any existing bucket for
        // the new name. If nothing matched and the new name had no bucket, an empty map is still
        // installed under it. Only driverMapping changes; the other indexes hold the same pair
        // objects, so they see the new driver ID through them.
        synchronized (overallLock) {
            Map<String, PairLocal> pairsInOldDriver = driverMapping.get(oldDriverName);

            if (pairsInOldDriver == null || pairsInOldDriver.isEmpty()) {
                return;
            }

            Map<String, PairLocal> pairsInNewDriver = new ConcurrentHashMap<String, PairLocal>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
            for (String key : pairsInOldDriver.keySet()) {
                PairLocal pair = pairsInOldDriver.get(key);
                if (pair.getSequenceName().equalsIgnoreCase(sequenceName)) {
                    pairsInNewDriver.put(key, pair);

                    pair.setDriverID(newDriverName);
                }
            }

            for (String key : pairsInNewDriver.keySet()) {
                pairsInOldDriver.remove(key);
            }

            // clean up the driver map if we have to
            if (pairsInOldDriver.isEmpty()) {
                driverMapping.remove(oldDriverName);
            }
            
            Map<String, PairLocal> currentPairsInNewDriver = driverMapping.get(newDriverName);
            if (currentPairsInNewDriver == null) {
                driverMapping.put(newDriverName, pairsInNewDriver);
            } else {
                currentPairsInNewDriver.putAll(pairsInNewDriver);
            }
        }
    }
    
    /**
     * Joins the source and target lists for the volume. A pair with that volume as both source and
     * target appears twice, and an unknown volume gives an empty list.
     */
    public Collection<PairLocal> findPairByVolumeId(String volumeId) {
        ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
        
        Collection<PairLocal> sourcePairs = sourceMapping.get(volumeId);
        Collection<PairLocal> targetPairs = targetMapping.get(volumeId);
        
        if (sourcePairs != null) {
            pairs.addAll(sourcePairs);
        }
        
        if (targetPairs != null) {
            pairs.addAll(targetPairs);
        }
        
        return pairs;
    }
    
    public HashSet<String> findCopySetIDsByVolumeId(Set<String> volumeIds) {
        HashSet<String> copysets = new HashSet<String>();

        // Each added pair sits in the source list of its own source ID, so scanning sourceMapping
        // alone reaches every pair. Each pair is then tested on both its source and target IDs.
        // Each list is locked while iterated, as synchronized lists require.
        for (Collection<PairLocal> sourceValues : sourceMapping.values()) {

            synchronized (sourceValues) {
            for (PairLocal srcpair : sourceValues) {
                if (volumeIds.contains(srcpair.getSourceID())) {

                    copysets.add(srcpair.getCopysetID());

                } else if (volumeIds.contains(srcpair.getTargetID())) {

                    copysets.add(srcpair.getCopysetID());
                }
            }
            }
        }

        return copysets;
    }

    @Override
    public String toString() {
        // Lists all pairs by key, then each sequence bucket, then each driver bucket.
        String EOL = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer("-------- SESSION PAIR MAP FOR SESSION ").append(this.getSessionName()).append(" -------").append(EOL);
        buf.append("All Pairs").append(EOL);
        
        for (String key : pairMapping.keySet()) {
            buf.append("\t").append(key).append("\t--->\t").append(pairMapping.get(key)).append(EOL);
        }
        
        for (String sequence : sequenceMapping.keySet()) {
            buf.append(EOL).append(EOL).append("All Pairs in Sequence ").append(sequence).append(EOL);
            Map<String, PairLocal> pairsInSequence = sequenceMapping.get(sequence);
            for (String key : pairsInSequence.keySet()) {
                buf.append("\t").append(key).append("\t--->\t").append(pairsInSequence.get(key));
            }
        }
        
        for (String driver : driverMapping.keySet()) {
            buf.append(EOL).append(EOL).append("All Pairs in Driver ").append(driver).append(EOL);
            Map<String, PairLocal> pairsInDriver = driverMapping.get(driver);
            for (String key : pairsInDriver.keySet()) {
                buf.append("\t").append(key).append("\t--->\t").append(pairsInDriver.get(key));
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Uses the same selection as getPairsByDriverID but returns at the first match instead of
     * building a list.
     */
    public boolean hasPairWhichMatchesCriteria(String driverID,
            String sequenceName, QueryParameters params) {
        Map<String, PairLocal> pairsInDriver = driverMapping.get(driverID);
        
        if (pairsInDriver != null) {
            for (PairLocal pair : pairsInDriver.values()) {
                if (pair.getSequenceName().equalsIgnoreCase(sequenceName)) {
                    if (this.doesPairMatchCriteria(pair, params)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

}
