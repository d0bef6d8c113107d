package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent.EventType;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupMemberEvent;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupRenamedEvent;

/**
 * Utility class used to convert IBM XIV Java SDK Events
 * to Storage Manager Events.
 *
 */
public class ConsistencyGroupEventUtils {
    
    /**
     * Stateless converters shared by all static calls.
     */
    private static final ConsistencyGroupConverter CG_CONVERTER = new ConsistencyGroupConverter();
    private static final VolumeConverter VOLUME_CONVERTER = new VolumeConverter();
    
    /**
     * Converts the ConsistencyGroupEvent to the corresponding Storage Manager XIVConsistencyGroupEvent
     * 
     * @param update
     *            The IBM recognized ConsistencyGroupEvent that signals that a CG has changed on an XIV system.
     * @return the bulk event containing the XIVConsistencyGroupEvent that we translated from the IBM XIV Java SDK event.
     */
    public static XIVConsistencyGroupBulkEvent convert(ConsistencyGroupEvent update) {
        
        XIVConsistencyGroupEvent cgEvent = null;
        // The subclass checks must come before the general fallback. Otherwise a rename or member
        // event would be converted as a plain group event and lose its old name or volume.
        if (update instanceof ConsistencyGroupRenamedEvent) {
            cgEvent =  convertConsistencyGroupRenamedEvent((ConsistencyGroupRenamedEvent) update);
        } else if (update instanceof ConsistencyGroupMemberEvent) {
            cgEvent = convertMemberChangedEvent((ConsistencyGroupMemberEvent) update);
        } else {
            cgEvent = convertConsistencyGroupEvent(update);
        }
        
        // Callers receive null rather than an empty bulk event when no event was produced.
        if (null != cgEvent) {
            return new XIVConsistencyGroupBulkEvent(new XIVConsistencyGroupEvent[] { cgEvent });
        } else {
            return null;
        }
    }

    /**
     * Converts a ConsistencyGroupRenamedEvent to the corresponding Storage Manager XIVConsistencyGroupEvent
     * 
     * @param hwEvent
     *            The IBM recognized ConsistencyGroupEvent that signals that a rename has occurred.
     * @return the XIVConsistencyGroupEvent that we translated from the IBM XIV Java SDK event.
     */
    private static XIVConsistencyGroupRenameEvent convertConsistencyGroupRenamedEvent(ConsistencyGroupRenamedEvent hwEvent) {
        // The old and new records share the box serial and group ID and differ only in name, so
        // consumers can match them as the same group.
        String cgId = hwEvent.getConsistencyGroup().getId();

        XIVConsistencyGroup newInfo = new XIVConsistencyGroup(hwEvent.getEventMetaData().getBoxSerialNumber(), cgId, 
                hwEvent.getConsistencyGroup().getName());
        XIVConsistencyGroup prevInfo = new XIVConsistencyGroup(hwEvent.getEventMetaData().getBoxSerialNumber(), cgId,
                hwEvent.getOldName());

        return new XIVConsistencyGroupRenameEvent(prevInfo, newInfo);
    }

    /**
     * Converts a ConsistencyGroupMemberEvent to the corresponding Storage Manager XIVConsistencyGroupEvent
     * 
     * @param hwEvent
     *            The IBM recognized ConsistencyGroupMemberEvent that signals that a member has been
     *            added or removed from a consistency group.
     * @return the XIVConsistencyGroupMemberChangedEvent that we translated from the IBM XIV Java SDK event.
     */
    private static XIVConsistencyGroupMemberChangedEvent convertMemberChangedEvent(ConsistencyGroupMemberEvent hwEvent) {
        XIVVolume volume = extractVolume(hwEvent);
        XIVConsistencyGroup consistencyGroup = extractConsistencyGroup(hwEvent);

        // Change types other than ADD and REMOVE are passed on as UNKNOWN rather than rejected.
        EventType eventType = XIVConsistencyGroupEvent.EventType.UNKNOWN;
        if (hwEvent.getChangeType() == ChangeType.ADD) {
            eventType = EventType.MEMBER_ADDED;
        } else if (hwEvent.getChangeType() == ChangeType.REMOVE) {
            eventType = EventType.MEMBER_DELETED;
        }

        return new XIVConsistencyGroupMemberChangedEvent(eventType, consistencyGroup, volume);
    }
    
    /**
     * Converts the general ConsistencyGroupEvent to the corresponding Storage Manager XIVConsistencyGroupEvent.
     * 
     * @param hwEvent
     *            the event to convert.
     * @return the XIVConsistencyGroupEvent that we translated from the IBM XIV Java SDK event.
     */
    private static XIVConsistencyGroupEvent convertConsistencyGroupEvent(ConsistencyGroupEvent hwEvent) {
        XIVConsistencyGroup cg = extractConsistencyGroup(hwEvent);
        EventType eventType = null;
        // Only CREATE and DELETE have a specific mapping. Every other change type becomes UNKNOWN,
        // so the event type is never null.
        switch (hwEvent.getChangeType()) {
        case CREATE:
            eventType = EventType.CREATED;
            break;
        case DELETE:
            eventType = EventType.DELETED;
            break;
        default:
            eventType = EventType.UNKNOWN;
            break;
        }

        XIVConsistencyGroupEvent event = new XIVConsistencyGroupEvent(eventType, cg);
        return event;
    }
    
    /**
     * Retrieves the XIV consistency group from the event.
     * 
     * @param hwEvent
     *            the event from which to get the XIV consistency group.
     * @return the XIV consistency group obtained from the event.
     */
    private static XIVConsistencyGroup extractConsistencyGroup(ConsistencyGroupEvent hwEvent) {
        // The serial comes from the event metadata rather than from the group, which ties the
        // group to the system that raised the event.
        return CG_CONVERTER.convert(hwEvent.getEventMetaData().getBoxSerialNumber(), hwEvent.getConsistencyGroup());
    }

    /**
     * Retrieves the XIV Volume from the event.
     * 
     * @param hwEvent
     *            the event from which to get the XIVVolume.
     * @return the XIV volume obtained from the event.
     */
    private static XIVVolume extractVolume(ConsistencyGroupMemberEvent hwEvent) {
        return VOLUME_CONVERTER.convert(hwEvent.getVolume());
    }
}
