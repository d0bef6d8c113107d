package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.events.BaseBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent.EventType;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

/**
 * Utility class that converts the XIV JSDK {@link MirrorEvent} to the corresponding VDS Event {@link BaseBulkEvent}
 * 
 */
public class MirrorEventUtils {
    /**
     * Used as the log source in createVolumeEvent. convert logs with the fully qualified class
     * name instead.
     */
    private static final String CLASS = "MirrorEventUtils";

    /**
     * Converts the MirrorEvent to a VDS bulk event.
     * 
     * @param event
     *            The mirror event to convert
     * @return a VDS bulk event
     */
    public static BaseBulkEvent convert(MirrorEvent event) {
        MirrorStatus mirror = event.getMirror();
        if(mirror == null) {

            // no mirror status in the event, nothing to convert
            return null;
        }
        
        // CG mirrors become consistency group events and volume mirrors become pair state change
        // events. Any other object type is logged and dropped. A null object type throws
        // NullPointerException from the switch.
        switch(mirror.getMirrorObject()) {
        case CG:
            return createConsistencyGroupEvent(event);
        case Volume:
            return createVolumeEvent(event);
        default:
            Log.warning(MirrorEventUtils.class.getName(), "convert", "Unknown mirror object type: " + 
                    event.getMirror());
            return null;
        }
    }

    /**
     * Creates a bulk event specific to create the VDS Consistency group record for the this event.
     * 
     * @param event
     *            the source event
     * 
     * @return a new consistency group event based on the event parameters
     */
    protected static ConsistencyGroupBulkEvent createConsistencyGroupEvent(MirrorEvent event) {

        // For a CG mirror, the local peer ID and name identify the consistency group on the box
        // that raised the event.
        XIVConsistencyGroup cg = new XIVConsistencyGroup(event.getEventMetaData().getBoxSerialNumber(), event.getMirror()
                .getLocalPeerId(), // consistencyGroupId
                event.getMirror()
                        .getLocalPeerName()); // cg name
        // A change type with no consistency group equivalent drops the whole event.
        EventType et = changeTypeToEventType(event.getChangeType());
        if (et == null) {
            return null;
        }

        ConsistencyGroupEvent cgEvent = new XIVConsistencyGroupEvent(et, cg);

        return new ConsistencyGroupBulkEvent(new ConsistencyGroupEvent[] { cgEvent });
    }

    /**
     * Converts a change type to a specific event type based on the types allowed by the consistency group
     * 
     * @param changeType
     *            the change type of the mirror event
     * 
     * @return the matching consistency group event type, or null if there is none
     */
    protected static EventType changeTypeToEventType(ChangeType changeType) {

        // DELETE on a mirror event maps to MIRROR_DELETED, not to the group DELETED type. A null
        // change type throws NullPointerException.
        switch (changeType) {
        case ACTIVATED:
            return EventType.ACTIVATED;
        case ADD:
            return EventType.MEMBER_ADDED;
        case CREATE:
            return EventType.CREATED;
        case DEACTIVATED:
            return EventType.DEACTIVATED;
        case DELETE:
            return EventType.MIRROR_DELETED;
        case REMOVE:
            return EventType.MEMBER_DELETED;
        case SYNC_ENDED:
            return EventType.SYNC_ENDED;
        case SYNC_STARTED:
            return EventType.SYNC_STARTED;
        case RPO_OK:
            return EventType.RPO_OK;
        case RPO_LAGGING:
            return EventType.RPO_LAGGING;
        case ROLES_TO_SLAVE:
            return EventType.ROLES_TO_SLAVE;
        case ROLES_TO_MASTER:
            return EventType.ROLES_TO_MASTER;
        case REVERSE_ROLES_TO_MASTER:
            return EventType.REVERSE_ROLES_TO_MASTER;
        case REVERSE_ROLES_TO_SLAVE:
            return EventType.REVERSE_ROLES_TO_SLAVE;
        }

        // Any change type not listed above returns null.
        return null;
    }

    /**
     * Creates a Volume state change event for the mirror event passed.
     *
     * @param event
     *          the xiv mirror event.
     *          
     * @return creates the PairStateChangeBulkEvent from the information passed
     */
    protected static PairStateChangeBulkEvent createVolumeEvent(MirrorEvent event) {
        String METHOD_NAME = "createVolumeEvent";

        int eventType = 3;

        String eventBoxSerial = event.getEventMetaData().getBoxSerialNumber();

        // Looks up the client for the box that raised the event. The cast assumes the manager
        // returns an XIVHardwareClient. If no client is registered, the event is dropped.
        XIVHardwareClient client = (XIVHardwareClient) CSM.getXivHwMgr().findXIVHardwareClient(eventBoxSerial);
        if (null == client) {
            Log.warning(CLASS, METHOD_NAME, "No Hardware Client found for serial: " + eventBoxSerial);
            return null;
        }
        // The mirror's target name is resolved to the remote box serial before the relationship is
        // built.
        String targetBoxSerial = client.getTargetBoxSerial(event.getMirror().getTargetName());
        XIVContinuousRelationship rel;
        try {
            rel = client.convertMirrorStatusToRelationship(targetBoxSerial, event.getMirror());
        } catch (VolumeBuildException e) {
           Log.exception(CLASS, METHOD_NAME, e);
            return null;
        }
        PairStateChangeEvent pEvent = new PairStateChangeEvent(eventType, (Relationship) rel);
        PairStateChangeBulkEvent bulkEvt = new PairStateChangeBulkEvent(new PairStateChangeEvent[] { pEvent });

        return bulkEvt;
    }
}
