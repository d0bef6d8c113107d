/*
 * Interprets a bitmap response for a volume by reading fields at fixed offsets of the response
 * data through inherited helpers. A validity bit in byte 1 decides whether the value at offset 56
 * is an out-of-sync track count or a timestamp. Whichever getter does not match that bit returns
 * UNKNOWN instead. Addressed-volume getters choose the primary or secondary value through the
 * inherited isPrimaryVolumeAddressed. The machine type is decoded from EBCDIC text into a numeric
 * code.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

public class ReadCSBitmap extends APPRCRelationship
{
    private static final int ADDRESSED_MACHINE_TYPE = 0x60;
    private static final int PLANT_OF_MANUFACTURE_START = 0x69;
    private static final int PLANT_OF_MANUFACTURE_END = 0x6A;
    private static final String DS8K_CU_TYPE = "002107";
    private static final String DS6K_CU_TYPE = "001750";
    private static final String ESS800_CU_TYPE = "002105";
    
    private static final int DS8K_CU_TYPE_NUMERIC = 1;
    private static final int DS6K_CU_TYPE_NUMERIC = 2;
    private static final int ESS800_CU_TYPE_NUMERIC = 0;
	/**
	 * ESS800 and unrecognised types share code 0, so the number alone cannot tell them apart.
	 */
	private static final int UNKNOWN_CU_TYPE_NUMERIC = 0;

	/**
	 * Returned by getOutofSyncTracks and getTimeStamp when the validity bit does not match their
	 * meaning.
	 */
	public static final int UNKNOWN = -1;
    
    public ReadCSBitmap(byte[] responseData)
    {
        super(responseData);
    }

    public boolean isOOSValid()
    {
        // Valid when checkBitValue reports bit 3 of byte 1 as not set.
        return !ByteFunctions.checkBitValue(getResponseData()[0x01], 3);
    }
    
    /**
     * @return number of out of sync tracks, or -1 if the out of sync information is not valid
     */
    public long getOutofSyncTracks()
    {
        if (isOOSValid())
        {
            // Offset 56 is shared with getTimeStamp, and the two test opposite values of
            // isOOSValid. So for any response, exactly one of them reads offset 56 and the other
            // returns UNKNOWN.
            return getLongValue(56);
        }
        else
        {
            return UNKNOWN;
        }
    }
    
    /**
     * @return timestamp, or -1 if the out of sync information is valid
     */
    public long getTimeStamp()
    {
        if (!isOOSValid())
        {
            return getLongValue(56);
        }
        else
        {
            return UNKNOWN;
        }
    }
    
   public long getTrackSizeOfVolume()
   {
        return getLongValue(64);
    }
    
    public long getNumberTracksOnVolume()
    {
        return getLongValue(72);
    }

    public long getPrimaryWWNN()
    {
        return getLongValue(80);
    }
    
    public long getAddressedVolumeWWNN()
    {
        return getLongValue(117);
    }
    
	public String getAddressedBoxName()
	{
		if (isPrimaryVolumeAddressed())
		{
			return getPrimaryCUSequenceNumber();
		}
		else
		{
			return getSecondaryCUSequenceNumber();
		}
	}

	public int getAddressedLSS()
	{
		if (isPrimaryVolumeAddressed())
		{
			return getPrimaryLSS();
		}
		else
		{
			return getSecondaryLSS();
		}
	}
	
	public int getAddressedSSID()
	{
		if (isPrimaryVolumeAddressed())
		{
			return getPrimaryCUSSID();
		}
		else
		{
			return getSecondaryCUSSID();
		}
	}
	
	public String getAddressedPlantOfManufacture()
	{
		// The bytes bounded by 0x69 and 0x6A (105 and 106) are fetched through getBytesValue and
		// formatted by PPRCQueryResult.formatESSName.
		return PPRCQueryResult.formatESSName(getBytesValue(PLANT_OF_MANUFACTURE_START, PLANT_OF_MANUFACTURE_END));
	}
   
    public int getAddressedMachineType()
    {
		// Takes the six-byte portion starting at 0x60 (96) and compares its EBCDIC text with the
		// three known type strings. Unlike PathInfoExtended, there is no separate all-NUL case, so
		// a blank field is logged as unexpected.
		byte [] bytes = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(ADDRESSED_MACHINE_TYPE, 6, getResponseData());
		String machineType = ByteArrayConverter.getStringFromEBCDICBytes(bytes);
		if (machineType.equals(DS8K_CU_TYPE))
		{
			return DS8K_CU_TYPE_NUMERIC;
		}
		else if (machineType.equals(DS6K_CU_TYPE))
		{
			return DS6K_CU_TYPE_NUMERIC;
		}
		else if (machineType.equals(ESS800_CU_TYPE))
		{
			return ESS800_CU_TYPE_NUMERIC;
		}
		else
		{
		    Logger.warn(this, "getTargetMachineType", "unexpected machine type: " + machineType);
			return UNKNOWN_CU_TYPE_NUMERIC;
		}
    }
}
