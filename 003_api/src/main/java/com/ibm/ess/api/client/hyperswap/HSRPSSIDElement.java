/*
 * Parses one 84-byte per-SSID entry of a HyperSwap response from a byte array at a given offset.
 * The constructor checks bounds, then reads two 32-byte token NEDs followed by integer and short
 * fields in a fixed order through ZOSHyperswapResponsePacket's static readers. swapArrayOffset is
 * only recorded here; the swap array list itself is attached afterwards via setSwapArray. Equality
 * and hash code depend on the from token NED alone.
 */
package com.ibm.ess.api.client.hyperswap;

import java.util.Arrays;
import java.util.List;

public class HSRPSSIDElement extends HSRPGenericElement {
	
	/**
	 * Base constructor for HyperSwap SSID element.
	 * @param hsrp
	 * @param arrayOffset - offset from which to begin parsing the array.
	 * 
	 */
	public HSRPSSIDElement(byte[] hsrp, int arrayOffset)
			throws IllegalArgumentException {
		// check length of array and offset
		if ((hsrp.length >= (arrayOffset + 84)) && (arrayOffset >= 0)) {
			
			int localArrayOffset = arrayOffset;
			
			// Layout relative to arrayOffset: from NED 0-31, to NED 32-63, ssidName 64,
			// swapArrayOffset 68, flags 72, return code 76, reason code 78, reserved 80-83. The
			// sum 32+32+4+4+4+2+2+4 = 84 matches the bounds check.
			fromTokenNED = new byte[32];
			// The NEDs are copied into new arrays, so later changes to hsrp do not affect this
			// element.
			System.arraycopy(hsrp, localArrayOffset, fromTokenNED, 0,
					fromTokenNED.length);
			localArrayOffset += fromTokenNED.length;
			
			toTokenNED = new byte[32];
			System.arraycopy(hsrp, localArrayOffset, toTokenNED, 0,
					toTokenNED.length);
			localArrayOffset += toTokenNED.length;
			
			ssidName = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			// The value is read as stored; this class does not follow it to parse the swap array.
			swapArrayOffset = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			flags = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			plxSSIDReturnCode = ZOSHyperswapResponsePacket
					.getShortFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 2;
			
			plxSSIDReasonCode = ZOSHyperswapResponsePacket
					.getShortFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 2;
			
			ssidReserved = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
		} else
			// throw exception here.
			throw new IllegalArgumentException("Invalid Array Index.");
	}
	
	public int getSsidReserved() {
		return ssidReserved;
	}
	
	/**
	 * These overrides return the same protected fields as the base getters, including the internal
	 * NED arrays themselves rather than copies.
	 */
	@Override
	public byte[] getFromTokenNED() {
		return fromTokenNED;
	}
	
	@Override
	public short getPlxSSIDReasonCode() {
		return plxSSIDReasonCode;
	}
	
	@Override
	public short getPlxSSIDReturnCode() {
		return plxSSIDReturnCode;
	}
	
	@Override
	public int getSsidName() {
		return ssidName;
	}
	
	@Override
	public List<HSRAElement> getSwapArray() {
		return swapArray;
	}
	
	@Override
	public int getSwapArrayOffset() {
		return swapArrayOffset;
	}
	
	@Override
	public byte[] getToTokenNED() {
		return toTokenNED;
	}
	
	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer("");

        sb.append("From Token NED = ").append(byteArrayToHexArray(fromTokenNED, fromTokenNED.length));
        sb.append(", To Token NED = ").append(byteArrayToHexArray(toTokenNED, toTokenNED.length));
        sb.append(", SSID Name = ").append(Integer.toHexString(ssidName));
        sb.append(", Swap Array Offset = ").append(Integer.toHexString(swapArrayOffset));
        sb.append(", Flags = ").append(Integer.toHexString(flags));
        // Integer.toHexString widens the short with its sign, so a code of -1 prints as ffffffff.
        sb.append(", PLX SSID Return Code = ").append(Integer.toHexString(plxSSIDReturnCode));
        sb.append(", PLX SSID Reason Code = ").append(Integer.toHexString(plxSSIDReasonCode));
        sb.append(", SSID reserved = ").append(Integer.toHexString(ssidReserved));
        if (swapArray != null)
        {
        	sb.append(", swapArray = ").append(swapArray.size());
        }
        
        return sb.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only fromTokenNED feeds the hash, matching equals. Two entries with the same from NED
		// but different codes are therefore equal and are treated as one key in a HashSet or
		// HashMap.
		result = prime * result + Arrays.hashCode(fromTokenNED);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means an HSRPPathElement with the same from NED is never equal to an
		// SSID element.
		if (getClass() != obj.getClass())
			return false;
		HSRPSSIDElement other = (HSRPSSIDElement) obj;
		if (!Arrays.equals(fromTokenNED, other.fromTokenNED))
			return false;
		return true;
	}
}
