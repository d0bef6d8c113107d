package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.replication.hw.xiv.snapshot.Snapshot;

/**
 * Simple converter used to convert a Snapshot to an XIV Volume 
 * 
 *
 */
public class SnapshotConverter {

	/**
	 * Convience method to convert from a snapshot to a 
	 * XIVVolume
	 * @param v snapshot to convert
	 * @return the converted volume, or null if the snapshot is null
	 */
	public XIVVolume convert(Snapshot v) {
		// A null snapshot gives null rather than an exception, so callers can pass lookups that
		// found nothing straight through.
		if ( v == null ) return null;
		
		// Only the fields set below are copied from the snapshot. Pool, size, serial and the other
		// volume fields stay as the XIVVolume constructor leaves them.
		XIVVolume xivVolume = new XIVVolume(v.getId());
		
		xivVolume.setCapacity(v.getCapacity());
		xivVolume.setCgId(v.getCgId());
		xivVolume.setCgName(v.getCgName());
		xivVolume.setCreator(v.getCreator());
		xivVolume.setCreatorCategory(v.getCreatorCategory());
		xivVolume.setDeletePriority(v.getDeletePriority());
		xivVolume.setInternal(v.getInternal());
		xivVolume.setLocked(v.getLocked());
		xivVolume.setLockedByPool(v.getLockedByPool());
		xivVolume.setMasterId(v.getMasterId());
		xivVolume.setMasterName(v.getMasterName());
		xivVolume.setMirrored(v.getMasterId());
		xivVolume.setMasterName(v.getMasterName());
		xivVolume.setMirrored(v.getMirrored());
		xivVolume.setModified(v.getModified());
		xivVolume.setMsecMctime(v.getMsecMctime());
		xivVolume.setName(v.getName());
		
		return xivVolume;
	}
}
