package com.ibm.ess.api.query.result;

import com.ibm.csm.common.hw.results.ess.IReadFeatureCodesQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

import java.io.Serializable;

/***************************************************************************
 *  This class represents the result of a query for Feature
 * Codes supported on the subsystem - default ESS with PPRC copy services 
 * installed and active.<BR>
 * <P> An instance of this class will be provided in response to a query.</P>
 *
 *
**************************************************************************/
public class ReadFeatureCodesQueryResult extends ReadSubSystemDataResult implements Serializable, IReadFeatureCodesQueryResult
{
    private static final String SEPARATOR = ".";
    /**
     * The microcode level fills response bytes 0 to 7 as four two-byte fields: version, release,
     * maintenance release and fix.
     */
    private static final int MC_VERSION_START = 0;
    private static final int MC_VERSION_LENGTH = 2;
    private static final int MC_RELEASE_START = 2;
    private static final int MC_RELEASE_LENGTH = 2;
    private static final int MC_MAINTENANCE_RELEASE_START = 4;
    private static final int MC_MAINTENANCE_RELEASE_LENGTH = 2;
    private static final int MC_FIX_START = 6;
    private static final int MC_FIX_LENGTH = 2;
    /**
     * The PPRC function bits span bytes 24 to 31, ending where the FC function bytes begin at 32.
     * That gives 8 bytes, so PPRC bit numbers run 0 to 63.
     */
    private static final int PPRC_FUNCTIONS_BYTE_START = 24;
    private static final int FC_FUNCTIONS_BYTE_START = 32;
    private static final int BITS_PER_BYTE = 8;
    /**
     * Bit numbers below are counted from the start of the PPRC region, except the two change
     * recording bits.
     */
    private static final int MM_SESSIONS_CKD = 0;
    private static final int MM_SESSIONS_FB = 16;
    private static final int GM_SESSIONS_CKD = 4;
    private static final int GM_SESSIONS_FB = 18;
    private static final int MGM_SESSIONS = 13;
    private static final int GM_PAUSE_WITH_CONSISTENCY = 30;
    private static final int MULTI_GM_SESSIONS_PHASE_ONE_CKD = 2;
    private static final int MULTI_GM_SESSIONS_PHASE_ONE_FB = 3;
    private static final int ESE_PPRC_SECONDARY_BIT = 24;
    /**
     * These two are bit numbers in the FC region, read through isFCFeatureCodeBitEnabled rather
     * than the PPRC one.
     */
    private static final int CHANGE_RECORDING_TYPE2_CKD = 20;
    private static final int CHANGE_RECORDING_TYPE2_FB = 21;

    private static final long serialVersionUID = 1L;

    /**************************************************************************
     *  Create an instance of a ReadFeatureCodesQueryResult.
     * @param returnCode int value representing the CCW return code.
     * @param responseData byte array containing the response data from 
     * the query.
     *
     **************************************************************************/
    public ReadFeatureCodesQueryResult(int returnCode, byte[] responseData)
    {
        super(returnCode, responseData);
    }

    /** 
     *  Returns the microcode version number portion of the ESS Server
     *  microcode level.
     *
     *  @return An int value identifying the microcode version number portion
     *      of the ESS microcode level.
     *
     */
    public int getMicrocodeVersionNumber()
    {
        int result        = 0;
        byte[] byteArray  = new byte[MC_VERSION_LENGTH];
        // Reads bytes 0 and 1. Every microcode getter requires the response to hold at least 8
        // bytes.
        byteArray = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(MC_VERSION_START, MC_VERSION_LENGTH, getResponseData());
        result  = ByteArrayConverter.buildIntFromTwoBytes(byteArray);
        return result;
    }

    /** 
     *  Returns the microcode release number portion of the ESS Server
     *  microcode level.
     *
     *  @return An int value identifying the microcode release number portion
     *      of the ESS microcode level.
     *
     */
    public int getMicrocodeReleaseNumber()
    {
        int result        = 0;
        byte[] byteArray  = new byte[MC_RELEASE_LENGTH];
        byteArray = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(MC_RELEASE_START, MC_RELEASE_LENGTH, getResponseData());
        result  = ByteArrayConverter.buildIntFromTwoBytes(byteArray);
        return result;
    }

    /** 
     *  Returns the microcode maintenance release number portion of the ESS Server
     *  microcode level.
     *
     *  @return An int value identifying the microcode maintenance release number portion
     *      of the ESS microcode level.
     *
     */
    public int getMicrocodeMaintenanceReleaseNumber()
    {
        int result        = 0;
        byte[] byteArray  = new byte[MC_MAINTENANCE_RELEASE_LENGTH];
        byteArray = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(MC_MAINTENANCE_RELEASE_START, MC_MAINTENANCE_RELEASE_LENGTH, getResponseData());
        result  = ByteArrayConverter.buildIntFromTwoBytes(byteArray);
        return result;
    }

    /** 
     *  Returns the microcode fix portion of the ESS Server
     *  microcode level.
     *
     *  @return An int value identifying the microcode fix portion
     *      of the ESS microcode level.
     *
     */
    public int getMicrocodeFixNumber()
    {
        int result        = 0;
        byte[] byteArray  = new byte[MC_FIX_LENGTH];
        byteArray = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(MC_FIX_START, MC_FIX_LENGTH, getResponseData());
        result  = ByteArrayConverter.buildIntFromTwoBytes(byteArray);
        return result;
    }

    /**
     * Returns String representation of ESS firmware version.
     * @return String representation of ESS firmware version.
     */
    public String getVersionString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getMicrocodeVersionNumber()).append(SEPARATOR);
        sb.append(getMicrocodeReleaseNumber()).append(SEPARATOR);
        sb.append(getMicrocodeMaintenanceReleaseNumber()).append(SEPARATOR);
        sb.append(getMicrocodeFixNumber());

        return sb.toString();
    }

    /**
     * Determines whether MultipleGMPhaseOne is supported for CKD.
     * @return true if supported, false otherwise.
     */
    public boolean isMultipleGMPhaseOneSupportedCKD()
    {
        return isPPRCFeatureCodeBitEnabled(MULTI_GM_SESSIONS_PHASE_ONE_CKD);
    }

    /**
     * Determines whether MultipleGMPhaseOne is supported for FB.
     * @return true if supported, false otherwise.
     */
    public boolean isMultipleGMPhaseOneSupportedFB()
    {
        return isPPRCFeatureCodeBitEnabled(MULTI_GM_SESSIONS_PHASE_ONE_FB);
    }

    /**
     * Determines bit associated with ESE PPRC secondary
     * @return true if enabled, false otherwise.
     */
    public boolean isESERemoteCopyFeatureCodeEnabled()
    {
        return isPPRCFeatureCodeBitEnabled(ESE_PPRC_SECONDARY_BIT);
    }
    
    /**
     * Determines whether MM is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isMMSupported()
    {
        // Either the CKD bit or the FB bit is enough to report support.
        return isPPRCFeatureCodeBitEnabled(MM_SESSIONS_CKD) 
            || isPPRCFeatureCodeBitEnabled(MM_SESSIONS_FB);
    }

    /**
     * Determines whether GM is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isGMSupported()
    {
        // Either the CKD bit or the FB bit is enough to report support.
        return isPPRCFeatureCodeBitEnabled(GM_SESSIONS_CKD) 
            || isPPRCFeatureCodeBitEnabled(GM_SESSIONS_FB);
    }

    /**
     * Determines whether MGM is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isMGMSupported()
    {
        return isPPRCFeatureCodeBitEnabled(MGM_SESSIONS);
    }
    
    /**
     * Determines whether GM pause, with consistency, is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isGMPauseWithConsistencySupported()
    {
        return isPPRCFeatureCodeBitEnabled(GM_PAUSE_WITH_CONSISTENCY);
    }


    /**
     * Determines whether or not flagged bit in PPRC FUNCTIONS byte is enabled.
     * @param bitNumber bit number to be used for indexing into 
     * the PPRC function byte region of query response data.
     * @return true if enabled, false otherwise.
     */
    protected boolean isPPRCFeatureCodeBitEnabled(int bitNumber)
    {
        // The upper bound is (32 - 24) * 8 - 1 = 63. It keeps the read inside bytes 24 to 31, so a
        // PPRC bit number never lands in the FC bytes.
        if ((bitNumber < 0) || (bitNumber > (FC_FUNCTIONS_BYTE_START - PPRC_FUNCTIONS_BYTE_START) * BITS_PER_BYTE - 1))
        {
            throw new IllegalArgumentException("Specified bitNumber " + bitNumber + " out of range.");
        }
        // For example, bit 30 maps to byte 24 + 3 = 27 with bit index 30 % 8 = 6. Bit 24 maps to
        // byte 27 with bit index 0.
        int functionByteIndex = PPRC_FUNCTIONS_BYTE_START + bitNumber / BITS_PER_BYTE;
        int bitIndex = bitNumber % BITS_PER_BYTE;
        // get the PPRC function byte containing the requested bit
        byte pprcFunctionByte = getResponseData()[functionByteIndex];
        // The bit index is passed through unchanged, so bit order within the byte follows
        // ByteFunctions.checkBitValue.
        return ByteFunctions.checkBitValue(pprcFunctionByte, bitIndex);
    }
    
    /**
     * Determines whether or not, Soft Fence is enabled
     * @return true if enabled, false otherwise.
     */
    public boolean isSoftFenceEnabled()
    {
        // Reads byte 12 directly, outside both function regions, so it does not go through the
        // PPRC range check.
        return ByteFunctions.checkBitValue(getResponseData()[12], 6);
    }
    
    /**
     * Determines whether Multiple Target PPRC is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isMultiTargetSupported()
    {
        // PPRC bit 12 maps to byte 25 with bit index 4.
        return isPPRCFeatureCodeBitEnabled(12);
    }

    /**
     * Determines whether or not flagged bit in FC FUNCTIONS byte is enabled.
     * @param bitNumber bit number to be used for indexing into 
     * the FC function byte region of query response data.
     * @return true if enabled, false otherwise.
     */
    protected boolean isFCFeatureCodeBitEnabled(int bitNumber)
    {
        // The 63 limit covers the 8 FC bytes 32 to 39. Reading bit 63 needs a response of at least
        // 40 bytes.
        if ((bitNumber < 0) || (bitNumber > 63))
        {
            throw new IllegalArgumentException("Specified bitNumber " + bitNumber + " out of range.");
        }
        // For example, bit 20 maps to byte 32 + 2 = 34 with bit index 4, and bit 21 maps to byte
        // 34 with bit index 5.
        int functionByteIndex = FC_FUNCTIONS_BYTE_START + bitNumber / BITS_PER_BYTE;
        int bitIndex = bitNumber % BITS_PER_BYTE;
        // get the FC function byte containing the requested bit
        byte fcFunctionByte = getResponseData()[functionByteIndex];
        return ByteFunctions.checkBitValue(fcFunctionByte, bitIndex);
    }
    
    /**
     * Determines whether Multiple Incremental FlashCopy is supported.
     * @return true if supported, false otherwise.
     */
    public boolean isMultiIncrementalFCSupported()
    {
        // Either the CKD bit or the FB bit is enough to report support.
        return isFCFeatureCodeBitEnabled(CHANGE_RECORDING_TYPE2_CKD) 
        	|| isFCFeatureCodeBitEnabled(CHANGE_RECORDING_TYPE2_FB);
    }

}
