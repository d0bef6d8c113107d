/*
 * Holds one storage system's identity (sequence number, WWNN, type, model, manufacturer, plant and
 * configuration version) and a map of its LSSConfig objects keyed by LSS number. Identity fields
 * are fixed at construction; only the LSS map changes, through setLss and removeLss.
 */
package com.ibm.ess.api.config;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class ESSConfig {

	public static final String CONFIG_TYPE_ZOS = "CONFIG_TYPE_ZOS";
	public static final String CONFIG_TYPE_ESS = "CONFIG_TYPE_ESS";
	private final String sequenceNumber;
	private final long machineWWNN;
	private final String machineType;
	private final String machineModel;
	/**
	 * Hashtable synchronizes each call and rejects null keys and values; it starts with a capacity
	 * of 256.
	 */
	private final Map<Integer, LSSConfig> lssMap;
	private final String configType;
	private final String manufacturer;
	private final String manufacturePlant;
	private final int configurationVersion;

	public static final String MANUFACTURER_IBM = "IBM";

	/**
	 * Defaults the config type to CONFIG_TYPE_ESS and the manufacturer to MANUFACTURER_IBM, so
	 * isZOS returns false for objects built this way.
	 */
	public ESSConfig(String sequenceNumber_, long machineWWNN_, String machineType_, String machineModel_, int configurationVersion_, String manufacturePlant_) {
		this(sequenceNumber_, machineWWNN_, machineType_, machineModel_, configurationVersion_, CONFIG_TYPE_ESS, MANUFACTURER_IBM, manufacturePlant_);
	}
	
	public ESSConfig(String sequenceNumber_, long machineWWNN_, String machineType_, String machineModel_, int configurationVersion_, String configType_, String manufacturer_, String manufacturePlant_) {
		configType = configType_;
		sequenceNumber = sequenceNumber_;
		machineWWNN = machineWWNN_;
		machineType = machineType_;
		machineModel = machineModel_;
		lssMap = new Hashtable<Integer, LSSConfig>(256);
		configurationVersion = configurationVersion_;
		manufacturer = manufacturer_;
		manufacturePlant = manufacturePlant_;
	}
	
	public final boolean isZOS() {
		// configType must be non-null; a null passed to the full constructor makes this call throw
		// NullPointerException.
		return (configType.equals(CONFIG_TYPE_ZOS));
	}
	
    public final String getSequenceNumber(){
    	return sequenceNumber;
    }

    /**
     * Joins type and sequence number with a dot: type "T1" and sequence "S1" give "T1.S1".
     */
    public String getEssName(){
    	return new StringBuffer(machineType).append(".").append(sequenceNumber).toString();
    }

    public long getMachineWWNN() {
        return machineWWNN;
    }

    public String getMachineType() {
        return machineType;
    }

    public final String getMachineModel() {
        return machineModel;
    }

    public final String getManufacturePlant() {
        return manufacturePlant;
    }
    
    public final int getConfigurationVersion(){
    	return configurationVersion;
    }
    
    public void setLss( LSSConfig lssConfig_ ) {
        // Keyed by the LSS's own number, so adding a second LSS with the same number replaces the
        // first.
        lssMap.put( lssConfig_.getLssNumber(), lssConfig_ );
    }

    public void removeLss( int lssNumber_ ) {
        lssMap.remove( Integer.valueOf(lssNumber_) );
    }
    
    public boolean containsLss( int lssNumber_ ) {
        return lssMap.containsKey( Integer.valueOf( lssNumber_));
    }        

    public LSSConfig getLss( int lssNumber_ ) {
        return lssMap.get(Integer.valueOf(lssNumber_));
    }        
        
    /**
     * Returns the live values view of the map, so later setLss or removeLss calls show through,
     * and removing from the view removes from the map.
     */
    public final Collection<LSSConfig> getAllLssConfigs() {
        return lssMap.values();
    }
    
    public final String getManufacturer() {
		return manufacturer;
	}
    
    /**
     * NumLSSs counts only registered LSSs, not empty slots.
     */
    public final String toString() {
        return new StringBuffer("ESS:SequenceNum=").append(this.sequenceNumber)
									.append(":WWNN=").append(this.machineWWNN)
									.append(":Type=").append(this.machineType)
									.append(":Model=").append(this.machineModel)
									.append(":BoxName=").append(this.getEssName())
									.append(":NumLSSs=").append(lssMap.size())
									.append(":manu=").append(manufacturer)
									.append(":manuplant=").append(manufacturePlant)
									.toString();
    }
}
