package com.ibm.ess.api.client.hyperswap;

/**
 * Title: Hyperswap Response elements.
 * This class implements the storage control response element
 */
public class HSRAElement {

	private int stepNumber;
	private short stepReturnCode;
	private short stepReasonCode;
	private short plxReturnCode;
	private short plxReasonCode;
	private int flags;
	private int ssidName;
	private int offsetExtTable;
	private byte[] fromNED;
	private byte[] toNED;
	private int reserved;

	/**
	 * Constructor to obtain the elements of the response from recPacket from
	 * the position of arrayOffset in the record packet array.
	 * @param recPacket the byte[] array from which to read
	 * @param arrayOffset the position in the array to read from
	 */
	public HSRAElement(byte[] recPacket,
				int arrayOffset) {
        // The element is a fixed 92 bytes: 4+2+2+2+2+4+4+4+32+32+4. A short array or negative
        // offset fails here with IllegalArgumentException rather than partway through the reads.
        if ((recPacket.length < (arrayOffset + 92)) || (arrayOffset < 0))
        {
            throw new IllegalArgumentException ("Invalid Array Index.");
        }

		// Field offsets from arrayOffset: step number 0, step codes 4 and 6, PLX codes 8 and 10,
		// flags 12, SSID 16, extension offset 20, from NED 24-55, to NED 56-87, reserved 88-91.
		int localArrayOffset = arrayOffset;

		stepNumber =
			ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(recPacket,
										   localArrayOffset);
		localArrayOffset = localArrayOffset + 4;
		stepReturnCode =
			ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(recPacket,
										  localArrayOffset);
        localArrayOffset = localArrayOffset + 2;
		stepReasonCode =
			ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(recPacket,
										  localArrayOffset);
        localArrayOffset = localArrayOffset + 2;

		plxReturnCode =
			ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(recPacket,
										  localArrayOffset);
        localArrayOffset = localArrayOffset + 2;
		plxReasonCode =
			ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(recPacket,
										  localArrayOffset);
        localArrayOffset = localArrayOffset + 2;
		flags = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(recPacket,localArrayOffset);
        localArrayOffset = localArrayOffset + 4;
		ssidName = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(recPacket,localArrayOffset);
        localArrayOffset = localArrayOffset + 4;
		offsetExtTable =
			ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(recPacket,
										   localArrayOffset);
        localArrayOffset = localArrayOffset + 4;
		// The NEDs are copied out of recPacket, so later changes to the packet do not affect them.
		// The getters hand out these arrays themselves, not copies.
		fromNED = new byte[32];
		System.arraycopy(recPacket, localArrayOffset,
				 fromNED, 0, fromNED.length);
        localArrayOffset = localArrayOffset +  fromNED.length;
		toNED = new byte[32];
		System.arraycopy(recPacket, localArrayOffset,
				 toNED, 0, toNED.length);
        localArrayOffset = localArrayOffset +  toNED.length;
		reserved =
			ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(recPacket,
										   localArrayOffset);
        // Leaves localArrayOffset at arrayOffset + 92, matching the length check.
        localArrayOffset = localArrayOffset + 4;
	} // END OF CONSTRUCTOR

    
    /**
	 * Returns the flags, 4 bytes long
     * @return the flags
     */
    public int getFlags() {
		return flags;
	}


    /**
	 * Returns the FromNED, 32 chars long
     * @return the fromNED
     */
    public byte[] getFromNED() {
		return fromNED;
	}


    /**
	 * Returns the Hex offset to maj/min record packet extension table, 
     * if any, zero otherwise.
     * @return the offsetExtTable
     */
    public int getOffsetExtTable() {
		return offsetExtTable;
	}


    /**
	 * Returns the plxReasonCode, 2 chars long
     * @return the plxReasonCode
     */
    public short getPlxReasonCode() {
		return plxReasonCode;
	}


    /**
	 * Returns the plxReturnCode, 2 chars long
     * @return the plxReturnCode
     */
    public short getPlxReturnCode() {
		return plxReturnCode;
	}


    /**
	 * Returns the Reserved, 4 chars long
     * @return the reserved
     */
    public int getReserved() {
		return reserved;
	}


    /**
	 * Returns the SsidName, 4 chars long
     * @return the ssidName
     */
    public int getSsidName() {
		return ssidName;
	}


    /**
	 * Returns the StepNumber, 4 chars long
     * @return the stepNumber
     */
    public int getStepNumber() {
		return stepNumber;
	}


    /**
	 * Returns the StepReasonCode, 2 chars long
     * @return the stepReasonCode
     */
    public short getStepReasonCode() {
		return stepReasonCode;
	}


    /**
	 * Returns the StepReturnCode, 2 chars long
     * @return the stepReturnCode
     */
    public short getStepReturnCode() {
		return stepReturnCode;
	}


    /**
	 * Returns the ToNED, 32 chars long
     * @return the toNED
     */
    public byte[] getToNED() {
		return toNED;
	}


    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("Step Number = ").append(stepNumber);
        // Shorts sign-extend before conversion, so a code of (short)0x8001 prints "ffff8001".
        sb.append(", Step Return Code = ").append(Integer.toHexString(stepReturnCode));
        sb.append(", Step Reason Code = ").append(Integer.toHexString(stepReasonCode));
		sb.append(", PLX Return Code = ").append(Integer.toHexString(plxReturnCode));
		sb.append(", PLX Reason Code = ").append(Integer.toHexString(plxReasonCode));
		sb.append(", flags = ").append(Integer.toHexString(flags));
		sb.append(", SSID name = ").append(Integer.toHexString(ssidName));
		sb.append(", Offset Ext Table = ").append(Integer.toHexString(offsetExtTable));
		sb.append(", From NED = ").append(byteArrayToHexArray(fromNED, fromNED.length));
		sb.append(", To NED = ").append(byteArrayToHexArray(toNED, toNED.length));
		// Reserved is printed in decimal, unlike the hex fields above.
		sb.append(", Reserved = ").append(reserved);
		return sb.toString();
	}

	// Helper function to convert a byte array to a hex string implied array.
	public static final String byteArrayToHexArray(byte[] prtbuf, int prtlen) {
        StringBuffer info = new StringBuffer("0x");
		String hexDigits = "0123456789ABCDEF";
		for (int j = 0; j < prtlen; j++) {
			// Masking before the shift drops sign extension: byte 0x9A (-102) & 0xF0 is 0x90, and
			// shifting gives 9.
			byte tensdigit = (byte) ((prtbuf[j] & 0xF0) >> 4);
			// % keeps the sign, so -102 % 16 is -6; the correction below makes it 10, giving 'A'.
			byte onesdigit = (byte) (prtbuf[j] % 16);
			// signed bytes to achieve 0-15 math...
			if (onesdigit < 0) {
				onesdigit = (byte) (16 + onesdigit);
			}
			info.append(hexDigits.charAt(tensdigit));
			info.append(hexDigits.charAt(onesdigit));
            if ((j % 4 == 3) && ((j+1) < prtlen)) info.append(" ");
		}
		return info.toString();
	} // END OF HELPER METHOD

} // END OF CLASS
