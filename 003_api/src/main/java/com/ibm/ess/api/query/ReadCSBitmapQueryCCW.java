/*
 * Lays out the bitmap-read request in a 44-byte (0x2C) buffer. Byte 6 holds suborder 0x45, byte 8
 * the bitmap type, and the cylinder group starts at byte 24; a target SSID and box name, when
 * given, go at bytes 12 and 14. The companion constructors first chain to the simpler ones and
 * then call setMultiTargetInformation, so their writes to byte 8 and to bytes 28 onward come last
 * and win. Encoding failures are logged and rethrown as CommandCreationException with the original
 * cause.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.ReadCSBitmapQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

public class ReadCSBitmapQueryCCW extends ReadSubSystemDataCCW
{

    private static final byte DSO_SUBORDER_BYTE_6 = 0x45;

    /**
     * 0x2C = 44 bytes, used by all constructors.
     */
    public static final int READ_CSBITMAP_QUERY_TRIM = 0x2C;

    private static final int BYTE_1 = 1;
    private static final int BYTE_6 = 6;
    private static final int BYTE_8_BITMAP_TYPE_REQUESTED = 8;
    private static final int BYTE_CYLINDER_GROUP_START_INDEX = 24;

    private static final int BYTE_COMPANION_LSS = 28;
    private static final int BYTE_COMPANION_VOL = 29; 
    private static final int BYTE_COMPANION_BOX_START_INDEX = 30;

    private final ReadCSBitmapQueryOptions bitmapType;

    public ReadCSBitmapQueryCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp, ReadCSBitmapQueryOptions bitmapType)
    {
        super(READ_CSBITMAP_QUERY_TRIM, options, deviceType, logicalSubsystem, volumeID);

        this.bitmapType = bitmapType;

        setByteValue(BYTE_6, DSO_SUBORDER_BYTE_6);
        setMultipleBytes(ByteArrayConverter.buildByteArrayFromInteger(cylGrp), BYTE_CYLINDER_GROUP_START_INDEX);

        // setQueryOptions ignores its argument and writes bitmapType.value into byte 8, so a null
        // bitmapType throws NullPointerException here.
        setQueryOptions(options);
    }

    public ReadCSBitmapQueryCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp, ReadCSBitmapQueryOptions bitmapType, 
            int companionVolID, int companionLSS, String companionBoxName) throws CommandCreationException
    {
        // The base constructor runs first, so byte 8 first gets the caller's type and is then
        // overwritten with 8 by setMultiTargetInformation. For example,
        // BITMAP_TYPE_FLASHCOPY_TARGET writes 7, then 8.
        this(options, deviceType, logicalSubsystem, volumeID, cylGrp, bitmapType);

        setMultiTargetInformation(companionVolID, companionLSS, companionBoxName);
    }

    public ReadCSBitmapQueryCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp,
            String targetBoxName, int targetSSID, ReadCSBitmapQueryOptions bitmapType) throws CommandCreationException
    {
        // The buffer is trimmed to 0x2C (44 bytes) so the companion bytes 28-39 fit.
        super(READ_CSBITMAP_QUERY_TRIM, options, deviceType, logicalSubsystem, volumeID);

        this.bitmapType = bitmapType;

        setByteValue(BYTE_6, DSO_SUBORDER_BYTE_6);
        // Sets bit 1 of byte 1, which only the target-box constructors do.
        setBitValue(BYTE_1, BYTE_1, true);
        try
        {
            setMultipleBytes(ByteArrayConverter.buildByteArrayFromInteger(cylGrp), BYTE_CYLINDER_GROUP_START_INDEX);
            // The target SSID starts at byte 12, and the box name is written from byte 14 with the
            // same 10 argument that the companion box name uses at byte 30.
            setSSIDBytes(targetSSID, 12);
            setBoxNameBytes(targetBoxName, 10, 14);
        }
        catch (UnsupportedEncodingException uee)
        {
            Logger.exception(this, "ReadCSBitmapQueryCCW", uee);
            throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
        }
        setQueryOptions(options);
    }

    public ReadCSBitmapQueryCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp,
            String targetBoxName, int targetSSID, ReadCSBitmapQueryOptions bitmapType,
            int companionVolID, int companionLSS, String companionBoxName) throws CommandCreationException
    {
        this(options, deviceType, logicalSubsystem, volumeID, cylGrp, targetBoxName, targetSSID, bitmapType);

        setMultiTargetInformation(companionVolID, companionLSS, companionBoxName);
    }

    private void setMultiTargetInformation(int volID, int LSS, String boxName) throws CommandCreationException
    {
        try
        {
            setByteValue(BYTE_8_BITMAP_TYPE_REQUESTED, ReadCSBitmapQueryOptions.BITMAP_TYPE_MULTI_TARGET_OOS.value);
            // The casts keep only the low 8 bits, so an LSS of 0x1A3 is written as 0xA3. The
            // companion LSS goes to byte 28 and the volume to byte 29.
            setByteValue(BYTE_COMPANION_LSS, (byte)LSS);
            setByteValue(BYTE_COMPANION_VOL, (byte)volID);
            setBoxNameBytes(boxName, 10, BYTE_COMPANION_BOX_START_INDEX);
        }
        catch (UnsupportedEncodingException uee)
        {
            Logger.exception(this, "ReadCSBitmapQueryCCW", uee);
            throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
        }
    }

    private void setQueryOptions(int[] options)
    {
        setByteValue(BYTE_8_BITMAP_TYPE_REQUESTED, bitmapType.value);
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
        return new ReadCSBitmapQueryResult(returnCode, responseData, bitmapType);
    }
}
