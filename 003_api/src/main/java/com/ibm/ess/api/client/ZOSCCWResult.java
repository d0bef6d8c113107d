package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class acts as a 'holder' for a command issued on z/OS that may consist of
 * more than 1 ccw, collecting the return code and sense data for each ccw.
 * Communication notifies us that a ccw has been competed in the completeSequence method.
 * Once we have received all ccw return codes the result is set on the command information.
 **/
public class ZOSCCWResult {

	/** Stores the return codes sent back from the device driver */
	private int[] returnCodes;

	/** Sense data received for each ccw, indexed by cca */
	private ArrayList<Byte[]> senceDataArr;

	/** Command information that receives the result **/
	private CommandInformation commandInfo;

	/** When we add a command that will require multiple ccws we can indicate which have been received.
	    Not useful for a 1 ccw command **/
	private boolean[] ccwsReceived;

	/** zOS ID for this communication **/
	private int zosID;
	
	/** CCW identifier Buffer **/
	private int[] ccwIdBuffer;
	
	/** The type of command we are dealing with */
	private int resultType;
	
	/**
	 * Boolean value indicating whether this Result object relates to a command 
	 * @return boolean - true if this request was received as the result of a command
	 */
	boolean isCommand(){
		// resultType 1 is a command and 2 is a query. Any other value takes the unexpected branch
		// in completeSequence.
		return this.resultType == 1; 
	}
	
	/**
	 * Boolean value indicating whether this Result object relates to a query 
	 * @return boolean - true if this request was received as the result of a query
	 */
	private boolean isQuery(){
		return this.resultType == 2; 
	}
	
	/** The communication handler that will be used to perform the ccw interaction **/
	private ZOSSocketCommunicationHandler handler;
	/**
	 * Constructor for the ZOSCCWResult object
	 * @param nCCWs number of CCWs
	 * @param commInfo the Command Information that receives the result
	 * @param ccwBuffer CCW identifier buffer
	 * @param zosCmdID z/OS command id
	 * @param commandOrQuery the result type
	 * @param commHandler the communication handler
	 **/
	ZOSCCWResult(int nCCWs,
				 CommandInformation commInfo,
				 byte[] ccwBuffer,
				 int zosCmdID,
				 int commandOrQuery,
				 ZOSSocketCommunicationHandler commHandler) {
		handler = commHandler;
		commandInfo = commInfo;
		zosID  = zosCmdID;
		// Initalise the ccwsRecieved boolean flags
		ccwsReceived = new boolean[nCCWs];
		// ccwIdBuffer maps each zero-based sequence number to the cca used as index into
		// returnCodes and senceDataArr. Each cca must therefore lie in 0..255.
		ccwIdBuffer = ByteArrayConverter.buildIntArrayFromByteArray(ccwBuffer);
		for (int i=0; i<ccwsReceived.length; i++) {
			ccwsReceived[i] = false;
		}
		// Create and initalise the 256 sized return code array
		returnCodes = new int[256];

		// The list is pre-filled to 256 empty entries because ArrayList.set needs an existing
		// index. Slots that never receive sense stay empty.
		senceDataArr = new ArrayList<Byte[]>(0);
		for (int i=0; i<256; i++){
			senceDataArr.add(new Byte[0]);
		}
		
		resultType = commandOrQuery;
	}

/**
 * Indicate that a particular CCW sequence number has completed with the
 * supplied return code and data sense
 *
 * @param sequenceNumber
 * @param statusCode
 * @param senseData
 */
	void completeSequence(int sequenceNumber,
						  int statusCode,
						  byte[] senseData) {
		String METHOD_NAME = "completeSequence"; //$NON-NLS-1$
		// sequenceNumber is 1-based. A value of 0, or one above the CCW count, indexes outside the
		// arrays and throws.
		int zeroOriginSequenceNumber = sequenceNumber - 1;
		int cca = ccwIdBuffer[zeroOriginSequenceNumber];
		Logger.info(this,
					METHOD_NAME,
					"entry: Completed Seq "
					+	zeroOriginSequenceNumber
					+	", rc = "
					+	statusCode
					+	", cca = "
					+	cca
					+	", commandID "
					+	commandInfo.getCommandID()
					+	", datalen = "
					+	(senseData == null ? 0 : senseData.length));
		final int SENSE_SIZE = 32;
		int returnSize = SENSE_SIZE;
		// A repeated completion for the same sequence overwrites that cca's code and sense.
		this.ccwsReceived[zeroOriginSequenceNumber] = true;
		// Codes 0 and 900..1000 are kept as given. Any other code that comes with parsable
		// ControlUnitSense is replaced by its reason code. Unparsable sense keeps the original
		// code.
		if (statusCode != 0 && (statusCode < 900 || statusCode > 1000) && senseData != null ) {
			// Test for a standard sense header
			try {
				ControlUnitSense sd = new ControlUnitSense(senseData);
				statusCode = sd.getReasonCode();
			} catch (IllegalArgumentException e) {
				// not one of ours, just treat the senseData byte array as 32 bytes of offical sense
			} catch (UnknownSenseFormatException e) {
				// not one of ours, just treat the senseData byte array as 32 bytes of offical sense
			}
		}

		this.returnCodes[cca] = statusCode;
		if (senseData != null){
			senceDataArr.set(cca, getByteArray(senseData));
		}
		// The result is delivered only once every CCW has reported.
		if (isComplete()) {
			Logger.info(this, METHOD_NAME, "All ccws have been completed for this command: " + commandInfo.getCommandID() + ", and zosCmdId = " + this.zosID); //$NON-NLS-1$ //$NON-NLS-2$
			// All 256 slots are scanned, but only zero versus nonzero matters, because a nonzero
			// result is collapsed to 1 below.
			int highestErrorCode = 0;
			for (int i=0; i< returnCodes.length; i++){
				if (returnCodes[i] > highestErrorCode)
					highestErrorCode = returnCodes[i];
			}
			IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(this.handler.getZOSID());
			if (conn == null){
				Logger.error(this, METHOD_NAME, "conn is null: " + this.handler.getZOSID()); //$NON-NLS-1$
				return;
			}
			Map<Integer, CommandInformation> zosOutstandingCommandIds = ZOSConnectionManager.findConnectionByID(this.handler.getZOSID()).getZOSOutstandingCommandIds();
			synchronized (zosOutstandingCommandIds) {
				zosOutstandingCommandIds.remove(new Integer(this.zosID));
				byte[] sense = null;
				boolean queryResult = false;
				// For a command, the buffer holds 32 bytes per slot: 32 * 256 = 8192 bytes, with
				// slot i at offset 32 * i. A single-CCW query copies only the last completion's
				// sense, whole.
				if (isCommand() ) {
					sense = new byte[returnSize * returnCodes.length];
				} else if (isQuery() && this.ccwsReceived.length == 1) {
					returnSize = (senseData == null ? 0 : senseData.length);
					sense = new byte[returnSize];
					queryResult = true;
				} else {
					Logger.warn(this, METHOD_NAME, "Unexpected Result Type: " + this.resultType); //$NON-NLS-1$
					returnSize = (senseData == null ? 0 : senseData.length);
					sense = new byte[returnSize * returnCodes.length];
				}
				for (int i=0; i< returnCodes.length; i++){
					byte[] arr;
					if (!queryResult){
						arr = getbyteArray(senceDataArr.get(i));
					} else {
						arr = getbyteArray(senceDataArr.get(cca));
					}
					if (arr == null) {
						arr = new byte[0];
					}
					// if for some reason the result for this ESS-NI query does not
					// have completion sense, then just append the bytes of the return
					// code as an integer; this can be used to pass back the return
					// code from a configuration set operation
					if (returnCodes[i] > 0 && arr.length == 0) {
						arr = ByteArrayConverter.buildByteArrayFromInteger(returnCodes[i]);
					}
					// At most returnSize bytes are copied per slot. In command mode a 40-byte
					// sense keeps its first 32 bytes, and shorter sense leaves trailing zeros.
					System.arraycopy(arr, 0, sense, returnSize * i, Math.min(returnSize, arr.length));
					if (queryResult){
						break;
					}
				}
				if (highestErrorCode != 0) {
					highestErrorCode = 1;
				}
				commandInfo.setResultData(highestErrorCode, sense);
				// The command is dropped from the handler's map only after its result is set.
				this.handler.commandInfoMap.remove(Integer.valueOf(commandInfo.getCommandID()));

			}
			
			// The results map is cleared under its own lock, outside the outstanding-ids lock.
			Map<Integer, ZOSCCWResult> commandResultsMap = conn.getCommandResultsMap();

			synchronized (commandResultsMap) {
				commandResultsMap.remove(new Integer(this.zosID));
			}
		}
	}

	/**
	 * Converts a primitive byte array to a boxed Byte array
	 **/
	private Byte[] getByteArray(byte[] bytes){
		Byte[] arrBytes = new Byte[bytes.length];
		for (int i=0; i<bytes.length; i++){
			arrBytes[i] = new Byte(bytes[i]);
		}
		return arrBytes;
	}

	/**
	 * Converts a boxed Byte array to a primitive byte array
	 **/
	private byte[] getbyteArray(Byte bytes[]){
		byte[] arrBytes = new byte[bytes.length];
		for (int i=0; i<bytes.length; i++){
			arrBytes[i] = bytes[i].byteValue();
		}
		return arrBytes;
	}

	/**
	 * Return true only if all CCW's received so far is true
	 **/
	private boolean isComplete() {
		for (int i=0; i<this.ccwsReceived.length; i++) {
			if (this.ccwsReceived[i] == false) {
				return false;
			}
		}
		return true;
	}
}
