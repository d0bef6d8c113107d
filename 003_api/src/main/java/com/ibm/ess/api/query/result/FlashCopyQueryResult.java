package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

/**
 * Result of a FlashCopy query. A 16-byte header is read as four ints (0 entry count, 2
 * relationship count, 3 continuation track), followed by fixed-size entries.
 */
public final class FlashCopyQueryResult extends ReadSubSystemDataResult{
	private final int[] ccwInt;
	private FlashCopyRelationship[] fcRelationships = null;  
	private boolean isRelationshipsCreated = false;
	
	private static final int HEADER_PORTION_LENGTH = 16;
	private static final int MIN_LENGTH = 5;
	private static final int ENTRIES_SIZE_BYTE = 4;
	
	public FlashCopyQueryResult(int returnCode, byte[] responseData){
		super(returnCode);

		// Trimmed before the header is read, so the stored data ends at the last entry.
		responseData = trimToCorrectLength(returnCode, responseData);
		setResponseData(responseData);
		
		byte[] ccwIntBytes = new byte[HEADER_PORTION_LENGTH];
		// A response shorter than 16 bytes is zero-padded, so missing header ints read as 0.
		System.arraycopy(responseData, 0, ccwIntBytes, 0, Math.min(ccwIntBytes.length, responseData.length));
		
		ccwInt = ByteArrayConverter.buildIntArrayFromByteArray(ccwIntBytes); 
		
		// The array is sized from the entry count only on return code 0; otherwise it is empty.
		if(returnCode == 0)
			fcRelationships = new FlashCopyRelationship[getNumOfEntriesExtents()]; // array of refined data
		else
			fcRelationships = new FlashCopyRelationship[0];
		 
	}

	/**
	 * Truncates from byte array the unusable bytes, resulting byte array contains usable/required data.
	 * @param returnCode
	 * @param responseData
	 * @return byte[] trimmed byte array
	 */
	protected static byte[] trimToCorrectLength(int returnCode, byte[] responseData) {
		// At least 5 bytes are needed to read the count (bytes 0-3) and the entry size (byte 4).
		if(returnCode == 0 && responseData != null && responseData.length >= MIN_LENGTH){
			//bytes 0-3 : number of entries
			byte[] entriesBytes = new byte[ENTRIES_SIZE_BYTE];
			System.arraycopy(responseData, 0, entriesBytes, 0, entriesBytes.length);
			
			//byte 4: size of each entry in bytes
			int entriesSize = ByteArrayConverter.convertByteToInt(responseData[ENTRIES_SIZE_BYTE]);
			int entriesCount = ByteArrayConverter.buildIntFromByteArray(entriesBytes);
			
			// For example, 3 entries of 40 bytes give 136. A longer response is cut to 136 bytes
			// and a shorter one is kept whole.
			int size = (entriesSize*entriesCount) + HEADER_PORTION_LENGTH; //entries plus the header
			if(size < responseData.length){
				byte[] trimmedResponseData = new byte[size]; //creates a byte array with new length
				
				System.arraycopy(responseData, 0, trimmedResponseData, 0, size);//retain data for only new length
				
				return trimmedResponseData;
			}else{
				return responseData;
			} 
			
		}else{
			return responseData;
		}
	}

	/**
	 * Whether the returned data is truncated (bit 0 of byte five).
	 * 
	 * @return true if the data-truncated bit is set
	 */
	public boolean isDataTruncated() {
		byte byteFive = getByteValue(5);
		
		return ByteFunctions.checkBitValue(byteFive, 0);
		
	}
	
	/**
	 * Unlike the other byte-five flags, this returns false instead of throwing when the response
	 * has fewer than 6 bytes.
	 */
	public boolean isDataInAccessible(){
		final String METHOD = "isDataInAccessible";
		try{
			byte byteFive = getByteValue(5);
			return ByteFunctions.checkBitValue(byteFive, 1);
			
		}catch(ArrayIndexOutOfBoundsException aobe){
			Logger.exception(this, METHOD, aobe);
			return false;
		}
		
	}
	
	/**
	 * 
	 * @return true -if phase one FCRelationships exist
	 */
	public boolean isPhaseOneFCRelationShip(){
		byte byteFive = getByteValue(5);
		
		return ByteFunctions.checkBitValue(byteFive, 3);
		
	}
	
	/**
	 * 
	 * @return whether the volume for which this query is performed is a volume
	 * to which a FlashCopy relationship is connected.
	 */
	public boolean isFCTarget(){
		byte byteFive = getByteValue(5);
		
		return ByteFunctions.checkBitValue(byteFive, 4);
	}
	
	/**
	 *  @return true -if long busy condition is detected
	 */	
	public boolean isLongBusy(){
		byte byteFive = getByteValue(5);
		
		return ByteFunctions.checkBitValue(byteFive, 5);
	}
	
	/**
	 * Number of entries returned per call, 
	 * can be different if return code <> 0
	 * 
	 * @return the number of entries
	 */
	public int getNumOfEntriesExtents(){
		return ccwInt[0];
	}
	
	/**
	 * the number of FlashCopy relationships for which a source or target
	 * extent is on the volume for which information is being requested
	 * @return the number of relationships, 0 if the return code is not 0
	 */
	public int getNumOfFCRelationships(){
		if(getReturnCode() != 0)
			return 0;
		else{	
			int numOfFCRela = ccwInt[2];
		
			return numOfFCRela;
		}
	}
		
	public int getContinuationTrack(){
		return ccwInt[3]; 
	}
	
	/**
	 * Each relationship gets the whole response plus its index and reads its own entry from it.
	 */
	private void buildFCRelationshipObject(){
		int lengthOfRelationshipsArray = fcRelationships.length;
		if(getResponseData() == null){
			System.out.println(" responseData are null");
			return;
		}
		
		for(int i=0;i < lengthOfRelationshipsArray; i++){
			fcRelationships[i] = new FlashCopyRelationship(getResponseData(), i); 	
		}
	}

	/**
	 * 
	 * @return an array containing refined data
	 */
	public FlashCopyRelationship[] getRelationships(){
		// Built on the first call only; later calls return the same array.
		if(!isRelationshipsCreated){
			buildFCRelationshipObject();
			isRelationshipsCreated = true;
		}
		
		return fcRelationships;
	}
	
	protected final byte getByteValue(int byteLocation) {
		return getResponseData()[byteLocation];
	}
}
