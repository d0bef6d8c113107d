package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupCreatedEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupPriorityChangedEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupRenamedEvent;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.CacheObjectDoesNotExistException;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.XIVClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of snapshot, snap group, and master volume information per consistency group.
 * This is designed for a single box.  In other words, one cache is used for each box.
 * The updates made to this cache are managed by listening for hardware events.  The following
 * operations result in updates to this cache.
 * These lists are organized by hardware type (all XIV hardware events appear with XIV_ in the
 * name).
 *   <br><b>XIV_CONSISTENCY_GROUP_EVENTS</b>
 *   <br><b>CONSISTENCY_GROUP_MEMBER_ADDED</b> - expire the cached data for this consistency group
 *   <br><b>CONSISTENCY_GROUP_MEMBER_DELETED</b> - remove the volume from the cached data
 *   <br><b>CONSISTENCY_GROUP_DELETED</b> - expire all cached data for this consistency group
 *   <br><b>CONSISTENCY_GROUP_RENAMED</b> - re-key the cached data under the renamed consistency
 *   group
 *   <br>
 *   <br><b>XIV_SNAPGROUP_EVENTS</b>
 *   <br><b>SNAPGROUP_DISBANDED</b> - remove the snap group from the SnapshotData object
 *   <br><b>SNAPGROUP_RENAMED</b> - rename the snap group within the SnapshotData object
 *   <br><b>SNAPGROUP_DUPLICATED</b> - refresh the data for the specified ConsistencyGroup
 *   <br><b>SNAPGROUP_OVERWRITTEN</b> - refresh the data for the specified ConsistencyGroup
 *   <br><b>SNAPGROUP_RESTORED</b> - refresh the data for the specified ConsistencyGroup
 *   <br><b>SNAPGROUP_CREATED</b> - refresh the data for the specified ConsistencyGroup
 *   <br><b>SNAPGROUP_DELETED</b> - remove the snap group from the SnapshotData object
 *   <br><b>SNAPGROUP_PRIORITY_CHANGED</b> - update those cached SnapGroups with their new 
 *   priorities
 *   <br><b>SNAPGROUP_LOCKED</b> - lock those cached SnapGroups that have been affected
 *   <br><b>SNAPGROUP_UNLOCKED</b> - unlock those cached SnapGroups that have been affected
 * In addition, when XIV_EVENT_LOST is received, all cached data for the box is invalidated.
 */
public class SnapshotCache 
    extends Cache<XIVConsistencyGroup, SnapshotData> implements InternalEventListener {

    /**
     * Wrapper for interacting with XIV info.
     */
    protected static class SnapGroupLocal {
        
        /**
         * Keyed by master volume element ID, so each master holds at most one snapshot and a later
         * one replaces an earlier one. Insertion order is kept.
         */
        private final Map<String, XIVSnapshot> snapshotVolumesByMaster = 
            Collections.synchronizedMap(new LinkedHashMap<String, XIVSnapshot>());
        private final XIVSnapGroup snapGroup;
        
        /**
         * @param snapGroup
         */
        public SnapGroupLocal(XIVSnapGroup snapGroup) {
            this.snapGroup = snapGroup;
        }
        
        /**
         * Emulation of XIVSnapGroup addSnapshotVolume.
         * @param snapshotVolume
         */
        public void addSnapshotVolume(XIVSnapshot snapshotVolume) {
            // getMasterVolume() must not be null.
            this.snapshotVolumesByMaster.put(snapshotVolume.getMasterVolume().getElementID(),
                snapshotVolume);
        }
        
        public Collection<XIVSnapshot> getSnapshotVolumes() {
            // This is a live view of a synchronized map; per Collections.synchronizedMap, callers
            // iterating it must hold the map's lock.
            return snapshotVolumesByMaster.values();
        }
        
        public String getName() {
            return snapGroup.getName();
        }
        
        public XIVSnapGroup getSnapGroup() {
            return snapGroup;
        }
        
        /**
         * Notification from SnapshotData of a removed master.
         * 
         * @param masterVolume
         * @return negative if no snapshot exists for <code>masterVolume</code> or the number of
         *         remaining volumes in the snapshot group
         */
        public int masterVolumeRemoved(Element masterVolume) {
            // Holding the map's lock keeps the removal and the volume count update together for
            // other users of that lock.
            synchronized (snapshotVolumesByMaster) {
                Log.debug(this, "masterVolumeRemoved",
                    "Attempting to remove " + masterVolume.getElementID() + " from map...");
                XIVSnapshot snapshot = snapshotVolumesByMaster.remove(masterVolume.getElementID());
                if (snapshot == null) {
                    Log.debug(this, "masterVolumeRemoved",
                        "Failed to remove - no master exists by id: " + masterVolume.getElementID());
                    Log.debug(this, "masterVolumeRemoved", 
                        "keys are: " + snapshotVolumesByMaster.keySet());
                    // When the master is not in the map, the volume count is left unchanged.
                    return -1;
                } else {
                    // The count comes from the snap group, not the map size: a group reporting 3
                    // volumes returns 2 here.
                    int volCount = snapGroup.getVolumeCount() - 1;
                    snapGroup.setVolumeCount(volCount);
                    return volCount;
                }
            }
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SnapGroupLocal)) {
                return false;
            }
            
            // Equality and hash use only the name, so wrappers of different groups with the same
            // name are equal; getName() must not be null.
            return ((SnapGroupLocal) obj).getName().equals(getName());
        }
        
        @Override
        public int hashCode() {
            return getName().hashCode();
        }
    }

    private final String boxSerial;
    
    /**
     * Create a new SnapshotCache, designed for the specified box.
     * @param boxSerial
     */
    public SnapshotCache(String boxSerial) {
        this.boxSerial = boxSerial;
    }

    /**
     * Register for hardware events.
     */
    public void startup() {
        // Registered without a filter; each handler skips events for other boxes by comparing
        // serials.
        EventService.register(XIVSnapGroupBulkEvent.class, null, this);
        EventService.register(XIVConsistencyGroupBulkEvent.class, null, this);
        EventService.register(XIVEventLostBulkEvent.class, null, this);
    }

    /**
     * Unregister from hardware events.
     */
    public void shutdown() {
        // Mirrors startup with the same classes and null filter, in reverse order.
        EventService.unregister(XIVEventLostBulkEvent.class, null, this);
        EventService.unregister(XIVConsistencyGroupBulkEvent.class, null, this);
        EventService.unregister(XIVSnapGroupBulkEvent.class, null, this);
    }

    /**
     * Gets the most appropriate XIV hardware client for accessing the specified serialNumber.
     * @return an XIV hardware client
     */
    protected IXIVHardwareClient getHardwareClient(String serial) {
        return CSM.getXivHwMgr().findXIVHardwareClient(serial);
    }

    @Override
    protected CacheEntry<SnapshotData> getCacheEntry(XIVConsistencyGroup group) throws CacheException {
        final String METHOD = "getCacheEntry";
        // A null client means the box cannot be reached; the exception carries the box element ID,
        // and nothing is cached.
        final IXIVHardwareClient hwClient = getHardwareClient(boxSerial);

        if (hwClient == null) {
            throw new CacheException("IWNH1750E",
                new String[] { XIVElementCreator.buildBoxElementID(boxSerial, null) });
        }
        
        // Check to see if the desired CG exists
        final XIVQueryConsistencyGroupsResults queryCGResults =
            hwClient.queryConsistencyGroups(boxSerial);
        
        // Every failure here is thrown, so Cache.get stores nothing and any older entry stays in
        // place.
        if (!queryCGResults.isSuccessful()) {
            throw new CacheException(queryCGResults);
        }
        
        // The group is re-read by hardware CG ID, and the fresh object, not the key, is stored in
        // the new SnapshotData.
        final XIVConsistencyGroup updatedGroup = 
            queryCGResults.getConsistencyGroupByHwCGID(group.getCgID());

        final XIVQuerySnapGroupResult snapGroupQueryResult = hwClient.querySnapGroups(updatedGroup);

        // verify the results
        if (!snapGroupQueryResult.isSuccessful()) {
            // check if the cause was consistency group not existing and throw a more detailed 
            // exception if it was
            if ("CONS_GROUP_DOES_NOT_EXIST".equals(snapGroupQueryResult.getStringReturnCode())) {
                 throw new CacheObjectDoesNotExistException(snapGroupQueryResult);
            }
            // by default, anything else gets treated as a normal cache-related exception
            throw new CacheException(snapGroupQueryResult);
        }
        
        // Snap groups are indexed by name before the volumes are read, because each snapshot
        // volume is attached through its snap group name.
        final Map<String, SnapGroupLocal> snapGroups = getSnapGroupMap(snapGroupQueryResult);

        final XIVQueryVolumeResult volumeQueryResult = hwClient.queryVolumes(updatedGroup);
        
        if (!volumeQueryResult.isSuccessful()) {
            throw new CacheException(volumeQueryResult);
        }
        
        // extract snapshot volumes
        final ArrayList<XIVVolume> masterVolumes = new ArrayList<XIVVolume>();
        for (XIVVolume v : volumeQueryResult.getVolumes()) {
            // Non-snapshot volumes are treated as masters. A snapshot whose snap group was not
            // returned is logged and dropped.
            if (!v.isSnapshot()) {
                masterVolumes.add(v);
            } else {
                final SnapGroupLocal snapGroup = snapGroups.get(v.getSgName());
                
                if (snapGroup == null) {
                    Log.warning(this, METHOD, "Snap group not found for " + v.getSgName());
                } else {
                    // This lookup runs once per snapshot volume; on any failure productID stays
                    // null and the master element is built with null.
                    String productID = null;
                    try {
                        XIVManager xmgr = CSM.getXivHwMgr();
                        IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(boxSerial); 
                        XIVClient xivClient = xhwclient.getXivClient();
                        productID = xivClient.getProductID();
                    } catch (Exception e) { 
                         Log.exception(this, "XIVHardwareClient", e); 
                    } 
                    
                    final Element masterVolumeElement = 
                    XIVElementCreator.createXIVVolumeElementForMaster(v, boxSerial, productID);
                    
                    XIVSnapshot snapshot = 
                        new XIVSnapshot(v, snapGroup.getSnapGroup(), masterVolumeElement);
                    snapGroup.addSnapshotVolume(snapshot);
                }
            }
        }        
        
        // The entry's timestamp is set here, so the timeout counts from the end of the hardware
        // queries.
        return new CacheEntry<SnapshotData>(new SnapshotData(updatedGroup, masterVolumes, snapGroups));
    }
    
    protected Map<String, SnapGroupLocal> getSnapGroupMap(XIVQuerySnapGroupResult result) {
        // Keeps query order; a repeated snap group name replaces the earlier group.
        final Map<String, SnapGroupLocal> snapGroups = new LinkedHashMap<String, SnapGroupLocal>();

        // create map of snap groups with their volumes for retrieval
        for (XIVSnapGroup group : result.getSnapGroups()) {
            snapGroups.put(group.getName(), new SnapGroupLocal(group));
        }
        
        return snapGroups;
    }

    /**
     * Event subscription method - called by the <code>EventService</code> when relevant hardware
     * events occur. This method manages the complexities of updating the cache whenever anything
     * related to the {@link CacheEntry} occurs in the hardware.
     */
    @Override
    public void event(CSMEvent event) throws IOException {
        final String METHOD = "event";
        Log.entry(this, METHOD, "Received event: " + event);

        // Ordering isn't important here, so just put the cgs into a Set
        Set<XIVConsistencyGroup> changedConsistencyGroups = null;

        // Large-scale events
        if (event instanceof XIVConsistencyGroupBulkEvent) {
            changedConsistencyGroups = 
                handleConsistencyGroupEvents((XIVConsistencyGroupBulkEvent) event);
        } else if (event instanceof XIVSnapGroupBulkEvent) {
            changedConsistencyGroups =
                handleSnapGroupEvents((XIVSnapGroupBulkEvent) event);
        } else if (event instanceof XIVEventLostBulkEvent) {
            changedConsistencyGroups =
                handleEventLostEvent((XIVEventLostBulkEvent) event);
        }

        // Sessions are notified only after every change in the bulk event is applied, so a retry
        // sees the updated cache. Other event types yield null and send nothing.
        if (changedConsistencyGroups != null && 
            !changedConsistencyGroups.isEmpty()) {
            Log.info(this, METHOD, "Notifying sessions that cache updates were made");
            
            for (XIVConsistencyGroup cg : changedConsistencyGroups) {
                sendCacheUpdateEventToSessions(cg);
            }
        }

        Log.exit(this, METHOD);
    }
    
    /**
     * Sends a {@link CacheDataUpdatedEvent} for all sessions associated with the specified
     * consistency group.
     * @param cg
     */
    protected void sendCacheUpdateEventToSessions(XIVConsistencyGroup cg) {
        if (cg == null) {
            return;
        }
        
        // Sessions are looked up by the group's toString() as the hardware CG name.
        Set<String> affectedSessions = 
            Repository.driver.findSessionNamesByHWCGName(cg.toString());
        
        for (String session : affectedSessions) {
            EventService.postEvent(new CacheDataUpdatedEvent(session), true);
        }
    }

    /**
     * Batch process XIVConsistencyGroupBulkEvent.
     * @param event
     * @return the set of consistency groups in the bulk cg event.
     */
    protected Set<XIVConsistencyGroup> handleConsistencyGroupEvents(XIVConsistencyGroupBulkEvent event) {
        final String METHOD = "handleConsistencyGroupEvents";
        Log.entry(this, METHOD);

        // The HashSet removes duplicates, so a group touched by several events is notified once.
        final Set<XIVConsistencyGroup> changedConsistencyGroups = new HashSet<XIVConsistencyGroup>();

        CacheEntry<SnapshotData> cacheEntry = null;

        for (XIVConsistencyGroupEvent e : event.getXIVConsistencyGroupEvents()) {
            
            // short-circuit as necessary
            if (!boxSerial.equals(e.getConsistencyGroup().getSystemName())) {
                // skip event - not relevant
                continue;
            }

            // we want to respond based on the sub event type
            changedConsistencyGroups.add(e.getXIVConsistencyGroup());

            switch (e.getConsistencyGroupEventType()) {
                // There is no cached data to update; the next get loads it.
                case CREATED: break;

                case DELETED: 

                    // just remove the whole consistency group (i.e. instead of processing deleted 
                    // snap groups)
                    expireData(e.getXIVConsistencyGroup());

                    break;

                case RENAMED: 

                    XIVConsistencyGroupRenameEvent rEvent = (XIVConsistencyGroupRenameEvent) e;
                    // The group is the map key and its properties change on rename, so the entry
                    // is taken out under the old key and put back under the new one. With no entry
                    // under the old key, nothing is added and the next get for the new group loads
                    // fresh data.
                    cacheEntry = remove(rEvent.getOldConsistencyGroupInfo());

                    if (cacheEntry != null) {
                        // remove the existing data and insert it under the new consistency group
                        // so we don't have to retrieve
                        final XIVConsistencyGroup updatedCG = rEvent.getNewConsistencyGroupInfo();
                        cacheEntry.getData().setConsistencyGroup(updatedCG);
                        // This restarts the timer but does not clear a manual expiry.
                        cacheEntry.resetExpiration();
                        put(updatedCG, cacheEntry);
                        changedConsistencyGroups.add(rEvent.getNewConsistencyGroupInfo());
                    }

                    break;

                case MEMBER_ADDED: 

                    // just remove the whole consistency group (i.e. instead of processing master
                    // additions)
                    expireData(e.getXIVConsistencyGroup());

                    break;

                case MEMBER_DELETED: 

                    // lookup, not get, so hardware is not queried just to drop a volume; an
                    // expired entry is still edited.
                    cacheEntry = lookup(e.getXIVConsistencyGroup());
                    if (cacheEntry != null) {
                        // remove the volume and keep working from the existing data
                        cacheEntry.getData().volumeRemoved(
                            ((XIVConsistencyGroupMemberChangedEvent) e).getVolume());
                    }

                    break;

                default:
                    expireData(e.getXIVConsistencyGroup());
            }
        }

        Log.exit(this, METHOD, changedConsistencyGroups.size());

        return changedConsistencyGroups;
    }

    /**
     * Batch process XIVSnapGroupBulkEvent.
     * @param event
     * @return the set of consistency groups in the bulk snap group event.
     */
    protected Set<XIVConsistencyGroup> handleSnapGroupEvents(XIVSnapGroupBulkEvent event) {
        final String METHOD = "handleSnapGroupEvents";
        Log.entry(this, METHOD);

        final Set<XIVConsistencyGroup> changedConsistencyGroups = new HashSet<XIVConsistencyGroup>();
        
        for (XIVSnapGroupEvent e : event.getSnapGroupEvents()) {
            if (!boxSerial.equals(e.getBoxSerial())) {
                Log.debug(this,
                    METHOD,
                    "Event was not for this box. Event serial is " + e.getBoxSerial()
                        + " and this serial is " + boxSerial);
                continue;
            }
            
            // Matched by class, not by type; a CREATED type on another class reaches the switch
            // warning below.
            if (e instanceof XIVSnapGroupCreatedEvent) {
                // for creation, we don't have a snap group, so there's nothing to merge -- and we
                // don't know the master volume, so we can't create this on the fly.  Therefore, 
                // expire the cache entry, forcing a re-request later on.
                final XIVConsistencyGroup cg =
                    ((XIVSnapGroupCreatedEvent) e).getConsistencyGroup();
                changedConsistencyGroups.add(cg);
                // The group comes from the event, so it is added even when nothing is cached for
                // it.
                expireData(cg);
                continue;
            }
            
            // since any other snapgroup event will require snapshotData, get it up front and just
            // expire the contents if nothing else
            final SnapshotData snapshotData =
                findSnapshotDataBySnapGroupName(e.getSnapGroupName());
            if (snapshotData == null) {
                Log.debug(this, METHOD, "Unable to find SnapshotData for "
                             + e.getSnapGroupName());
                continue; // nothing we can do about this one
            }
            final SnapGroupLocal snapGroup = snapshotData.getSnapGroupByName(e.getSnapGroupName());
            if (snapGroup == null) {
                Log.debug(this, METHOD, "SnapGroupLocal was not found for "
                            + e.getSnapGroupName());
                continue;
            }
            // The group is recorded only after both lookups succeed.
            changedConsistencyGroups.add(snapshotData.getConsistencyGroup());

            switch (e.getType()) {

                // In this switch, continue skips the expireData at the bottom, and break falls
                // through to it. Cases edited in place use continue.
                case DISBANDED:
                case DELETED:
                    snapshotData.deleteSnapGroup(e.getSnapGroupName());
                    continue; // handled above

                case OVERWRITTEN:
                case RESTORED:
                // These break, so the whole group is expired below.
                case DUPLICATED: // fallthrough - all require expiration
                    
                    // none of these actions cause the snap group or volumes to be updated, just
                    // expire the master cache
                    break;
                    
                // Renamed within the cached data, keyed by the old name.
                case RENAMED:
                    final String newSnapGroupName =
                        ((XIVSnapGroupRenamedEvent) e).getNewSnapGroupName();
                    snapshotData.renameSnapGroup(e.getSnapGroupName(), newSnapGroupName);
                    continue; // handled above
                    
                case LOCKED:
                    // This edits the cached XIVSnapGroup in place; the entry is not expired.
                    snapGroup.getSnapGroup().setLocked(true);
                    continue; // handled above

                case UNLOCKED:
                    snapGroup.getSnapGroup().setLocked(false);
                    continue; // done everything
                    
                case PRIORITY_CHANGED:
                    final XIVDeletionPriority newDeletionPriority =
                        ((XIVSnapGroupPriorityChangedEvent) e).getNewPriority();
                    snapGroup.getSnapGroup().setDeletionPriority(newDeletionPriority);
                    continue; // handled above

                // The event carries no group here, so the group of the found data is expired.
                case CREATED:
                    Log.warning(this, METHOD, "Event type was CREATED but the event was not an XIVSnapGroupCreatedEvent.");
                    break;
                default:
                    Log.warning(this, METHOD, "Unknown event type: " + e.getType() 
                        + " - expiring cache data");
            }
            
            // Reached only through break or default.
            expireData(snapshotData.getConsistencyGroup());
        }

        Log.exit(this, METHOD, changedConsistencyGroups.size());

        return changedConsistencyGroups;
    }
    
    /**
     * Helper method for finding the SnapshotData to which the specified snap group belongs.
     * @param snapGroupName
     */
    protected SnapshotData findSnapshotDataBySnapGroupName(String snapGroupName) {
        // Weakly consistent iteration: entries added or replaced during the scan may or may not be
        // seen.
        for (Map.Entry<XIVConsistencyGroup, CacheEntry<SnapshotData>> entry : entrySet()) {
            final SnapshotData data = entry.getValue().getData();
            if (data.hasSnapGroup(snapGroupName)) {
                return data;
            }
        }
        
        return null;
    }

    /**
     * Handle an XIVEventLostBulkEvent. Because some hardware events were lost, all tracked 
     * information about the consistency groups of this box will be expired.
     * @param eventLostEvent
     * @return the set of consistency groups in the event lost event.
     */
    protected Set<XIVConsistencyGroup> handleEventLostEvent(XIVEventLostBulkEvent eventLostEvent) {
        final String METHOD = "handleEventLostEvent";
        Log.entry(this, METHOD);
        final Set<XIVConsistencyGroup> cgsChanged = new HashSet<XIVConsistencyGroup>();

        // Another box's event returns an empty set, so no session is notified.
        if (!boxSerial.equals(eventLostEvent.getBoxSerial())) {
            Log.exit(this, METHOD, 
                "Not for this cache. this.boxSerial = " + boxSerial +
                ", eventBoxSerial = " + eventLostEvent.getBoxSerial());
            return cgsChanged;
        }

        // Every cached group, whether already expired or not, is flagged and notified; groups with
        // no cached entry are not notified.
        for (Map.Entry<XIVConsistencyGroup, CacheEntry<SnapshotData>> entry :
            entrySet()) {
            cgsChanged.add(entry.getKey());
            entry.getValue().expireData();
        }
        
        return cgsChanged;
    }
}
