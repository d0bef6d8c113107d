package com.ibm.csm.server.ha.hw;

import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.ess.ESSDeviceParameters;

/** 
 * The HaHwAddMapping is used to send the information about a new Hardware Mapping
 * Object to the Standby Primary.<br/>
 *
 */
public class HaHwAddMapping extends HaHwMapping {

	/** 198635436364250002L */
	private static final long serialVersionUID = 198635436364250002L;
	
	/** Type of server for a Storage Device */
	private static final transient String ZOS_TYPE = "ZOS";

	/** Parameters associated with the new Storage Device */
	private final DeviceParameters parameters;

	/**
	 * Constructor for the HaHwAddMapping object
	 * 
	 * @param deviceType Type of hardware being added
	 * @param parameters Parameters that need passed to the DriverAgent
	 */
	public HaHwAddMapping(String deviceType, DeviceParameters parameters) {
		// deviceType is null-checked in the base constructor before parameters are checked here.
		super(deviceType);
		
		// Required because toString, equals and hashCode use parameters directly. isServerTypeZOS
		// alone would return false for null.
		if(parameters == null)
			throw new NullPointerException("null parameters");
		
		this.parameters = parameters;
	}

	/**
	 * Get the DeviceParameters for the new Mapping
	 * 
	 * @return Parameters used by the DriverAgent for Registration
	 */
	public DeviceParameters getDeviceParameters() {
		return parameters;
	}
	
	/**
	 * Used to determine if the added Object has a
	 * ZOS server type or not.
	 * 
	 * @return true If the server type is ZOS
	 */
	public boolean isServerTypeZOS() {
		// If we are not an ESS or there is some mismatch then return false
		if( !(parameters instanceof ESSDeviceParameters) )
			return false;
		
		// Lets get the server type (device parameter 1) and determine if it is ZOS or not
		String serverType = ((ESSDeviceParameters) parameters).getDeviceParm(1);
		// If it is a ZOS server type then return true else return false
		return ZOS_TYPE.equals(serverType);
	}

	@Override
	public String toString() {
		return this.getClass().getName() 
		+ ",deviceType=" + getDeviceType()
		+ ",parameters="+parameters ;
	}

	/**
	 * Final here, unlike the base class, so subclasses cannot change how added mappings compare.
	 */
	@Override
	public final boolean equals(Object o) {
		if( !(o instanceof HaHwAddMapping) )
			return false;
		
		HaHwAddMapping obj = (HaHwAddMapping) o;
		// The runtime class must match too, so a subclass with equal fields is not equal.
		// Parameters compare by their own equals.
		return this.getDeviceType().equals( obj.getDeviceType() ) 
			&& this.getClass().equals( obj.getClass() ) 
			&& parameters.equals(obj.parameters);
	}

	@Override
	public int hashCode() {
		// Sums the same three parts equals compares, so equal mappings hash alike.
		return this.getDeviceType().hashCode() + this.getClass().getName().hashCode()
		+ parameters.hashCode();
	}

}
