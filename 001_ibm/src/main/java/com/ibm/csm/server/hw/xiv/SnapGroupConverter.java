package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.utils.XIVDateFormatter;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroup;

import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Converter class for converting a SnapGroup to an XIVSnapGroup.
 *
 */
public class SnapGroupConverter {
    
    /**
     * Convert an input IBM XIV Java SDK SnapGroup to a XIVSnapGroup.
     * 
     * @param snapGroup the snap group to convert.
     * @param group the consistency group that contains this snap group.
     * @return the converted XIVSnapGroup.
     */
    public XIVSnapGroup convert(SnapGroup snapGroup, XIVConsistencyGroup group) {
        String name = snapGroup.getName();
        boolean locked = snapGroup.isLocked();
        boolean modified = snapGroup.isModified();
        String timestamp = snapGroup.getSnapshotTime();
        // The snapshot time is interpreted in the time zone stored for the owning system, which is
        // looked up by the group's system name.
        String timezone = getTimeZone(group.getSystemName());
        Date formattedTimestamp = XIVDateFormatter.convertDate(timestamp, timezone);

        // A delete priority that is null or not a number makes parseInt throw. The exception is
        // logged, and -1 is passed to fromInt instead.
        int priority = -1;
        try {
            priority = Integer.parseInt(snapGroup.getDeletePriority());
        } catch (NumberFormatException nfe) {
            Log.exception(this, "convert", nfe);
        }

        // retain the integer value from the delete priority
        XIVDeletionPriority deletionPriority = XIVDeletionPriority.fromInt(priority);

        return new XIVSnapGroup(name, group, formattedTimestamp, deletionPriority, locked, modified);
    }
    
    /**
     * Retrieve the time zone for a given XIV system's configuration.
     * 
     * @param serial the serial number of the xiv system.
     * @return the time zone string if successful, otherwise the string of the default time zone.
     */
    private String getTimeZone(String serial) {
        String timezone;
        try {
            // The repository is queried once per conversion, so converting many snap groups
            // repeats this lookup for each group.
            XIVQueryTimeResult timeResult = Repository.xiv.queryTimeForXIV(serial);
            timezone = timeResult.getTimezone();
        } catch (CacheException ce) {
            HWLog.log.exception(this, "getTimeZone", ce);
            // not found, revert to default TimeZone.
            timezone = SimpleTimeZone.getDefault().toString();
        }
        return timezone;
    }   
}
