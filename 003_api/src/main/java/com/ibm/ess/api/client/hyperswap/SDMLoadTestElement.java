/*
 * Maps one fixed 76-byte record of an SDM load test to and from Java fields, decoding strings as
 * the EBCDIC code page Cp1047. A caller can build it from a sequence number, ssid, lss and cca and
 * then call toByteArray to get the request bytes. It can also be parsed from a reply buffer, which
 * fills the return code, reason code, flags, UCB pointer, volser and subchannel set as well. The
 * byte constructor and toByteArray walk the same offsets, so a layout change has to be made in
 * both.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * One element of the return data for an SDM load test.
 *
 */
public class SDMLoadTestElement {

    /**
     * The byte constructor's offsets add up to this: 4 + 8 + 16 + 2 + 1 + 1 + 4 + 4 + 4 + 4 + 6 +
     * 2 + 1 + 3 + 16 = 76.
     */
    public static final int SDM_LOAD_TEST_ELEMENT_SIZE = 76;
    /**
     * Masks the high-order bit of returnFlags, which is also the int sign bit, so any negative
     * returnFlags value reports online.
     */
    public static final int SDM_LOAD_TEST_ONLINE_BIT = 0x80000000;

    private int boxNameLength;
    private String sequenceNumber;
    private short ssid;
    private byte lss;
    private byte cca;
    /**
     * Only the byte-array constructor sets this, and only when returnCode is 0; elements built
     * from components keep it false.
     */
    private boolean returnFieldsValid;
    private int returnFlags;
    private int returnCode;
    private int reasonCode;
    private int ucbPtr;
    private String volser;
    private byte subchannelSet;

    /**
     * SDMLoadTestElement constructor using individual components
     * All the other fields are filled in from a return buffer
     */
    public SDMLoadTestElement(String sequenceNumber, short ssid, byte lss, byte cca) {

        // Eight characters is the width of the sequence-number field that toByteArray right-aligns
        // the value into.
        if (sequenceNumber == null || sequenceNumber.length() > 8) {
            throw new IllegalArgumentException("Sequence number is null or too long");
        }

        this.returnFieldsValid = false;

        this.sequenceNumber = sequenceNumber;
        // The character count is used as a byte count when encoding, which holds because Cp1047 is
        // a single-byte charset.
        this.boxNameLength = this.sequenceNumber.length();
        this.ssid = ssid;
        this.lss = lss;
        this.cca = cca;

    }

    /**
     * SDMLoadTestElement constructor using byte array
     */
    public SDMLoadTestElement(byte[] fromByteArray) throws IllegalArgumentException, UnsupportedEncodingException {

        this.returnFieldsValid = false;

        // The length must match exactly, because every field below is read at a fixed offset.
        if (fromByteArray == null || fromByteArray.length != SDM_LOAD_TEST_ELEMENT_SIZE) {
            throw new IllegalArgumentException("Byte Array is null or wrong size");
        }

        int arrayOffset = 0;

        this.boxNameLength = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 4;                  // size of int
        if (boxNameLength > 8) {           // illegal sequence number length
            throw new IllegalArgumentException("Sequence number length is too long");
        }
        // The sequence number is right-aligned in an 8-byte field, so a length of 3 skips 5 bytes
        // and reads offsets 9 to 11; for any valid length the offset ends at 12.
        arrayOffset += (8 - boxNameLength);
        this.sequenceNumber = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(fromByteArray, arrayOffset, boxNameLength, "Cp1047");
        arrayOffset += boxNameLength;
        arrayOffset += 16;                 // skip rsrv1
        // The ssid sits at offset 28, after the 4-byte length, the 8-byte name field and the 16
        // reserved bytes.
        this.ssid = ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 2;                  // size of short
        lss = fromByteArray[arrayOffset];
        arrayOffset++;
        cca = fromByteArray[arrayOffset];
        arrayOffset++;
        returnFlags = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 4;                  // size of int
        returnCode = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 4;                  // size of int
        // A nonzero return code leaves the reply fields flagged invalid, although they are still
        // stored.
        if (returnCode == 0) {
            this.returnFieldsValid = true;
        }
        reasonCode = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 4;                  // size of int
        ucbPtr = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(fromByteArray, arrayOffset);
        arrayOffset += 4;                  // size of int
        // The volser is read from offsets 48 to 53.
        volser = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(fromByteArray, arrayOffset, 6, "Cp1047");
        arrayOffset += 6;                  // size of the volser
        arrayOffset += 2;                  // skip two bytes
        subchannelSet = fromByteArray[arrayOffset];
        arrayOffset++;
        arrayOffset += 3;                  // skip reserved
        // After this step the offset equals 76, which confirms the layout adds up to the full
        // element size.
        arrayOffset += 16;                 // skip last reserved
    }

    /**
     * Only the request part, offsets 0 to 31, is written; the bytes from returnFlags onward stay
     * zero because a new Java array is zero-filled, so reply fields are not carried over.
     */
    public byte[] toByteArray() throws UnsupportedEncodingException {

        byte[] buffer = new byte[SDM_LOAD_TEST_ELEMENT_SIZE];

        int arrayOffset = 0;

        byte[] tempBuffer = ByteArrayConverter.buildByteArrayFromInteger(this.boxNameLength);
        System.arraycopy(tempBuffer, 0, buffer, arrayOffset, tempBuffer.length);
        arrayOffset += tempBuffer.length;
        // The left padding of the 8-byte field stays as zero bytes, mirroring the skip the byte
        // constructor performs.
        arrayOffset += (8 - this.boxNameLength);   // 8-byte buffer for sequence number
        tempBuffer = sequenceNumber.getBytes("Cp1047");
        System.arraycopy(tempBuffer, 0, buffer, arrayOffset, this.boxNameLength);
        arrayOffset += this.boxNameLength;
        arrayOffset += 16;                         // skip rsrv1
        tempBuffer = ByteArrayConverter.buildTwoByteArrayFromInteger(this.ssid);
        System.arraycopy(tempBuffer, 0, buffer, arrayOffset, tempBuffer.length);
        arrayOffset += tempBuffer.length;
        buffer[arrayOffset] = this.lss;
        arrayOffset++;
        buffer[arrayOffset] = this.cca;
        arrayOffset++;

        return buffer;
    }

    public int getBoxNameLength() {
        return boxNameLength;
    }

    public byte getCca() {
        return cca;
    }

    public byte getLss() {
        return lss;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReturnFlags() {
        return returnFlags;
    }

    /**
     * For example, a returnFlags value of 0x80000001 gives true and 0x7FFFFFFF gives false.
     */
    public boolean isOnlineFlagSet() {
        return ((returnFlags & SDM_LOAD_TEST_ONLINE_BIT) != 0);
    }

    public int getSDM_LOAD_TEST_ELEMENT_SIZE() {
        return SDM_LOAD_TEST_ELEMENT_SIZE;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public short getSsid() {
        return ssid;
    }

    public byte getSubchannelSet() {
        return subchannelSet;
    }

    public int getUcbPtr() {
        return ucbPtr;
    }

    public String getVolser() {
        return volser;
    }

    public boolean isReturnFieldsValid() {
        return this.returnFieldsValid;
    }

    @Override
    public String toString() {

        // Elements built from components print zero for all reply fields and null for volser.
        StringBuffer sb = new StringBuffer("");
        sb.append("Sequence number = " + sequenceNumber);
        sb.append(", sequenceNumberLength = " + boxNameLength);
        sb.append(", ssid = " + ssid);
        sb.append(", lss = " + lss);
        sb.append(", cca = " + cca);
        sb.append(", isReturnFieldsValid = " + returnFieldsValid);
        sb.append(", isOnlineFlagSet = " + isOnlineFlagSet());
        sb.append(", returnFlags = " + returnFlags);
        sb.append(", returnCode = " + returnCode);
        sb.append(", reasonCode = " + reasonCode);
        sb.append(", subchannelSet = " + subchannelSet);
        sb.append(", ucbPtr = " + ucbPtr);
        sb.append(", volser = " + volser);

        return sb.toString();
    }

}
