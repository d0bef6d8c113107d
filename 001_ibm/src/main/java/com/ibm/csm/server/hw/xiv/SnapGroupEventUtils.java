/*
 * Turns an XIV SDK snap group event into the matching Storage Manager snap group event, wrapped
 * alone in a bulk event. The change type picks the event class. For CREATE, RENAME and
 * CHANGE_PRIORITY the event is cast to its SDK subtype to read extra data, so the runtime class
 * must match the change type or a ClassCastException is thrown. A change type with no case here
 * gives a null result.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupCreatedEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupEvent.EventType;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupPriorityChangedEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupRenamedEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupCreatedEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupDeletionPriorityChangedEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupRenameEvent;

/**
 * Converts the XIV JSDK Snap Group event to the corresponding bulk event type in Storage Manager
 */
public class SnapGroupEventUtils {

    /**
     * Converts the snap group event to the corresponding bulk event in the VDS
     * 
     * @param hwEvent
     *            the HW event to convert to the bulk event
     * 
     * @return the created XIVSnapGroupBulkEvent that contains the XIVSnapGroupEvent
     */
    public static XIVSnapGroupBulkEvent convert(SnapGroupEvent hwEvent) {
        // Stays null when no case below matches, which makes the method return null.
        XIVSnapGroupEvent csmEvent = null;
        // Every Storage Manager event built below is keyed by this box serial.
        String boxSerial = hwEvent.getEventMetaData().getBoxSerialNumber();

        String snapGroupName = hwEvent.getSnapGroupName();
        switch (hwEvent.getChangeType()) {

        // The created snap group carries its consistency group, converted with the same box serial
        // as the event.
        case CREATE:
            ConsistencyGroupConverter converter = new ConsistencyGroupConverter();
            XIVConsistencyGroup cg = converter.convert(boxSerial, ((SnapGroupCreatedEvent) hwEvent).getConsistencyGroup());
            csmEvent = new XIVSnapGroupCreatedEvent(boxSerial, snapGroupName, cg);
            break;
        case DELETE:
            csmEvent = new XIVSnapGroupEvent(EventType.DELETED, boxSerial, snapGroupName);
            break;
        // The old name comes from the base event and the new name from the rename subtype.
        case RENAME:
            String newSnapGroupName = ((SnapGroupRenameEvent) hwEvent).getNewSnapGroupName();
            csmEvent = new XIVSnapGroupRenamedEvent(boxSerial, snapGroupName, newSnapGroupName);
            break;
        // These cases differ only in the EventType. They read the name again from the event, which
        // gives the same value as snapGroupName.
        case DISBAND:
            csmEvent = new XIVSnapGroupEvent(EventType.DISBANDED, boxSerial, hwEvent.getSnapGroupName());
            break;
        case DUPLICATE:
            csmEvent = new XIVSnapGroupEvent(EventType.DUPLICATED, boxSerial, hwEvent.getSnapGroupName());
            break;
        case LOCK:
            csmEvent = new XIVSnapGroupEvent(EventType.LOCKED, boxSerial, hwEvent.getSnapGroupName());
            break;
        case UNLOCK:
            csmEvent = new XIVSnapGroupEvent(EventType.UNLOCKED, boxSerial, hwEvent.getSnapGroupName());
            break;
        case RESTORE:
            csmEvent = new XIVSnapGroupEvent(EventType.RESTORED, boxSerial, hwEvent.getSnapGroupName());
            break;
        case OVERWRITE:
            csmEvent = new XIVSnapGroupEvent(EventType.OVERWRITTEN, boxSerial, hwEvent.getSnapGroupName());
            break;
        // Both priorities arrive as ints and are mapped through XIVDeletionPriority.fromInt. The
        // constructor takes the old priority before the new one, so their order matters.
        case CHANGE_PRIORITY:
            int newPriority = ((SnapGroupDeletionPriorityChangedEvent) hwEvent).getNewPriority();
            int oldPriority = ((SnapGroupDeletionPriorityChangedEvent) hwEvent).getOldPriority();
            csmEvent = new XIVSnapGroupPriorityChangedEvent(boxSerial, hwEvent.getSnapGroupName(),
                    XIVDeletionPriority.fromInt(oldPriority), XIVDeletionPriority.fromInt(newPriority));
            break;
        }

        // A matched event is sent as a one-element bulk event; an unmatched change type makes
        // callers receive null.
        if (csmEvent != null) {
            XIVSnapGroupBulkEvent bulkEvent = new XIVSnapGroupBulkEvent(new XIVSnapGroupEvent[] { csmEvent });
            return bulkEvent;
        }
        return null;
    }
}
