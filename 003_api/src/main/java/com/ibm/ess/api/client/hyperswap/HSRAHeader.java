/*
 * Parses the fixed 48-byte header of a HyperSwap response swap array from a byte array at a given
 * offset. The constructor checks the bounds and the EBCDIC eyecatcher, then reads a version byte,
 * three reserved bytes, three integer fields and a long in order, using
 * ZOSHyperswapResponsePacket's static readers. The rest of the class only exposes those values.
 * The volume pair list starts empty and is handed out by reference.
 */
package com.ibm.ess.api.client.hyperswap;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class HSRAHeader {
	
	private String eyecatcher; // 24 "HyperSwap Rsp Swap Array"
	
	private byte version; // 01
	
	private byte[] reserved; // 03
	
	private int swapArraySize; // 04 bytes
	
	private int extTable; // 04 bytes offset to extension table
	
	private int arrayEntries; // entries in this section.
	
	private long hsraReserved; // 08
	
	private List<HSRAElement> volumePairs;
	
	/**
	 * Constructor for a HyperSwap Response Array header element.
	 * 
	 * @param hsrp
	 * @param arrayOffset
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public HSRAHeader(byte[] hsrp, int arrayOffset)
			throws IllegalArgumentException, UnsupportedEncodingException {
		
		// Check the length of the passed array
		if ((hsrp.length >= (arrayOffset + 48)) && (arrayOffset >= 0)) {
			
			// local offset is where we actually are in the array.
			int localArrayOffset = arrayOffset;
			
			// The eyecatcher is decoded from Cp1047 (EBCDIC), so the check below compares text,
			// not raw bytes. The 48 in the bounds check is 24 eyecatcher + 1 version + 3 reserved
			// + 4 + 4 + 4 + 8 bytes.
			eyecatcher = ZOSHyperswapResponsePacket
					.buildStringFromPortionOfByteArray(hsrp,
							localArrayOffset,
							"HyperSwap Rsp Swap Array".length(),
							"Cp1047");
			localArrayOffset += "HyperSwap Rsp Swap Array".length();
			if (!"HyperSwap Rsp Swap Array"
					.equals(eyecatcher)) {
				throw new IllegalArgumentException("HSRA eyecatcher not found");
			}
			
			// Relative to arrayOffset, the fields sit at: version 24, reserved 25-27,
			// swapArraySize 28, extTable 32, arrayEntries 36, hsraReserved 40-47. Every read
			// therefore stays inside the 48 bytes checked above.
			version = hsrp[localArrayOffset];
			localArrayOffset++;
			
			reserved = new byte[3];
			// Copying into a new array means later changes to hsrp do not alter reserved.
			System.arraycopy(hsrp, localArrayOffset, reserved, 0,
					reserved.length);
			localArrayOffset += reserved.length;
			
			swapArraySize = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			// The list is allocated empty here, and nothing in this class adds entries.
			// getVolumePairs returns this same list object, so anything added through it shows in
			// toString's size.
			volumePairs = new LinkedList<HSRAElement>();
			
			extTable = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			arrayEntries = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			hsraReserved = ZOSHyperswapResponsePacket
					.getLongFromPortionOfByteArray(hsrp, localArrayOffset);
			// localArrayOffset ends at arrayOffset + 48 but is not kept, since the header length
			// is fixed.
			localArrayOffset += 8;
		} else {
			// throw exception here.
			throw new IllegalArgumentException("Invalid Array Index.");
		}
	}
	
	public int getArrayEntries() {
		return arrayEntries;
	}
	
	public int getExtTable() {
		return extTable;
	}
	
	public String getEyecatcher() {
		return eyecatcher;
	}
	
	public long getHsraReserved() {
		return hsraReserved;
	}
	
	public byte[] getReserved() {
		return reserved;
	}
	
	public int getSwapArraySize() {
		return swapArraySize;
	}
	
	public byte getVersion() {
		return version;
	}
	
	public List<HSRAElement> getVolumePairs() {
		return volumePairs;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");

        sb.append("Eyecatcher = ").append(eyecatcher);
        // The numbers are printed as hex without a 0x prefix.
        sb.append(", Version = ").append(Integer.toHexString(version));
        sb.append(", Swap Array Size = ").append(Integer.toHexString(swapArraySize));
        sb.append(", Ext Table = ").append(Integer.toHexString(extTable));
        sb.append(", Array Entries = ").append(Integer.toHexString(arrayEntries));
        sb.append(", Ext Table = ").append(Integer.toHexString(extTable));
        sb.append(", HSRA Reserved = ").append(Long.toHexString(hsraReserved));
        if(volumePairs != null)
        {
        	sb.append(", Volume Pairs Size = ").append(volumePairs.size());
        }
        
        return sb.toString();
    }
}
