/*
 * Maps license features to single bit flags and to the file codes of the matching FeatureLicense
 * entries. A set of features can be packed into one byte by OR-ing their bits and unpacked by
 * testing each bit. FREE carries the value 0, so it contributes nothing to a packed byte.
 * isFeatureMap links an enum constant to a FeatureLicense by comparing file codes.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;

import java.util.EnumSet;
import java.util.Set;

public enum Feature
{
	FREE((byte) 0x00, FeatureLicense.FEATURE_FREE.featureCode), BASE((byte) 0x01, FeatureLicense.FEATURE_BASIC.featureCode),TWO_SITE((byte) 0x02,FeatureLicense.FEATURE_ADVANCED.featureCode),
	MGM((byte) 0x04, FeatureLicense.FEATURE_MGM.featureCode),HYPERSWAP((byte) 0x08,FeatureLicense.FEATURE_HYPERSWAP.featureCode);

	/** Encoded so it can or'd together and compressed as part of the license. */
	private final byte bit;
	private final String fileCode;
	private Feature(byte bit, String fileCode)
	{
		this.bit = bit;
		this.fileCode = fileCode;
	}

	public byte getEncoding()
	{
		return bit;
	}
	
	public String getFileCode()
	{
		return fileCode;
	}
	
	public static boolean isFeatureMap(Feature feature,FeatureLicense oldLicense) {
		
		// Matches on equal code strings, not on identity of the license object.
		return feature.getFileCode().equals(oldLicense.featureCode);
		
	}
	
	/**
	 * This returns the encoded version of the passed-in features.
	 * 
	 * @param features
	 *            the features to encode
	 * @return the encoded value of the features passed in
	 */
	public static byte getEncoding(Set<Feature> features)
	{
		byte value = 0;

		// {BASE, MGM} packs to 0x01 | 0x04 = 0x05; an empty set packs to 0.
		for (Feature f : features)
		{
			value |= f.getEncoding();
		}

		return value;
	}

	/**
	 * This method returns the features listed in the encodedValue
	 * 
	 * @param encodedValue
	 *            the or'd feature bits
	 * @return the features whose bits are set in encodedValue
	 */
	public static Set<Feature> getFeatures(byte encodedValue)
	{
		EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
		EnumSet<Feature> theList = EnumSet.allOf(Feature.class);

		for (Feature f : theList)
		{
			// A feature is included when any of its bits is set, so 0x05 yields BASE and MGM.
			if ((f.getEncoding() & encodedValue) > 0)
			{
				features.add(f);
			}
		}

		return features;
	}

}
