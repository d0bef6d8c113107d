/*
 * Copies the state of an XIV SDK MirrorStatus into a new Storage Manager XIVMirror with the same
 * id, one setter per field. Null input gives null. Boolean flags become the "yes" string only when
 * true, and status values of object type are turned into strings.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

/**
 * Converter that creates a XIVMirror from the IBM XIV Java SDK MirrorStatus. 
 */
public class MirrorConverter {
    
    /**
     * Written into the active and connected fields; when a flag is false the setter is not called,
     * so the field keeps whatever XIVMirror starts with.
     */
    private static final String YES = "yes";

    /**
     * Converts the provided IBM XIV Java SDK mirror status to a Storage Manager XIVMirror.
     * 
     * @param mirror the IBM XIV Java SDK mirror status to convert
     * 
     * @return the newly created Storage Manager XIVMirror
     */
    public XIVMirror convert(MirrorStatus mirror) {

        // A null status yields null instead of an exception, so callers must check the result.
        if (mirror == null) {
            return null;
        }

        XIVMirror xivMirrorSystem = new XIVMirror(mirror.getId());
        if (mirror.isActive()) {
            xivMirrorSystem.setActive(YES);
        }
        if (mirror.isConnected()) {
            xivMirrorSystem.setConnected(YES);
        }
        xivMirrorSystem.setCreator(mirror.getCreator());
        xivMirrorSystem.setCreatorCategory(mirror.getCreatorCategory());
        // Each object-valued status field is stored as its toString text, or "" when the SDK
        // returns null, so these fields are never set to null here.
        xivMirrorSystem.setCurrentRole(mirror.getCurrentRole() != null ? mirror.getCurrentRole().toString() : "");
        xivMirrorSystem.setDesignation(mirror.getDesignation() != null ? mirror.getDesignation().toString() : "");
        xivMirrorSystem.setEstimatedSyncTime(mirror.getEstimatedSyncTime());
        xivMirrorSystem.setInitType(mirror.getInitType());
        xivMirrorSystem.setLastReplicatedSnapshotTime(mirror.getLastReplicatedSnapshotTime());
        xivMirrorSystem.setLocalPeerId(mirror.getLocalPeerId());
        xivMirrorSystem.setLocalPeerName(mirror.getLocalPeerName());
        xivMirrorSystem.setMirrorError(mirror.getMirrorError() != null ? mirror.getMirrorError().toString() : "");
        xivMirrorSystem.setMirrorObject(mirror.getMirrorObject() != null ? mirror.getMirrorObject().toString() : "");
        xivMirrorSystem.setOperational(mirror.getOperational() != null ? mirror.getOperational().toString() : "");

        // The remaining fields are handed over directly, so a null from the SDK stays null on the
        // XIVMirror.
        xivMirrorSystem.setRemoteMirrorId(mirror.getRemoteMirrorId());
        xivMirrorSystem.setRemotePeerName(mirror.getRemotePeerName());
        xivMirrorSystem.setRemoteRpo(mirror.getRemoteRpo());
        xivMirrorSystem.setScheduleName(mirror.getScheduleName());
        xivMirrorSystem.setSizeToSynchronize(mirror.getSizeToSynchronize());
        xivMirrorSystem.setSpecifiedRpo(mirror.getSpecifiedRpo());
        xivMirrorSystem.setSyncProgress(mirror.getSyncProgress());
        xivMirrorSystem.setSyncState(mirror.getSyncState() != null ? mirror.getSyncState().toString() : "");
        xivMirrorSystem.setSyncType(mirror.getSyncType() != null ? mirror.getSyncType().toString() : "");
        xivMirrorSystem.setTargetId(mirror.getTargetId());
        xivMirrorSystem.setTargetName(mirror.getTargetName());

        return xivMirrorSystem;
    }
}
