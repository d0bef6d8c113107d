/*
 * Maps a numeric volume type code to its name by indexing a 34-entry array. The static block first
 * fills every entry with UNKNOWN and then overwrites the known codes.
 */
package com.ibm.csm.common.hw.base.ess;

/**
 * The names of the device type codes of ESS family volumes, indexed by the code: 9 the 9337 fixed
 * block emulation, 30 a 3380 and 31 a 3390 count key data volume, 32 a fixed block volume, 33 a
 * fixed block volume of 520 byte sectors; 25 and unused codes are unknown.
 */
public final class ESSVolumeType
{
	public static final String UNKNOWN = "UNKNOWN";

	/**
	 * Negative codes, such as the unset -1 of ESSVolumeIdentification, and codes of 34 or more lie
	 * outside the array, so callers must check the range before indexing.
	 */
	public static final String[] VOLTYPE_INDEX_STRING_ARRAY = new String[34];
	static
	{
		java.util.Arrays.fill(VOLTYPE_INDEX_STRING_ARRAY, UNKNOWN);
		VOLTYPE_INDEX_STRING_ARRAY[9] = "9337";
		VOLTYPE_INDEX_STRING_ARRAY[30] = "3380";
		VOLTYPE_INDEX_STRING_ARRAY[31] = "3390";
		VOLTYPE_INDEX_STRING_ARRAY[32] = "FIXEDBLK";
		VOLTYPE_INDEX_STRING_ARRAY[33] = "FIXEDBLK-520";
	}

	private ESSVolumeType()
	{
	}
}
