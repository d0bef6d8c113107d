package com.ibm.csm.server.ha.hw;

import com.ibm.csm.server.ha.HaObject;

/** 
 * The HaHwMapping is the used to send the information about a Hardware Mapping
 * Object to the Standby Primary.<br/>
 *
 */
public abstract class HaHwMapping implements HaObject {

	/** 199253568563250002L */
	private static final long serialVersionUID = 199253568563250002L;
	
	/** Type of hardware being added */
	private final String deviceType;
	
	/**
	 * Constructor for this HaHwMapping object
	 * 
	 * @param deviceType Type of hardware mapping 
	 */
	public HaHwMapping(String deviceType) {
		// Null is rejected because equals and hashCode call deviceType without checks.
		if(deviceType == null)
			throw new NullPointerException("deviceType is null");
		
		this.deviceType = deviceType;
	}
	
	/**
	 * Gets the Hardware information this mapping wraps
	 * 
	 * @return Hardware Type
	 */
	public final String getDeviceType() {
		return deviceType;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() 
		+ ",deviceType=" + deviceType;
	}

	@Override
	public boolean equals(Object o) {
		if( !(o instanceof HaHwMapping) )
			return false;
		
		HaHwMapping obj = (HaHwMapping) o;
		// The runtime class must match, so add and remove mappings of the same device type differ.
		return deviceType.equals( obj.deviceType ) && this.getClass().equals( obj.getClass() );
	}

	@Override
	public int hashCode() {
		// The class name hash mirrors the class check in equals.
		return deviceType.hashCode() + this.getClass().getName().hashCode();
	}

}
