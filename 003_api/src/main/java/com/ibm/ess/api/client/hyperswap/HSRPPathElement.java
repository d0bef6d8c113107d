package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The constructor requires 84 bytes because the 8-byte union copy ends there: 32 + 32 + 4 + 4 + 4
 * + 8 = 84.
 */
public class HSRPPathElement extends HSRPGenericElement {
	
	final String DETACHED_PATH_NED = "dfsmsned";
	
	final byte[] detachedStringAsBytes = DETACHED_PATH_NED.getBytes();
	
	// Token NED as a string, used for finding detached paths whose token NED
	// contains the string "dfsmsned".
	final String pathNedAsString;
	
	// path information
	protected byte[] hsid_union;
	
	protected byte[] hsid_pathmap; // 01 Pathmap
	
	protected byte[] hsid_badpath; // 01

	// Attributes used for testing.
	private boolean locUseMock = false;

	/** ebcdic encoding. */
	private static final String EBCDIC_ENCODING = "Cp1047";
	
	/**
	 * Base constructor for HyperSwap path element.
	 * 
	 * @param hsrp
	 * @param arrayOffset
	 *            - offset from which to begin parsing the byte array.
	 */
	public HSRPPathElement(byte[] hsrp, int arrayOffset) throws IllegalArgumentException {
		
		// check length of array and offset
		if ((hsrp.length >= (arrayOffset + 84)) && (arrayOffset >= 0)) {
			
			// local offset is where we actually are in the array.
			int localArrayOffset = arrayOffset;
			
			fromTokenNED = new byte[32];
			System.arraycopy(hsrp, localArrayOffset, fromTokenNED, 0,
					fromTokenNED.length);
			localArrayOffset += fromTokenNED.length;

			// isLssAttached compares characters 8 to 16 of this string against DETACHED_PATH_NED.
			// A string shorter than 16 characters makes substring throw.
			pathNedAsString = ByteArrayConverter.buildByteArrayString(fromTokenNED);

			toTokenNED = new byte[32];
			System.arraycopy(hsrp, localArrayOffset, toTokenNED, 0,
					toTokenNED.length);
			localArrayOffset += toTokenNED.length;
			
			ssidName = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			// path data
			localArrayOffset += 4;
			
			flags = ZOSHyperswapResponsePacket
					.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			// the union overlays the path map and bad path bytes
			hsid_union = new byte[8];
			// This copy does not advance the offset. The path map and bad path below are the first
			// two bytes of these same 8 bytes.
			System.arraycopy(hsrp, localArrayOffset, hsid_union, 0,
					hsid_union.length);
			
			hsid_pathmap = new byte[1];
			System.arraycopy(hsrp, localArrayOffset, hsid_pathmap, 0,
					hsid_pathmap.length);
			localArrayOffset += hsid_pathmap.length;
			
			hsid_badpath = new byte[1];
			System.arraycopy(hsrp, localArrayOffset, hsid_badpath, 0,
					hsid_badpath.length);
			localArrayOffset += hsid_pathmap.length;
			
		} else {
			// throw exception here.
			throw new IllegalArgumentException("Invalid Array Index.");
		}
	}
	
	/**
	 * With mock mode on, a "Return190FlagFor.<from token NED>" key in zosclient.properties
	 * replaces the parsed flags. Otherwise the value read from the buffer is returned.
	 */
	@Override
	public int getFlags() {
		
		// code to allow for showing a different return code.
		final String METHOD = "getFlags()";

		// override behavior in zos processing.
		if (locUseMock)
		{
			// Start with the base key for selecting return code.
			String key = "com.ibm.ess.api.client.zos.Return190FlagFor." + ByteArrayConverter.buildByteArrayString(fromTokenNED);
			
			final String ZOSCLIENT_PROPERTY_FILE = "zosclient.properties";

			Properties props = PropertyReaderUtils.getProperty(ZOSCLIENT_PROPERTY_FILE);
			
			if (null != props && props.containsKey(key))
			{
				// Set the local flag to the value obtained from the property.
				final int value = PropertyReaderUtils.getProp(props, key, 0);
				Logger.debug(this, METHOD, "overriding return " + value);
				return value;
			}
		}
		
		
		return flags;
	}
	
	public String getDetachedPaths() {
		final String METHOD = "getDetachedPaths";

		String defaultPath = new String("0x----");
		// Each getFlags call may reread the properties file in mock mode, so the logged value and
		// the tested value come from separate reads.
		Logger.debug(this,  METHOD, "flags "+ getFlags());
		// The bad path byte is returned only when the flags equal exactly 0x80000000. Any other
		// bit set alongside the high bit gives the placeholder.
		if (getFlags() == Integer.MIN_VALUE)
			return String.format("0x%02x", hsid_badpath[0] & 0xFF);
		else
			return defaultPath;
	}
	
	/**
	 * This method, determines if a LSS is attached, given the token NED
	 * @return true if the LSS is attached
	 */
	public boolean isLssAttached() {
		final String METHOD = "isLSSAttached";

		// The high flag bit indicates that the path is not attached.
		// A detached device also contains the string "dfsmsned"
		// as part of the token NED string.

		// If the user chose to use the mock object, then see if there is a value override for returning a bad flag.
		if (locUseMock)
		{
			Logger.debug(this,  METHOD, "token ned " + ByteArrayConverter.buildByteArrayString(fromTokenNED));
			// Start with the base key for selecting return code.
			String key = "com.ibm.ess.api.client.zos.ReturnIsLSSAttached." + ByteArrayConverter.buildByteArrayString(fromTokenNED);
			
			final String ZOSCLIENT_PROPERTY_FILE = "zosclient.properties";

			Properties props = PropertyReaderUtils.getProperty(ZOSCLIENT_PROPERTY_FILE);
			
			if (null != props && props.containsKey(key))
			{
				// Set the local flag to the value obtained from the property.
				final boolean value = PropertyReaderUtils.getProp(props, key, true);
				Logger.debug(this, METHOD, "overriding return " + value);
				return value;
			}
		}
		
		// This tests the parsed flags field directly, so the Return190FlagFor override in getFlags
		// has no effect here. Only the ReturnIsLSSAttached key can override this result.
		if ((0x80000000 & this.flags) == 0x00000000)
		{
			// The pattern has no regex metacharacters, so this is an exact match of the 8
			// characters against "dfsmsned".
			if (!pathNedAsString.substring(8, 16).matches(DETACHED_PATH_NED))
			{
				return true;
			}
			else
			{
				return false;
			}
			
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * This method, given the token NED string will return the lss control unit.
	 * The format is <device type>.<sequence number><lss><cca>
	 * 
	 * @return lss information
	 *
	 * @exception UnsupportedEncodingException
	 */
	public String parseFromTokenNed()
			throws UnsupportedEncodingException {
		
		// ensure the parameter passed is the correct length.
		if (fromTokenNED.length != 32) {
			// The constructor always allocates 32 bytes, so this only trips if fromTokenNED is
			// reassigned elsewhere.
			throw new IllegalArgumentException(
					"NED parameter is incorrect length");
		}
		
		String boxName = "";
		int lss = 0;
		int cca = 0;
		
		// From Token Ned layout.
		// Offset 04 Device type in EBCDIC.
		// Offset 18 Device unique serial number in EBCDIC
		// Offset 30 One byte of LSS
		// Offset 31 One byte of CCA.
		
		// Offset 4
		// model(4:9) - The 6 char Device Type field
		byte[] deviceTypeBytes = new byte[6];
		System.arraycopy(fromTokenNED, 4, deviceTypeBytes, 0,
				deviceTypeBytes.length);
		// Bytes 4 to 9 of the token NED are decoded as EBCDIC. A device type made only of zeroes
		// becomes an empty string.
		String deviceType = removeLeadingZeroes(
				new String(deviceTypeBytes, EBCDIC_ENCODING));
		
		// Offset 18
		// serial(18:29) - The 12 char sequence number field
		byte[] sequenceNumberBytes = new byte[12];
		System.arraycopy(fromTokenNED, 18, sequenceNumberBytes, 0,
				sequenceNumberBytes.length);
		
		String sequenceNumber = removeLeadingZeroes(
				new String(sequenceNumberBytes, EBCDIC_ENCODING));
		
		// pad out the sequence number to a minimum of 5 bytes.
		while(sequenceNumber.length() < 5)
		{
			// Restores the minimum width after zero stripping, for example "123" becomes "00123".
			sequenceNumber = "0" + sequenceNumber;
		}
		boxName = deviceType + "." + sequenceNumber;
		
		// Offset 30 - storage LSS
		lss = ByteArrayConverter.convertByteToInt(fromTokenNED[30]);
		// Offset 31 - storage CCA
		cca = ByteArrayConverter.convertByteToInt(fromTokenNED[31]);
		
		// LSS and CCA are appended in decimal with no separator, for example an LSS of 18 and a
		// CCA of 5 give "...185".
		return boxName + lss + cca;
	}

	/**
	 * Called to set up and override behavior with zos processing.
	 * @param useMock
	 */
	public void setUseMock(final boolean useMock)
	{
		final String METHOD = "setUseMock";

		// Affects getFlags and isLssAttached, which consult zosclient.properties only while this
		// is true.
		this.locUseMock = useMock;
	}
	
	private String removeLeadingZeroes(String string) {
		// Strips every leading zero, so "000" becomes "".
		while (string.startsWith("0") && (string.length() >= 1))
			string = string.substring(1);
		return string;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");

        sb.append("From Token NED = ").append(byteArrayToHexArray(fromTokenNED, fromTokenNED.length));
        sb.append(", To Token NED = ").append(byteArrayToHexArray(toTokenNED, toTokenNED.length));
        sb.append(", SSID Name = ").append(Integer.toHexString(ssidName));
        sb.append(", Flags = ").append(Integer.toHexString(flags));
        sb.append(", Path map = ").append(Arrays.toString(hsid_pathmap));
        sb.append(", Bad Path = ").append(Arrays.toString(hsid_badpath));
        if(swapArray != null)
        {
        	sb.append(", swapArray = ").append(swapArray.size());
        }
        
        return sb.toString();
    }
	
	/**
	 * Hash and equality use only the from token NED, so elements that differ only in flags or path
	 * bytes collide in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(fromTokenNED);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HSRPPathElement other = (HSRPPathElement) obj;
		if (!Arrays.equals(fromTokenNED, other.fromTokenNED))
			return false;
		return true;
	}
}
