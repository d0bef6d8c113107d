/*
 * Carries a driver's stored attributes together with its DriverControl and keeps the two linked:
 * handing out the control sets the control's back-reference to this object, and a rename updates
 * the name in both. Hashing and equality rest on five string fields (driver name, control class,
 * sequence, session, type). Two objects with the same values there are equal whatever their pair
 * counts, flags, timestamp or consistency group names.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.server.session.driver.DriverControl;

public class DriverLocal {
	private String driverName;
	private String type;
	private boolean isShadowing;
	private String controlClass;
	private int numberOfPairs;
	private DriverControl cgInfo;
	private String sequenceName;
	private String sessionName;
	private boolean isDefined;
	private String timestamp;
	private boolean inUse;
	private String hwConsistencyGroupName;
	private String secondaryCGName;
	private boolean isNew;

	public DriverLocal(String driverName, String type, boolean isShadowing, String controlClass, int numberOfPairs, DriverControl cgInfo, String sequenceName, String sessionName, boolean isDefined, String timestamp, boolean inUse, String hwConsistencyGroupName, String secondaryCGName, boolean isNew) {
		super();
		this.driverName = driverName;
		this.type = type;
		this.isShadowing = isShadowing;
		this.controlClass = controlClass;
		this.numberOfPairs = numberOfPairs;
		this.cgInfo = cgInfo;
		this.sequenceName = sequenceName;
		this.sessionName = sessionName;
		this.isDefined = isDefined;
		this.timestamp = timestamp;
		this.inUse = inUse;
		this.hwConsistencyGroupName = hwConsistencyGroupName;
		this.secondaryCGName = secondaryCGName;
		this.isNew = isNew;
	}

	/**
	 * Sets the back-reference on each call before returning, so the control handed out always
	 * points at the DriverLocal it was fetched from.
	 */
	public DriverControl getCgInfo() {
		cgInfo.setRefToDriverLocal(this);
		return cgInfo;
	}

	public String getControlClass() {
		return controlClass;
	}

	public String getDriverName() {
		return driverName;
	}
	
	/**
	 * Ignores null and empty names, so both the field and the control keep their old value. A real
	 * rename changes hashCode and equals, so take the object out of any hash-based collection
	 * before calling this and put it back afterwards.
	 */
	public void setDriverName(String newName) {
		if(newName!=null && !"".equals(newName)) {
			this.driverName = newName;
			this.cgInfo.setDrivername(newName);
		}
	}
	
	public String getHwConsistencyGroupName() {
		return hwConsistencyGroupName;
	}
	
	/**
	 * This name and the secondary one stay outside equals and hashCode, so changing either does
	 * not affect lookups in hash-based collections.
	 */
	public void setHwConsistencyGroupName(String cgName) {
		this.hwConsistencyGroupName = cgName;
	}

	public String getSecondaryCGName() {
		return secondaryCGName;
	}

	public void setSecondaryCGName(String secondaryCGName) {
		this.secondaryCGName = secondaryCGName;
	}

	public boolean isInUse() {
		return inUse;
	}

	public boolean isDefined() {
		return isDefined;
	}

	public boolean isNew() {
		return isNew;
	}
	
	public boolean isShadowing() {
		return isShadowing;
	}

	public int getNumberOfPairs() {
		return numberOfPairs;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		// cgInfo is left out to avoid circular references
		return 31 * driverName.hashCode() + controlClass.hashCode() + sequenceName.hashCode() + sessionName.hashCode() + type.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DriverLocal)) return false;
		DriverLocal that = (DriverLocal)o;
		// cgInfo is left out to avoid circular references
		return this.driverName.equals(that.driverName) && this.controlClass.equals(that.controlClass) && this.sequenceName.equals(that.sequenceName) && this.sessionName.equals(that.sessionName) && this.type.equals(that.type);
	}
}
