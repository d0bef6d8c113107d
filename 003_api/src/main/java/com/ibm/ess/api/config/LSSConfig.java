/*
 * Describes one LSS: its owning ESSConfig, number, SSID, rank, device type, manufacturer, and up
 * to 256 VolumeConfig slots indexed by volume number. Volume access is synchronized on the
 * instance, and SSID, rank and device type can be changed through setters. A static helper maps a
 * volume device type code to the value 1 or 2 used for the LSS in commands.
 */
package com.ibm.ess.api.config;

import java.util.ArrayList;
import java.util.Collection;

public class LSSConfig  {
	
	public static final int DEVICE_TYPE_CKD = 1;
	public static final int DEVICE_TYPE_FB = 2;
	
	public static final String MANUFACTURER_IBM = "IBM";
	
	private final ESSConfig essConfig;
    private final int lssNumber;    
    private int SSID;
    private String lssRank;
	private int deviceType;
	private final String manufacturer;
	/**
	 * Fixed at 256 entries; a null entry means there is no volume at that number.
	 */
	private final VolumeConfig[] volumeArr;
	

	public LSSConfig( ESSConfig essConfig_, int lssNumber_, int SSID_, String lssRank_) {
		this( essConfig_, lssNumber_, SSID_, lssRank_, MANUFACTURER_IBM );
	}

	public LSSConfig( ESSConfig essConfig_, int lssNumber_, int SSID_, String lssRank_, String manufacturer_) {
		// Starts at 25, the same value ConfigBuilder assigns to unrecognized volume types, until
		// setDeviceType is called.
		deviceType = 25;
		essConfig = essConfig_;
		lssNumber = lssNumber_;
		SSID = SSID_;
		lssRank = lssRank_;
		volumeArr = new VolumeConfig[256];
		manufacturer = manufacturer_;
	}

	public final ESSConfig getEssConfig() {
		return essConfig;
	}

	public final int getLssNumber() {
		return lssNumber;
	}

	public int getSSID() {
		return SSID;
	}

	public final String getLssRank() {
		return lssRank;
	}

	public final int getDeviceType() {
		return deviceType;
	}
	
    public final void setDeviceType( int deviceType_ ) {
        deviceType = deviceType_;
    }

    /**
     * The volume's number is the array index, so it must be 0 to 255 or an
     * ArrayIndexOutOfBoundsException is thrown; a volume with an existing number replaces the old
     * one.
     */
    public final synchronized void setVolume( VolumeConfig volumeConfig_ ) {
        volumeArr[volumeConfig_.getVolumeNumber()] = volumeConfig_;
    }

    public final synchronized void removeVolume( int volumeNumber_ ) {
    	volumeArr[volumeNumber_] = null;
    }
    
    public final synchronized boolean containsVolume( int volumeNumber_ ) {
    	return (volumeArr[volumeNumber_] != null);
    }        

    public synchronized VolumeConfig getVolume( int volumeNumber_ ) {
        return volumeArr[volumeNumber_];
    }        
        
	/**
	 * Scans all 256 slots in ascending volume order and returns a new list, so changing that list
	 * does not change this LSS.
	 */
	public final synchronized Collection<VolumeConfig> getAllVolumeConfigs() {
		int arrLen = volumeArr.length;
		ArrayList<VolumeConfig> vols = new ArrayList<VolumeConfig>(getNumberVolumes());
		for(int i = 0; i < arrLen; i++){
			if(volumeArr[i] != null){
				vols.add(volumeArr[i]);
			}
		}
		return vols;
	}
	
    /**
     * Returns the lowest-numbered volume that is not an alias, or -1 if every slot is empty or
     * holds an alias.
     */
    public final synchronized int getFirstVolumeNumber(){
    	int arrLen = volumeArr.length;
    	for(int i = 0; i < arrLen; i++){
    		if(volumeArr[i] != null && !volumeArr[i].isAlias()){
    			return volumeArr[i].getVolumeNumber();
    		}
    	}
    	return -1;
    }
    
    /**
     * Recounts on every call by scanning all slots, rather than keeping a running total.
     */
    public final synchronized int getNumberVolumes(){
    	int arrLen = volumeArr.length;
    	int volCnt = 0;
    	for(int i = 0; i < arrLen; i++){
    		if(volumeArr[i] != null){
    			volCnt++;
    		}
    	}
    	return volCnt;
    }

    public final String toString() {
        return new StringBuffer("LSS:EssName=").append(essConfig.getEssName())
										.append(":LSSNum=0x").append(Integer.toHexString(lssNumber))
										.append(":SSID=0x").append(Integer.toHexString(SSID))
										.append(":Rank=").append(lssRank)
										.append(":NumVols=").append(this.getNumberVolumes())
										.append("Manu=").append(manufacturer)
										.toString();
    }
    
    /**
	 * Maps a volume device type to the LSS device type value sent in CCW commands.
	 * 
	 * @param intDeviceDef
	 * @return 1 or 2
	 */
	public static final int getCcwLssDeviceType(int intDeviceDef) {
		// Codes 0 to 5 give 1; codes 6 to 19, 21 to 24, 32 and 33 give 2; code 20, codes 25 to 31
		// and any other value fall to the default of 1. For example, 32 gives 2 while 30 gives 1.
		switch (intDeviceDef) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return 1;
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 24:
				return 2;
			case 9:
			case 32:
			case 33:
				return 2;
			default:
				return 1;
		}
	}

	public final String getManufacturer() {
		return manufacturer;
	}
	
	public void setLSSRank(String rank_){
		this.lssRank = rank_;
	}

	/**
	 * Sets the SSID on this LSS.
	 * @param SSID_
	 */
	public void setSSID(int SSID_) {
		this.SSID = SSID_;
	}	
}
