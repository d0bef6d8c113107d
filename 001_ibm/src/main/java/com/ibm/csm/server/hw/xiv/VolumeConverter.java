/*
 * Translates volume records between the client library's Volume type and XIVVolume, in either
 * direction, by copying each attribute through its matching getter and setter. The instance
 * convert builds an XIVVolume from a Volume, and the static convert builds a Volume from an
 * XIVVolume, copying the same attributes in the same order. The class has no fields, so the two
 * methods share no state and need no call order.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.replication.hw.xiv.volume.Volume;

/**
 * Simple class used to convert between the client Volume and the XIVVolume
 *
 */
public class VolumeConverter {

	/**
	 * Convert from the client Volume object to the CSM specific volume
	 * @param v volume to convert
	 * @return converted XIVVolume
	 */
	public XIVVolume convert(Volume v) {
		// The id is passed through the constructor rather than a setter. A null v throws
		// NullPointerException here, unlike SnapshotConverter.convert, which returns null.
		XIVVolume xivVolume = new XIVVolume(v.getId());
		
		// Attributes are copied one to one with no conversion, so each setter must accept the type
		// its paired getter returns. A field added to either type must be added here and in the
		// reverse method below, or it is dropped on conversion.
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
		xivVolume.setMirrored(v.getMirrored());
		xivVolume.setModified(v.getModified());
		xivVolume.setMsecMctime(v.getMsecMctime());
		xivVolume.setName(v.getName());
		xivVolume.setPool(v.getPool());
		xivVolume.setPoolName(v.getPoolName());
		xivVolume.setRemoteCopyUid(v.getRemoteCopyUid());
		xivVolume.setSerial(v.getSerial());
		xivVolume.setSgName(v.getSgName());
		xivVolume.setSgSnapshotOf(v.getSgSnapshotOf());
		xivVolume.setShortLivedIo(v.getShortLivedIo());
		xivVolume.setSize(v.getSize());
		xivVolume.setSizeMiB(v.getSizeMiB());
		xivVolume.setSnapshotOf(v.getSnapshotOf());
		xivVolume.setSnapshotOfUid(v.getSnapshotOfUid());
		xivVolume.setSnapshotSerial(v.getSnapshotSerial());
		xivVolume.setSnapshotTime(v.getSnapshotTime());
		xivVolume.setSnapshotTimeOnMaster(v.getSnapshotTimeOnMaster());
		xivVolume.setUsedCapacity(v.getUsedCapacity());
		xivVolume.setUsedCapacityMiB(v.getUsedCapacityMiB());
		xivVolume.setVolume(v.getVolume());
		xivVolume.setWwn(v.getWwn());
		
		return xivVolume;
	}
	
	/**
	 * Convert the CSM specific volume to the client Volume object
	 * @param v XIVVolume to convert from
	 * @return the converted object
	 */
	public static Volume convert(XIVVolume v) {
		// The overload is chosen by the argument's declared type. A bare null literal matches both
		// overloads and is ambiguous, so it does not compile. A null XIVVolume reference throws
		// NullPointerException here.
		Volume iV = new Volume(v.getId());
		
		// Mirrors the forward copy field for field, including the pool, snapshot, size and WWN
		// attributes, so a round trip carries the same attribute set both ways.
		iV.setCapacity(v.getCapacity());
		iV.setCgId(v.getCgId());
		iV.setCgName(v.getCgName());
		iV.setCreator(v.getCreator());
		iV.setCreatorCategory(v.getCreatorCategory());
		iV.setDeletePriority(v.getDeletePriority());
		iV.setInternal(v.getInternal());
		iV.setLocked(v.getLocked());
		iV.setLockedByPool(v.getLockedByPool());
		iV.setMasterId(v.getMasterId());
		iV.setMasterName(v.getMasterName());
		iV.setMirrored(v.getMirrored());
		iV.setModified(v.getModified());
		iV.setMsecMctime(v.getMsecMctime());
		iV.setName(v.getName());
		iV.setPool(v.getPool());
		iV.setPoolName(v.getPoolName());
		iV.setRemoteCopyUid(v.getRemoteCopyUid());
		iV.setSerial(v.getSerial());
		iV.setSgName(v.getSgName());
		iV.setSgSnapshotOf(v.getSgSnapshotOf());
		iV.setShortLivedIo(v.getShortLivedIo());
		iV.setSize(v.getSize());
		iV.setSizeMiB(v.getSizeMiB());
		iV.setSnapshotOf(v.getSnapshotOf());
		iV.setSnapshotOfUid(v.getSnapshotOfUid());
		iV.setSnapshotSerial(v.getSnapshotSerial());
		iV.setSnapshotTime(v.getSnapshotTime());
		iV.setSnapshotTimeOnMaster(v.getSnapshotTimeOnMaster());
		iV.setUsedCapacity(v.getUsedCapacity());
		iV.setUsedCapacityMiB(v.getUsedCapacityMiB());
		iV.setVolume(v.getVolume());
		iV.setWwn(v.getWwn());
		
		return iV;
	}
}
