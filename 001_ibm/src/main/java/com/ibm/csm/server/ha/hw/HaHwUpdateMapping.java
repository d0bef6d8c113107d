package com.ibm.csm.server.ha.hw;

/** 
 * The HaHwUpdateMapping is the used to send the information about a Hardware Mapping
 * Object that needs updated on the Standby Primary.<br/>
 *
 */
public class HaHwUpdateMapping extends HaHwMapping {

	/** 198635256574250002L */
	private static final long serialVersionUID = 198635256574250002L;
	
	/** Parameters associated with the new Storage Device */
	private final String[] deviceParameters;

	/**
	 * Constructor for the HaHwUpdateMapping object
	 * 
	 * @param deviceType Type of hardware being updated
	 * @param parameters Array of parameters that are used to identify the mapping
	 */
	public HaHwUpdateMapping(String deviceType, String[] parameters) {
		super(deviceType);
		
		if(parameters == null)
			throw new NullPointerException("null parameters");

		// Copied so later changes to the caller's array do not alter this mapping. Null elements
		// are kept as they are.
		this.deviceParameters = new String[parameters.length];
		
		System.arraycopy(parameters, 0, this.deviceParameters, 0, parameters.length);
	}

	/**
	 * Get the DeviceParameters that is used to identify the mapping
	 * 
	 * @return Parameters for the mapping
	 */
	public String[] getDeviceParameters() {
		// Returns the internal copy itself, so edits through it do change this mapping. equals
		// ignores these parameters.
		return deviceParameters;
	}
}
