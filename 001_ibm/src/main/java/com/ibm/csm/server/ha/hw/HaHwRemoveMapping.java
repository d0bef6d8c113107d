package com.ibm.csm.server.ha.hw;

/** 
 * The HaHwRemoveMapping is used to pass information to the Standby Primary
 * about hardware mappings that the Primary removed.<br/>
 *
 */
public class HaHwRemoveMapping extends HaHwMapping {

	/** 1978245624573250002L */
	private static final long serialVersionUID = 1978245624573250002L;
	
	/** Location of the device be removed */
	private final String hardwareLocation;
	
	/**
	 * Constructor for the HaHwRemoveMapping
	 * 
	 * @param deviceType Type of hardware mapping to be removed
	 * @param hardwareLocation Location of the device being removed
	 */
	public HaHwRemoveMapping(String deviceType, String hardwareLocation) {
		// equals and hashCode are inherited and ignore the location. Two removals of the same
		// device type are equal whatever their location.
		super(deviceType);
		
		// A null location is rejected here rather than when the Standby Primary reads it.
		if(hardwareLocation == null)
			throw new NullPointerException("hardwareLocation is NULL");
		
		this.hardwareLocation = hardwareLocation;
	}
	
	/**
	 * Gets the Location of the Hardware Device being removed on the
	 * Active Primary
	 * @return Storage Device Hardware Location
	 */
	public final String getHarwareLocation() {
		return hardwareLocation;
	}

}
