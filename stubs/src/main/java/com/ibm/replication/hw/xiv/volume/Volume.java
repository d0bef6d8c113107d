/*
 * Stand-in for the XIV client API (a device client library): a volume or snapshot as the system
 * lists it; every attribute is the system's text.
 */
package com.ibm.replication.hw.xiv.volume;

import java.util.LinkedHashMap;
import java.util.Map;

public class Volume {
	private static final String YES = "yes";

	private final String id;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public Volume(String id) {
		this.id = id;
	}

	/** A copy of the volume, as a listing hands it out. */
	public Volume(Volume v) {
		this(v.id, v);
	}

	/** A copy of the volume's attributes under another id. */
	public Volume(String id, Volume v) {
		this(id);
		attributes.putAll(v.attributes);
	}

	public String getId() {
		return id;
	}

	/** @return true if this is a snapshot of a master volume */
	public boolean isSnapshot() {
		String master = getMasterName();
		return master != null && !master.isEmpty();
	}

	public boolean isLocked() {
		return YES.equalsIgnoreCase(getLocked());
	}

	public boolean isModified() {
		return YES.equalsIgnoreCase(getModified());
	}

	/** @return the capacity in blocks, 0 if there is none */
	public long getCapacityAsLong() {
		try {
			return Long.parseLong(getCapacity());
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	public String getCapacity() {
		return attributes.get("capacity");
	}

	public void setCapacity(String capacity) {
		attributes.put("capacity", capacity);
	}

	public String getCgId() {
		return attributes.get("cgId");
	}

	public void setCgId(String cgId) {
		attributes.put("cgId", cgId);
	}

	public String getCgName() {
		return attributes.get("cgName");
	}

	public void setCgName(String cgName) {
		attributes.put("cgName", cgName);
	}

	public String getCreator() {
		return attributes.get("creator");
	}

	public void setCreator(String creator) {
		attributes.put("creator", creator);
	}

	public String getCreatorCategory() {
		return attributes.get("creatorCategory");
	}

	public void setCreatorCategory(String creatorCategory) {
		attributes.put("creatorCategory", creatorCategory);
	}

	public String getDeletePriority() {
		return attributes.get("deletePriority");
	}

	public void setDeletePriority(String deletePriority) {
		attributes.put("deletePriority", deletePriority);
	}

	public String getInternal() {
		return attributes.get("internal");
	}

	public void setInternal(String internal) {
		attributes.put("internal", internal);
	}

	public String getLocked() {
		return attributes.get("locked");
	}

	public void setLocked(String locked) {
		attributes.put("locked", locked);
	}

	public String getLockedByPool() {
		return attributes.get("lockedByPool");
	}

	public void setLockedByPool(String lockedByPool) {
		attributes.put("lockedByPool", lockedByPool);
	}

	public String getMasterId() {
		return attributes.get("masterId");
	}

	public void setMasterId(String masterId) {
		attributes.put("masterId", masterId);
	}

	public String getMasterName() {
		return attributes.get("masterName");
	}

	public void setMasterName(String masterName) {
		attributes.put("masterName", masterName);
	}

	public String getMirrored() {
		return attributes.get("mirrored");
	}

	public void setMirrored(String mirrored) {
		attributes.put("mirrored", mirrored);
	}

	public String getModified() {
		return attributes.get("modified");
	}

	public void setModified(String modified) {
		attributes.put("modified", modified);
	}

	public String getMsecMctime() {
		return attributes.get("msecMctime");
	}

	public void setMsecMctime(String msecMctime) {
		attributes.put("msecMctime", msecMctime);
	}

	public String getName() {
		return attributes.get("name");
	}

	public void setName(String name) {
		attributes.put("name", name);
	}

	public String getPool() {
		return attributes.get("pool");
	}

	public void setPool(String pool) {
		attributes.put("pool", pool);
	}

	public String getPoolName() {
		return attributes.get("poolName");
	}

	public void setPoolName(String poolName) {
		attributes.put("poolName", poolName);
	}

	public String getRemoteCopyUid() {
		return attributes.get("remoteCopyUid");
	}

	public void setRemoteCopyUid(String remoteCopyUid) {
		attributes.put("remoteCopyUid", remoteCopyUid);
	}

	public String getSerial() {
		return attributes.get("serial");
	}

	public void setSerial(String serial) {
		attributes.put("serial", serial);
	}

	public String getSgName() {
		return attributes.get("sgName");
	}

	public void setSgName(String sgName) {
		attributes.put("sgName", sgName);
	}

	public String getSgSnapshotOf() {
		return attributes.get("sgSnapshotOf");
	}

	public void setSgSnapshotOf(String sgSnapshotOf) {
		attributes.put("sgSnapshotOf", sgSnapshotOf);
	}

	public String getShortLivedIo() {
		return attributes.get("shortLivedIo");
	}

	public void setShortLivedIo(String shortLivedIo) {
		attributes.put("shortLivedIo", shortLivedIo);
	}

	public String getSize() {
		return attributes.get("size");
	}

	public void setSize(String size) {
		attributes.put("size", size);
	}

	public String getSizeMiB() {
		return attributes.get("sizeMiB");
	}

	public void setSizeMiB(String sizeMiB) {
		attributes.put("sizeMiB", sizeMiB);
	}

	public String getSnapshotOf() {
		return attributes.get("snapshotOf");
	}

	public void setSnapshotOf(String snapshotOf) {
		attributes.put("snapshotOf", snapshotOf);
	}

	public String getSnapshotOfUid() {
		return attributes.get("snapshotOfUid");
	}

	public void setSnapshotOfUid(String snapshotOfUid) {
		attributes.put("snapshotOfUid", snapshotOfUid);
	}

	public String getSnapshotSerial() {
		return attributes.get("snapshotSerial");
	}

	public void setSnapshotSerial(String snapshotSerial) {
		attributes.put("snapshotSerial", snapshotSerial);
	}

	public String getSnapshotTime() {
		return attributes.get("snapshotTime");
	}

	public void setSnapshotTime(String snapshotTime) {
		attributes.put("snapshotTime", snapshotTime);
	}

	public String getSnapshotTimeOnMaster() {
		return attributes.get("snapshotTimeOnMaster");
	}

	public void setSnapshotTimeOnMaster(String snapshotTimeOnMaster) {
		attributes.put("snapshotTimeOnMaster", snapshotTimeOnMaster);
	}

	public String getUsedCapacity() {
		return attributes.get("usedCapacity");
	}

	public void setUsedCapacity(String usedCapacity) {
		attributes.put("usedCapacity", usedCapacity);
	}

	public String getUsedCapacityMiB() {
		return attributes.get("usedCapacityMiB");
	}

	public void setUsedCapacityMiB(String usedCapacityMiB) {
		attributes.put("usedCapacityMiB", usedCapacityMiB);
	}

	public String getVolume() {
		return attributes.get("volume");
	}

	public void setVolume(String volume) {
		attributes.put("volume", volume);
	}

	public String getWwn() {
		return attributes.get("wwn");
	}

	public void setWwn(String wwn) {
		attributes.put("wwn", wwn);
	}
}
