/*
 * Wraps a 56-byte reply header read from z/OS and decodes its fields when asked. The constructor
 * accepts only an exact-size array that starts with the EBCDIC eyecatcher, so any payload is
 * attached afterwards through setData; SocketReaderThread reads the header, asks
 * getNumAdditionalBytes how much follows, and stores those bytes here. Each getter copies its
 * slice out of the wrapped array, which is kept without copying, and converts it through
 * ByteArrayConverter.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 *  The structure of a TOH output header packet.
 *  
 *  The 56 byte header may be followed by additional data,
 *  which is set separately through setData.
 */

public class BHIMYTOH{
	private static final String EYECATCHER = "TOH";
	public static final int HEADER_SIZE = 56;
	/**
	 * Read once at class load from zosclient.properties with 100 passed as the fallback; it caps
	 * how many header and data bytes toString dumps.
	 */
	private static final int MAX_LOG_LENGTH = BHIMYTOH.findMaxLogLength();
	
	private final byte[] array; //sized to the header size
	
	private final int VERSION_START = 3;
	private final int SIZE_START = 4;
	private final int FUNCTION_CODE_START = 8;
	private final int USER_TOKEN_START = 12;
	private final int RETURN_CODE_START = 28;
	private final int REASON_CODE_START = 32;
	private final int BUFFER_SIZE_START = 36;
	private final int BUFFER_OFFSET_START = 38;

	public BHIMYTOH(byte[] array) throws UnsupportedEncodingException{
		// The eyecatcher is compared first, and the exact-length rule then rejects both shorter
		// and longer arrays, so a 60-byte array with a correct eyecatcher still fails here.
		this.array = array;
		this.validateEyeCatcher();
		this.validateSize();
	}
	
	private void validateSize(){
		int size = this.array.length;
		if (BHIMYTOH.HEADER_SIZE != size ){
			throw new IllegalArgumentException( "Unexpected size Expected: " + BHIMYTOH.HEADER_SIZE + " but found: " + size );
		}
	}
	
	private void validateEyeCatcher() throws UnsupportedEncodingException{
		// Encodes "TOH" in code page 1047 and compares it byte by byte with the start of the
		// array; the first mismatch reports its index and both byte values.
		byte[] eyecatcherArray = BHIMYTOH.EYECATCHER.getBytes("Cp1047");
		for (int i=0; i<eyecatcherArray.length; i++){
			if (eyecatcherArray[i] != this.array[i]){
				throw new IllegalArgumentException( "Unexpected Value at index " + i + " Expected: " + eyecatcherArray[i] + " but found: " + this.array[i] );
			}
		}
	
	}
	
	/**
	 * One byte of version at byte 3
	 * @return
	 */
	public int getVersion(){
		return ByteArrayConverter.convertByteToInt( array[3] );
	}
	
	/**
	 * 16 bytes of user token starting at byte 12
	 * @return
	 */
	public UserToken getUserToken() {
		byte[] userTokenBytes = new byte[ 16 ];
		System.arraycopy(array, USER_TOKEN_START, userTokenBytes, 0, 16);
		
		
		UserToken userToken = new UserToken( userTokenBytes );
		return userToken;
	}
	
	/**
	 * One Word (4 bytes) of size starting at byte 4
	 * @return
	 */
	public int getSize(){
		byte[] sizeByteArray = new byte[ 4 ];
		System.arraycopy(array, SIZE_START, sizeByteArray, 0, sizeByteArray.length);
		return ByteArrayConverter.buildIntFromByteArray(sizeByteArray);
	}

	public int getFunctionCode(){
		byte[] functionCodeByteArray = new byte[ 4 ];
		System.arraycopy(array, FUNCTION_CODE_START, functionCodeByteArray, 0, functionCodeByteArray.length);
		return ByteArrayConverter.buildIntFromByteArray(functionCodeByteArray);
	}
	
	public int getReturnCode(){
		byte[] returnCodeByteArray = new byte[ 4 ];
		System.arraycopy(array, RETURN_CODE_START, returnCodeByteArray, 0, returnCodeByteArray.length);
		return ByteArrayConverter.buildIntFromByteArray(returnCodeByteArray);
	}
	
	public int getReasonCode(){
		byte[] reasonCodeByteArray = new byte[ 4 ];
		System.arraycopy(array, REASON_CODE_START, reasonCodeByteArray, 0, reasonCodeByteArray.length);
		return ByteArrayConverter.buildIntFromByteArray(reasonCodeByteArray);
	}
	
	public int getBufferSize(){
		byte[] bufferSizeByteArray = new byte[ 4 ];
		System.arraycopy(array, BUFFER_SIZE_START, bufferSizeByteArray, 0, bufferSizeByteArray.length);
		return ByteArrayConverter.buildIntFromByteArray(bufferSizeByteArray);
	}
	
	public int getBufferOffset(){
		byte[] bufferOffsetByteArray = new byte[ 2 ];
		System.arraycopy(array, BUFFER_OFFSET_START, bufferOffsetByteArray, 0, bufferOffsetByteArray.length);  //Output Buffer Offset
		return ByteArrayConverter.buildIntFromTwoBytes(bufferOffsetByteArray);
	}
	
	public int getNumAdditionalBytes(){
		// The size field counts header plus payload, so a size of 156 gives 100 extra bytes and 56
		// gives zero; a size below 56 gives a negative count, which the reader treats as no data.
		return this.getSize() - BHIMYTOH.HEADER_SIZE;
	}

	/**
	 * Starts empty, so hasData is false until setData stores a non-empty array; that array is kept
	 * as given.
	 */
	private byte[] data = new byte[0];
	
	public boolean hasData(){
		return data.length > 0;
	}
	
	public byte[] getData(){ return this.data; }
	
	public void setData( byte[] data ) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// With the default limit of 100 the whole 56-byte header is dumped; a configured limit at
		// or below 56 dumps only the first MAX_LOG_LENGTH header bytes.
		if (array.length < MAX_LOG_LENGTH){
			sb.append( "BHIMYTOH: " + ByteArrayConverter.buildCCWInfoString(array));	
		} else {
			byte[] tempHeader =new byte[MAX_LOG_LENGTH];
			System.arraycopy(array, 0, tempHeader, 0, MAX_LOG_LENGTH);
			sb.append( "BHIMYTOH: " + ByteArrayConverter.buildCCWInfoString( tempHeader) );
		}
		
		// The payload is dumped in full when it is below the limit and is otherwise cut to its
		// first MAX_LOG_LENGTH bytes, so 300 data bytes show only 100 by default.
		if ( !this.hasData()){
			sb.append( "data: "); 
		} else if ( this.data.length < MAX_LOG_LENGTH ){
			sb.append( "data: " + ByteArrayConverter.buildCCWInfoString(data));
		} else {
			byte[] tempData =new byte[MAX_LOG_LENGTH];
			System.arraycopy(data, 0, tempData, 0, MAX_LOG_LENGTH);
			sb.append( "data: " + ByteArrayConverter.buildCCWInfoString(tempData));
		}
			

		sb.append(
				  "Version:" + this.getVersion()
				+ ", userToken:" + this.getUserToken()
				+ ", size:" + this.getSize()
				+ ", functionCode:" + this.getFunctionCode()
				+ ", returnCode:" + this.getReturnCode()
				+ ", reasonCode:" + this.getReasonCode()
				+ ", bufferSize:" + this.getBufferSize()
				+ ", bufferOffset:" + this.getBufferOffset()
				+ ", numAdditionalBytes:" + this.getNumAdditionalBytes() );
		
		return sb.toString();
	}
	
	private static int findMaxLogLength(){
		final int DEFAULT = 100;
		
		//zosclient.properties
		Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
		
		int maxLogLength = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.BHIMYTOH.MAX_LOG_LENGTH", DEFAULT);
		return maxLogLength;
	}
}
