/*
 * Reads a subsystem response that describes possible Fibre Channel connections by slicing
 * fixed-offset fields out of the response bytes. The header holds a length word, a target-adapter
 * count, source and target WWNNs and a list of two-byte target port numbers. getPorts builds on
 * getTgtPorts and getMaxTgtAdapters, then walks one variable-length record per source port and
 * decodes each record's target bitmap into the port numbers it marks.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

import java.util.Vector;

public class FibrePortQueryResult extends ReadSubSystemDataResult {

	public static final int CHECK_SUCCESSFUL_POSSIBLE_CONNECTIONS_EXIST = 0;
	public static final int CHECK_SUCCESSFUL_NO_POSSIBLE_CONNECTIONS_EXIST = 1;
	public static final int PRIMARY_ADAPTER_OFFLINE = 2;
	public static final int PRIMARY_ADAPTER_DETECTED_LINK_FAILURE = 3;
	public static final int PRIMARY_ADAPTER_TOPOLOGY_IS_INVALID_FOR_PPRC = 4;
	public static final int PRIMARY_ADAPTER_DETECTED_ERRORS = 5;
	public static final int SECONDARY_WWNN_INVALID = 6;
	public static final int PRIMARY_ADAPTER_CHECK_TIMEOUT = 7;
	/**
	 * Byte offsets and widths of the header fields; the target port list begins at offset 24 and
	 * holds getMaxTgtAdapters() entries of PORT_LENGTH bytes each.
	 */
	private static final int INFO_LENGTH_LOCATION = 0;
	private static final int INFO_LENGTH_NUM_BYTES = 4;
	private static final int MAX_ADAPTERS_LOCATION = 6;
	private static final int MAX_ADAPTERS_NUM_BYTES = 2;
	private static final int SRC_WWNN_LOCATION = 8;
	private static final int SRC_WWNN_NUM_BYTES = 8;
	private static final int TGT_WWNN_LOCATION = 16;
	private static final int TGT_WWNN_NUM_BYTES = 8;
	private static final int TGT_PORTS_LOCATION = 24;
	private static final int PORT_LENGTH = 2;
	private static final int AVAIL_PORT_INFO_LENGTH = 6;


	/**
	 * Constructor {@code FibrePortQueryResult}
	 * 
	 * @param returnCode
	 * @param responseData
	 */
	public FibrePortQueryResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
		if (responseData.length > 0) {
		}
	}

	public int getInfoLength() {

		byte[] infoLength = new byte[INFO_LENGTH_NUM_BYTES];
		System.arraycopy(getResponseData(), INFO_LENGTH_LOCATION, infoLength,
				0, INFO_LENGTH_NUM_BYTES);

		// The four copied bytes produce a one-element int array, and its first element is the
		// length.
		int[] info = ByteArrayConverter.buildIntArrayFromByteArray(infoLength);

		return info[0];
	}

	public int getMaxTgtAdapters() {
		byte[] infoLength = new byte[MAX_ADAPTERS_NUM_BYTES];
		
		System.arraycopy(getResponseData(), MAX_ADAPTERS_LOCATION, infoLength,
				0, MAX_ADAPTERS_NUM_BYTES);
		return ByteArrayConverter.buildIntFromTwoBytes(infoLength);
		
	}

	public long getSourceWWNN() {

		getResponseData();
		byte[] newByteArray = new byte[SRC_WWNN_NUM_BYTES];

		System.arraycopy(getResponseData(), SRC_WWNN_LOCATION, newByteArray, 0,
				SRC_WWNN_NUM_BYTES);

		long longValue = ByteArrayConverter.getLongFromByteArray(newByteArray);

		return longValue;
	}

	public long getTargetWWNN() {
		byte[] newByteArray = new byte[TGT_WWNN_NUM_BYTES];

		System.arraycopy(getResponseData(), TGT_WWNN_LOCATION, newByteArray, 0,
				TGT_WWNN_NUM_BYTES);

		long longValue = ByteArrayConverter.getLongFromByteArray(newByteArray);

		return longValue;
	}

	public int[] getTgtPorts() {

		byte[] qdata = getResponseData();
		int tgtLocation = TGT_PORTS_LOCATION;
		// The count of target ports comes from the two bytes at offset 6; a count of zero yields
		// an empty array and the loop never runs.
		int maxTgtAdapters = getMaxTgtAdapters();
		
		int[] tgtPorts = new int[maxTgtAdapters];

		for (int i = 0; i < maxTgtAdapters; i++) {

			byte[] newByteArray = new byte[PORT_LENGTH];

			System.arraycopy(qdata, tgtLocation, newByteArray, 0, PORT_LENGTH);

			tgtPorts[i] = ByteArrayConverter.buildIntFromTwoBytes(newByteArray);

			tgtLocation = tgtLocation + PORT_LENGTH;

		}

		return tgtPorts;

	}

	/**
	 * Builds one FibrePort per source port. Each source record holds a two-byte port, a two-byte
	 * status and a target bitmap of tgtPortLength / 8 bytes, rounded up.
	 */
	public FibrePort[] getPorts() {

		byte[] qdata = getResponseData();

		int tgtLocation = TGT_PORTS_LOCATION;
		int[] tgtPorts = getTgtPorts();
		int tgtPortLength = tgtPorts.length;
		
		// Returning early here means no offset beyond the target port list is read when there are
		// no target ports.
		if (tgtPortLength ==0){
			return new FibrePort[0];
		}

		// Get the location to the number of available source ports
		int numSrcPortsLocation = tgtLocation + (tgtPortLength * PORT_LENGTH);

		byte[] numSrcPortBytes = new byte[PORT_LENGTH];
		System.arraycopy(qdata, numSrcPortsLocation, numSrcPortBytes, 0,
				PORT_LENGTH);

		int numSrcPorts = ByteArrayConverter
				.buildIntFromTwoBytes(numSrcPortBytes);
		
		int availablePortInfoLocation = numSrcPortsLocation + PORT_LENGTH;
		FibrePort[] fibrePorts = new FibrePort[numSrcPorts];
		// The two bytes after the count are skipped, so the first record starts four bytes past
		// the count; in the 3-port example that is offset 34, with port at 34, status at 36 and a
		// one-byte bitmap at 38, and the next record starts at 39.
		int srcPortInfoLocation = availablePortInfoLocation + PORT_LENGTH;
		for (int j = 0; j < numSrcPorts; j++) {

			byte[] srcPortBytes = new byte[PORT_LENGTH];
			System.arraycopy(qdata, srcPortInfoLocation, srcPortBytes, 0,
					PORT_LENGTH);
			int srcPort = ByteArrayConverter
					.buildIntFromTwoBytes(srcPortBytes);

			srcPortInfoLocation = srcPortInfoLocation + PORT_LENGTH;

			byte[] srcPortStatusBytes = new byte[PORT_LENGTH];
			System.arraycopy(qdata, srcPortInfoLocation, srcPortStatusBytes, 0,
					PORT_LENGTH);
			int srcPortStatus = ByteArrayConverter
					.buildIntFromTwoBytes(srcPortStatusBytes);
			
			//Determine the target ports
			Vector tgtsFound = new Vector();
			srcPortInfoLocation = srcPortInfoLocation + PORT_LENGTH;
			byte[] tgtPortsBytes = new byte[tgtPortLength];
			// The bitmap size is rounded up to whole bytes: 16 target ports give a 2-byte bitmap,
			// and 1 to 8 give 1 byte. Only that many bytes are copied; the rest of
			// tgtPortsBytes stays zero.
			int srcPortInfoIncrement = (tgtPortLength + Byte.SIZE - 1) / Byte.SIZE;
			System.arraycopy(qdata, srcPortInfoLocation, tgtPortsBytes, 0,
					srcPortInfoIncrement);
			int numberOfBitChecked =0;
			// The running bit counter numbers bits k*8+n, and each set bit selects the target port
			// at that index in getTgtPorts. The found list therefore holds port numbers rather
			// than bit positions.
			for (int k=0; k<tgtPortsBytes.length; k++){
				for (int n=0; n<Byte.SIZE; n++){
					if (ByteFunctions.checkBitValue(tgtPortsBytes[k], n)){
						tgtsFound.add(new Integer(tgtPorts[numberOfBitChecked]));
					}
					numberOfBitChecked++;
				}
			}
			
			fibrePorts[j] = new FibrePort(srcPort, srcPortStatus, convertToIntArray(tgtsFound));
			//Move the info location passed the zero's for the bit map
			 srcPortInfoLocation =  srcPortInfoLocation + srcPortInfoIncrement;
			
			
			
			
		}

		return fibrePorts;
	}
	
	/**
	 * Each element must be an Integer or the cast fails; an empty vector gives an empty array.
	 */
	public int[] convertToIntArray(Vector arr){
		int[] ret = new int[arr.size()];
		for (int i=0; i<arr.size(); i++){
			Integer arrInt = (Integer)arr.get(i);
			ret[i] = arrInt.intValue();
		}
		
		return ret;
	}
}
