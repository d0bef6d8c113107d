package com.ibm.ess.api.query.result;

import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

public class ReadCSBitmapQueryResult extends ReadSubSystemDataResult
{

    private static final long serialVersionUID = -2182323319874972784L;
	private ReadCSBitmapQueryOptions bitmapType;
    
    private static final int LEGACY_DEVICE_INFO_SIZE = 0x80;
    private static final int LEGACY_PATH_INFO_SIZE = 0x63;
    private static final int MULTI_TARGET_HEADER_SIZE = 8;
    private static final int BYTE_0_VALIDATE_BITMAP = 0;
    private static final int BIT_BITMAP_EXISTS = 0;
    private static final int BIT_BITMAP_NOT_AVAILABLE = 1;
	private static final int BYTE_16_TOTAL_TRACKS = 16;
	private static final int NUM_BYTES_IN_TOTAL_TRACKS = 8;
    
	/**
	 * Holds the response of a Read CS Bitmap query for a volume.
	 * 	
	 * @param returnCode - return code of the query
	 * @param responseData - bytes received from the storage unit
	 * @param bitmapType - the requested bitmap format
	 */
    public ReadCSBitmapQueryResult(int returnCode, byte[] responseData, ReadCSBitmapQueryOptions bitmapType)
    {
        super(returnCode, responseData);
        this.bitmapType = bitmapType;
    }

    /**
     * Checks the bitmap-exists bit of byte 0 of the response data.
     * @return boolean true if the bit is set, false otherwise or if the
     * response data is empty
     */
    public boolean wasNoBitmapFound()
    {
		final String METHOD = "wasNoBitmapFound"; 
		try
		{
			// An empty response throws ArrayIndexOutOfBoundsException here, which is logged and
			// reported as false.
			byte validateBitmapByte = getByteValue(BYTE_0_VALIDATE_BITMAP);
			return (ByteFunctions.checkBitValue(validateBitmapByte, BIT_BITMAP_EXISTS));
		}
		catch (ArrayIndexOutOfBoundsException aobe)
		{
			Logger.exception(this, METHOD, aobe);
			return false;
		}
    }

	/**
	 * Checks the bitmap-not-available bit of byte 0 of the response data.
	 * 
	 * @return boolean true if the bit is set, false otherwise or if the
	 * response data is empty
	 */
	public boolean wasBitmapUnAvailable()
	{
		final String METHOD = "wasBitmapUnAvailable"; 
		try
		{
			byte validateBitmapByte = getByteValue(BYTE_0_VALIDATE_BITMAP);
			return (ByteFunctions.checkBitValue(validateBitmapByte, BIT_BITMAP_NOT_AVAILABLE));
		}
		catch (ArrayIndexOutOfBoundsException aobe)
		{
			Logger.exception(this, METHOD, aobe);
			return false;
		}		
	}

	/**
	 * Inspect bit values in response data to determine if the bitmap was not 
	 * retrieved correctly due to invalid bitmap information or un-available
	 * bitmap information.
	 * 
	 * @return boolean where true indicates that no bitmap was found or the
	 * bitmap was unavailable
	 */
	public boolean wasFailureRetrievingBitmap()
	{
		// On an empty response the first check returns false, so the second also runs and logs a
		// second exception. The overall result is then false, not a failure.
		if (wasNoBitmapFound() || wasBitmapUnAvailable())
		{
			return true;
		}
		return false;
	}
	
    /**
     * No bounds check. Callers that want a default for short data catch
     * ArrayIndexOutOfBoundsException themselves.
     */
    protected final byte getByteValue(int byteLocation)
    {
        return getResponseData()[byteLocation];
    }
    
    
	/**
	 * @return long value of total number of tracks for the volume
	 */
	public long getTotalNumberTracksForVolume()
	{
		long numOfTracks = 0;
		byte [] bytes = new byte[NUM_BYTES_IN_TOTAL_TRACKS];		
		
		// Reads bytes 16-23. Unlike the bit checks, nothing is caught here, so a response shorter
		// than 24 bytes throws to the caller.
		int startIndex = BYTE_16_TOTAL_TRACKS;
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = getByteValue(startIndex + i);
		}
		
		numOfTracks = ByteArrayConverter.getLongFromByteArray(bytes);
		
		return numOfTracks;
	}
    
}
