/*
 * Holds the fields shared by the per-SSID and per-path entries of a HyperSwap response: the from
 * and to token NEDs, SSID name, swap array offset, flags and return/reason codes. Subclass
 * constructors fill these protected fields from the response bytes. The swap array list is
 * attached later through setSwapArray, and byteArrayToHexArray formats raw bytes for subclass
 * toString output.
 */
package com.ibm.ess.api.client.hyperswap;

import java.util.List;

public abstract class HSRPGenericElement {
	
	protected List<HSRAElement> swapArray;
	
	protected byte[] fromTokenNED;
	
	protected byte[] toTokenNED;
	
	protected int ssidName;
	
	// offset of the swap array.
	protected int swapArrayOffset;
	
	protected int flags;
	
	protected short plxSSIDReturnCode;
	
	protected short plxSSIDReasonCode;
	
	protected int ssidReserved;
	
	/**
	 * @param swapArray
	 *            the swapArray to set
	 */
	public void setSwapArray(List<HSRAElement> swapArray) {
		this.swapArray = swapArray;
	}
	
	public byte[] getFromTokenNED() {
		return fromTokenNED;
	}
	
	public short getPlxSSIDReasonCode() {
		return plxSSIDReasonCode;
	}
	
	public short getPlxSSIDReturnCode() {
		return plxSSIDReturnCode;
	}
	
	public int getSsidName() {
		return ssidName;
	}
	
	public List<HSRAElement> getSwapArray() {
		return swapArray;
	}
	
	/**
	 * @return the swapArrayOffset
	 */
	public int getSwapArrayOffset() {
		return swapArrayOffset;
	}
	
	public byte[] getToTokenNED() {
		return toTokenNED;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public static final String byteArrayToHexArray(byte[] prtbuf, int prtlen) {
		StringBuffer info = new StringBuffer("0x");
		String hexDigits = "0123456789ABCDEF";
		for (int j = 0; j < prtlen; j++) {
			// Example for byte 0xAB (-85): (-85 & 0xF0) >> 4 = 10 gives 'A'. Then -85 % 16 = -5,
			// plus 16 = 11, gives 'B'. prtlen must not exceed prtbuf.length.
			byte tensdigit = (byte) ((prtbuf[j] & 0xF0) >> 4);
			byte onesdigit = (byte) (prtbuf[j] % 16);
			if (onesdigit < 0) {
				onesdigit += 16;
			}
			info.append(hexDigits.charAt(tensdigit));
			info.append(hexDigits.charAt(onesdigit));
			// A space follows every fourth byte except the last, so eight bytes print as
			// 0x01020304 05060708.
			if (((j % 4) == 3) && ((j + 1) < prtlen))
				info.append(" ");
		}
		
		return info.toString();
	}
}
