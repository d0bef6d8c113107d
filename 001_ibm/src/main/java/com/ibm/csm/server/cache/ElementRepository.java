package com.ibm.csm.server.cache;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Store element information that does not change between snapshots.  This is used so we can hold on to
 * some data that has been calculated previously.
 */
public class ElementRepository implements IElementRepository {

	//Separates the box name from the LSS in map keys
	public static final String SEPARATOR = ":";
	
	
	private static final String ELEMENT_REPOSITORY_DEBUG_PROPERTY = "com.ibm.csm.server.cache.ElementRepository.DEBUG";
	/**
	 * Read once when the repository is created and false by default; it gates tracing, while
	 * exceptions are always logged.
	 */
	private boolean debug = CSMConfiguration.get(ELEMENT_REPOSITORY_DEBUG_PROPERTY, false); 
	
	/**
	 * Map from box and LSS to SSID.  Each LSS only has one SSID, so we cache it
	 * once retrieved.
	 */
	private ConcurrentHashMap<String, String> lssSSIDMap = new ConcurrentHashMap<String, String>();
	
	@Override
	public Integer findSSIDByBoxAndLSS(String boxName, int lssID){
		final String METHOD = "findSSIDByBoxAndLSS";
		
		if(debug){Log.entry(this, METHOD, "looking for SSID for box: " + boxName + " and lss " + lssID);}
		
		Integer ssid = null;
		
		String key = buildLSSSSIDMapKey(boxName, lssID);
		String ssidStr = lssSSIDMap.get(key);
		
		// A null return means no SSID was stored for this box and LSS.
		if(ssidStr != null){
			try {
				// Values are stored via String.valueOf(int), so parsing should succeed. A failure
				// is logged and null is returned.
				ssid = Integer.valueOf(ssidStr);
				
				if(debug){Log.trace(this, METHOD, "found the SSID was " + ssid);}
				
			} catch(Exception e){
				Log.exception(this, METHOD, e);
			}
		}
		
		return ssid;
	}
	
	@Override
	public void addOrUpdateSSID(String boxName, int lssID, int ssid){
		final String METHOD = "addUpdateSSID";
		if(debug){Log.entry(this, METHOD, "adding SSID " + ssid + " for box: " + boxName + " lss: " + lssID);}
		try {
			String key = buildLSSSSIDMapKey(boxName, lssID);
			// This overwrites any earlier SSID for the key, so the last write wins.
			lssSSIDMap.put(key, String.valueOf(ssid));
		} catch(Exception e){
			Log.exception(this, METHOD, e);
		}
		
	}
	
	private String buildLSSSSIDMapKey(String boxName, int lssID){
		// For example, box "B1" and LSS 17 give the key "B1:17"; a null box name becomes the text
		// "null".
		return boxName + SEPARATOR + String.valueOf(lssID);
	}
	
}
