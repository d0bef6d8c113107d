/*
 * Maps each licensed feature to its licence-file code and its key byte, and finds a feature again
 * from a byte.
 */
package com.ibm.csm.common.license;

/**
 * The licensed features of the server. Each session type (copy rules) needs one of them. A
 * feature has the code the licence files name it by and the byte a full licence key stores it as.
 */
public enum FeatureLicense
{
	FEATURE_FREE("FREE", (byte) 0x00),
	FEATURE_BASIC("BASIC", (byte) 0x01),
	FEATURE_ADVANCED("ADVANCED", (byte) 0x02),
	FEATURE_MGM("MGM", (byte) 0x04),
	FEATURE_HYPERSWAP("HYPERSWAP", (byte) 0x08);

	/** The code of the feature in the licence files */
	public final String featureCode;

	/** The byte that stands for the feature in a full licence key */
	public final byte byteTag;

	private FeatureLicense(String featureCode, byte byteTag)
	{
		this.featureCode = featureCode;
		this.byteTag = byteTag;
	}

	/**
	 * @return the feature a full licence key stores as the given byte, or null if there is none
	 */
	public static FeatureLicense getFeatureByByte(byte tag)
	{
		// Searches values() in order and returns on exact equality. A byte holding two flags, such
		// as 0x03, matches nothing and gives null, while 0x00 gives FEATURE_FREE.
		for (FeatureLicense feature : values()) {
			if (feature.byteTag == tag) {
				return feature;
			}
		}
		return null;
	}
}
