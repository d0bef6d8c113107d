package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.CacheObjectDoesNotExistException;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.hw.xiv.cache.SnapshotCache.SnapGroupLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Cache keeps track of information about snapshots on selected consistency
 * groups. The information is used to populate commands from the User
 * Interface. There is a special getter method:
 * {@link #getSnapshots(String)} which takes an argument -
 * with the snapshot group to retrieve snapshots from.
 * 
 *  
 */
public class SnapshotData {

    private XIVConsistencyGroup group;
    private Collection<XIVVolume> masterVolumes;
    /**
     * Insertion order is kept, so the UI sees snap groups in the order they were added. Single
     * calls are atomic through the synchronized wrapper. Iteration and multi-step changes must
     * hold the map's own lock, as the methods below do.
     */
    private Map<String, SnapGroupLocal> snapGroups =
            Collections.synchronizedMap(new LinkedHashMap<String, SnapshotCache.SnapGroupLocal>());

    /**
     * Construct with the given parameters. The supplied collection of volumes
     * is copied to a list, and the snap groups are copied into a Map
     * implementation which is internal to this class.
     * 
     * @param group the consistency group that has the data for such information
     * @param masterVolumes list of master volumes on this group
     * @param snapGroups list of snap groups with their volumes
     */
    public SnapshotData(XIVConsistencyGroup group, Collection<XIVVolume> masterVolumes,
            Map<String, SnapGroupLocal> snapGroups) {
        this.group = group;
        // The volumes are copied, so later removals here leave the caller's collection untouched.
        // A null collection throws here.
        this.masterVolumes = new ArrayList<XIVVolume>(masterVolumes);
        // Only the map entries are copied. The SnapGroupLocal values are still shared with the
        // caller.
        this.snapGroups.putAll(snapGroups);
    }

    /**
     * @see com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup
     * @return the consistencyGroup
     */
    public XIVConsistencyGroup getConsistencyGroup() {
        return group;
    }

    /**
     * Set the new consistency group reference. Ensure the consistency group
     * reference is also set for all snap groups in this snapData
     * 
     * @param group the group to set
     */
    public void setConsistencyGroup(XIVConsistencyGroup group) {
        // A null group is ignored and the previous group is kept.
        if (group == null) return;
        // The group reference and every snap group's back-reference change under one lock. Other
        // locked methods therefore never see them disagree.
        synchronized (snapGroups) {
            this.group = group;
            for (SnapGroupLocal sg : snapGroups.values()) {
                sg.getSnapGroup().setConsistencyGroup(group);
            }
        }
    }

    /**
     * Acts on the removal of a volume from a consistency group. This method
     * makes a record of that removal for the current List of snapGroups. This
     * keeps the cached data in synch, but it may not be real-time in the precise
     * moment that it occurs. The only chance of synch problems in a detailed
     * sense, however, is temporal and occurrs during the microseconds between
     * the actual modification of the volume membership, and the recording of
     * that modification in the snap groups in cache.
     * 
     * @param volume the volume that was removed
     */
    public void volumeRemoved(XIVVolume volume) {
        synchronized (snapGroups) {
            masterVolumes.remove(volume);
            /***
             * Must use an Element object for comparison because the volume
             * instances are never the same - There is temporal synchronization
             * error if one set of volumes are retrieved at or around the same
             * time as another set, so a temporary element must be constructed for
             * the compare. It has all the vital comparison properties, so this
             * should not be a significant performance hit for the many calls.
             */
            String productID = null;
            // If this lookup fails, the error is logged and productID stays null. The comparison
            // element is then built without a product ID.
            try {
                XIVManager xmgr = CSM.getXivHwMgr();
                IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(group.getSystemName());
                XIVClient xivClient = xhwclient.getXivClient();
                productID = xivClient.getProductID();
            } catch (Exception e) {
                Log.exception(this, "XIVHardwareClient", e);
            }
            // The element is built once and reused for every snap group in the loop below.
            Element masterElement = XIVElementCreator.createXIVVolumeElement(volume, group.getSystemName(), productID);
            // Names are collected first and removed after the loop. Removing from the map while
            // iterating values() would throw ConcurrentModificationException.
            Set<String> snapGroupsToRemove = new HashSet<String>();
            for (SnapGroupLocal sg : snapGroups.values()) {
                // A snap group whose masterVolumeRemoved returns 0 is dropped from the cache.
                if (sg.masterVolumeRemoved(masterElement) == 0) {
                    snapGroupsToRemove.add(sg.getName());
                }
            }
            for (String removeMe : snapGroupsToRemove) {
                snapGroups.remove(removeMe);
            }
        }
    }

    /**
     * Returns a collection of XIVSnapGroups, which are intended for display
     * in the UI.
     * 
     * @return the snapGroups
     */
    public Collection<XIVSnapGroup> getSnapGroups() {
        ArrayList<XIVSnapGroup> groups = new ArrayList<XIVSnapGroup>();
        synchronized (snapGroups) {
            for (SnapGroupLocal sgLocal : snapGroups.values()) {
                XIVSnapGroup group = sgLocal.getSnapGroup();
                // The volume count is recomputed on every call, on the shared XIVSnapGroup. The
                // returned list holds those same instances, not copies.
                group.setVolumeCount(sgLocal.getSnapshotVolumes().size());
                groups.add(sgLocal.getSnapGroup());
            }
        }
        return groups;
    }

    /**
     * Returns null when no snap group has this name.
     */
    public SnapGroupLocal getSnapGroupByName(String groupName) {
        return snapGroups.get(groupName);
    }

    /**
     * The remove and put happen under one lock, so no reader sees the group missing or under both
     * names. It returns false if oldName is absent. An existing entry under newName is replaced,
     * and the renamed group moves to the end of the display order.
     */
    public boolean renameSnapGroup(String oldName, String newName) {
        synchronized (snapGroups) {
            SnapGroupLocal snapGroupLocal = snapGroups.remove(oldName);
            if (snapGroupLocal == null) return false;
            snapGroupLocal.getSnapGroup().setName(newName);
            snapGroups.put(newName, snapGroupLocal);
            return true;
        }
    }

    /**
     * Returns true if the internal snapGroups set contains a group
     * with the specified name. This could be useful for a User to check
     * whether the specified snap group name is available or not.
     * 
     * @param groupName name to look for
     * @return true if internal list contains a snap group with given name.
     */
    public boolean hasSnapGroup(String groupName) {
        return snapGroups.containsKey(groupName);
    }

    /**
     * Deletes the snap group from the internal list of user snap groups.
     * @param groupName the snap group to delete from the map
     * @return true if a snap group was found and removed
     */
    public boolean deleteSnapGroup(String groupName) {
        return snapGroups.remove(groupName) != null;
    }

    /**
     * Returns a Collection of XIVSnapshots based on the requested snapshot
     * group name.
     * @param groupName the name of the group to find snapshots on
     * @return the Collection of snapshots on the named snap group
     * @throws CacheObjectDoesNotExistException the requested group does not exist
     * in this SnapData
     */
    public Collection<XIVSnapshot> getSnapshots(String groupName) throws CacheException {
        synchronized (snapGroups) {
            SnapGroupLocal snapGroupLocal = snapGroups.get(groupName);
            // An unknown name raises CacheObjectDoesNotExistException with the name as its insert.
            if (snapGroupLocal == null) throw new CacheObjectDoesNotExistException("IWNR1257E", new String[] { groupName });
            // A copy is returned, so callers can iterate it without holding the map's lock.
            return new ArrayList<XIVSnapshot>(snapGroupLocal.getSnapshotVolumes());
        }
    }

}
