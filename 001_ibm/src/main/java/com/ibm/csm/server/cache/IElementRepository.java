package com.ibm.csm.server.cache;

/**
 * Holds the parts of the cache that are persistent between snapshots.
 */
public interface IElementRepository {

	/**
	 * Returns null when no SSID was stored for the pair.
	 */
	Integer findSSIDByBoxAndLSS(String boxName, int lssID);

	void addOrUpdateSSID(String boxName, int lssID, int ssid);

}
