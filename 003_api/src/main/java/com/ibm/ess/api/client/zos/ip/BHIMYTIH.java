package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 *  The structure of a TIH input header packet.
 *  
 *  The 60 byte header is followed by the input data.
 *  Header layout (byte offsets):
 *   0-2   eyecatcher "TIH"
 *   3     version
 *   4-7   total size
 *   8-11  function code
 *   12-15 output buffer size
 *   16-31 user token
 *   32-35 input buffer size
 *   36-37 input buffer offset
 *   52-59 function specific parameters
 */

public class BHIMYTIH implements InputPacket{
	/**
	 * Encoded as Cp1047 (EBCDIC), which uses one byte per character, so the eyecatcher fills bytes
	 * 0-2.
	 */
	public static final String EYECATCHER = "TIH";
	public static final int MINIMUM_INPUT_SIZE = 8;
	public static final byte VERSION = 1; 
	/**
	 * Input data always starts at this offset. The offset half word written for non-empty input
	 * must equal it.
	 */
	public static final int HEADER_SIZE = 60;
	public static final int USER_TOKEN_ARRAY_SIZE = 16;
	/**
	 * Read once when the class loads. toString logs at most this many leading bytes of the packet.
	 */
	private static final int MAX_LOG_LENGTH = BHIMYTIH.findMaxLogLength();
	
	/**
	 * getArray returns this same array, not a copy.
	 */
	private final byte[] array; //pre-sized to Header size and data size
	private final byte[] userTokenArray;
	private final boolean isBlocking;;
	private final int functionCode;
	
	/**
	 * Default constructor for BHIMYTIH with Input Buffer Size and Output Buffer Size being the same size
	 * 
	 * @param data - Data that needs to be sent to ZOS
	 * @param functionCode - ZOS Function Code
 	 * @param inputBufferSize - Number of bytes of data to be sent to ZOS, also used as the output buffer size
 	 * @param userTokenArray - User Token Array 16 Bytes
	 * @throws UnsupportedEncodingException
	 */
	public BHIMYTIH(byte[] data, int functionCode, int inputBufferSize, byte[] userTokenArray) throws UnsupportedEncodingException{
		
		// The output buffer size is set equal to the input size.
		this(data, functionCode, inputBufferSize, inputBufferSize, userTokenArray);
	}
	
	/**
	 * Constructor for BHIMYTIH with separate input and output buffer sizes
	 * 
	 * @param data - Data that needs to be sent to ZOS
	 * @param functionCode - ZOS Function Code
 	 * @param outputBufferSize - Buffer size used for output
 	 * @param inputBufferSize - Number of bytes of data to be sent to ZOS
 	 * @param userTokenArray - User Token Array 16 Bytes
	 * @throws UnsupportedEncodingException
	 */
	public BHIMYTIH(byte[] data, int functionCode, int outputBufferSize, int inputBufferSize, byte[] userTokenArray) throws UnsupportedEncodingException{
		// data must be non-null and hold at least inputBufferSize bytes. Bytes beyond
		// inputBufferSize are not sent.
		if (inputBufferSize > data.length){
			throw new IllegalArgumentException("Invalid size:" + inputBufferSize + ".  Expected at most:" + data.length);
		}
		
		this.functionCode = functionCode;
		// The size word holds this total; for example, 100 bytes of input give 160.
		array = new byte[HEADER_SIZE + inputBufferSize];
		
		int index=0;
		byte[] eyecatcher =  EYECATCHER.getBytes("Cp1047");
		System.arraycopy(eyecatcher, 0, array, index, eyecatcher.length);
		// Cp1047 is single byte, so the string length equals the encoded length.
		index += EYECATCHER.length();
		
		//One byte of version at byte 3
		array[index++]=1;
		
		//One Word (4 bytes) of size starting at byte 4
		byte[] sizeArray = ByteArrayConverter.buildByteArrayFromInteger(array.length);
		System.arraycopy(sizeArray, 0, array, index, sizeArray.length);
		index += sizeArray.length;
		
		this.isBlocking = isBlockingFunctionCode( functionCode );
		
		//One Word (4 bytes) of function code starting at byte 8
		byte[] functionCodeArray = ByteArrayConverter.buildByteArrayFromInteger(functionCode);
		System.arraycopy(functionCodeArray, 0, array, index, functionCodeArray.length);
		index += functionCodeArray.length;		

		//One Word (4 bytes) of Output Buffer size starting at byte 12
		byte[] outputSizeArray = ByteArrayConverter.buildByteArrayFromInteger( outputBufferSize );
		System.arraycopy(outputSizeArray, 0, array, index, outputSizeArray.length);
		index += outputSizeArray.length;
		
		
		// The token must be exactly 16 bytes so that the input size lands at byte 32.
		if (userTokenArray.length == USER_TOKEN_ARRAY_SIZE) {
			// The caller's array is kept by reference. Later changes to it show in getUserToken
			// but not in the packet bytes already copied.
			this.userTokenArray = userTokenArray;
			System.arraycopy(userTokenArray, 0, this.array, index, userTokenArray.length);
			index += userTokenArray.length; // total of 16 bytes - Bytes 16-31
		} else {
			throw new IllegalArgumentException("Invalid User Token Length.  Expected: " + USER_TOKEN_ARRAY_SIZE + " Found: " + userTokenArray.length);
		}
		
		
		// With no input, the size and offset words stay zero because new arrays are zero-filled.
		if (inputBufferSize > 0) {

			//One Word (4 bytes) of Input Buffer size starting at byte 32
			
			byte[] inputBufferSizeArray = ByteArrayConverter.buildByteArrayFromInteger( inputBufferSize );
			System.arraycopy(inputBufferSizeArray, 0, this.array, index, inputBufferSizeArray.length);
			index += 4;

			//Half Word (2 bytes) of input buffer offset starting at byte 36
			byte[] offset = ByteArrayConverter.buildTwoByteArrayFromInteger(HEADER_SIZE);
			// The offset of 60 equals HEADER_SIZE, which is where the data is copied below.
			System.arraycopy(offset, 0, array, index, offset.length); //next available bytes are "reserved" i.e. padding
			index += 2;
			
		}else {
			//Put Zeros For input size and offset
			index += 6;
		}
		
		// Bytes 38-51 are left zero. In both branches, 32 + 6 + 14 brings index to 52.
		index += 14;
		
		//Additional zos function specific parameters in bytes 52-59
		
		if(functionCode == 20){
			// Only function code 20 fills bytes 52-59; for every other code they stay zero.
			byte[] intervalTimeArray = ByteArrayConverter.buildByteArrayFromInteger( 1000 );
			System.arraycopy( intervalTimeArray, 0, array, index, intervalTimeArray.length);
			index += 4;
			
			byte[] maxPCIOutputBufferArray = ByteArrayConverter.buildByteArrayFromInteger( 246784 );
			System.arraycopy( maxPCIOutputBufferArray, 0, array, index, maxPCIOutputBufferArray.length);
			index += 4;	
		}	
		
		// The data is copied at the fixed offset 60, independent of index. A length of zero copies
		// nothing.
		System.arraycopy( data, 0, array, HEADER_SIZE, inputBufferSize);
	}

	/**
	 * Only 199 counts as blocking.
	 */
	private static boolean isBlockingFunctionCode( int functionCode ){
		boolean blocking;
		switch( functionCode ){
		case 199:
			blocking = true;
			break;
		default: blocking = false;
		}
		return blocking;
	}
	
	
	private static int findMaxLogLength(){
		final int DEFAULT = 100;
		
		//zosclient.properties
		Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
		
		int maxLogLength = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.BHIMYTIH.MAX_LOG_LENGTH", DEFAULT);
		return maxLogLength;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.zos.ip.InputPacket#getArray()
	 */
	@Override public byte[] getArray(){ return array; }
	
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Arrays shorter than MAX_LOG_LENGTH are logged whole; longer ones are cut to
		// MAX_LOG_LENGTH bytes.
		if (array.length < MAX_LOG_LENGTH){
			sb.append( "BHIMYTIH: " + ByteArrayConverter.buildCCWInfoString(array));	
		} else {
			byte[] tempHeader =new byte[MAX_LOG_LENGTH];
			System.arraycopy(array, 0, tempHeader, 0, tempHeader.length);
			sb.append( "BHIMYTIH: " + ByteArrayConverter.buildCCWInfoString( tempHeader) );
		}
		
		
		//For Debugging
		sb.append(", version:" + array[3]);
		
		// The fields below are read from fixed offsets under 60, which always lie inside the
		// array.
		byte[] size = new byte[4];
		System.arraycopy(array, 4, size, 0, size.length);
		sb.append(", size:" + ByteArrayConverter.buildIntegerFromByteArray( size ));
		
		byte[] functionCode = new byte[4];
		System.arraycopy(array, 8, functionCode, 0, functionCode.length);
		sb.append(", functionCode:" + ByteArrayConverter.buildIntegerFromByteArray( functionCode ));
		
		byte[] outputBufferSize = new byte[4];
		System.arraycopy(array, 12, outputBufferSize, 0, outputBufferSize.length);
		sb.append(", outputBufferSize:" + ByteArrayConverter.buildIntegerFromByteArray( outputBufferSize ));
		
		sb.append(", userToken:" + getUserToken());
		
		byte[] length = new byte[4];
		System.arraycopy(array, 32, length, 0, length.length);
		sb.append(", inputBufferSize:" + ByteArrayConverter.buildIntegerFromByteArray( length ));
		
		byte[] offset = new byte[2];
		System.arraycopy(array, 36, offset, 0, offset.length);
		sb.append(", offset:" + ByteArrayConverter.buildIntFromTwoBytes( offset ));
		     
		return sb.toString();
	}
	
	public UserToken getUserToken() {
		UserToken userToken = new UserToken(this.userTokenArray);
		return userToken;
	}

	/**
	 * True if this is potentially a long running blocking function code.
	 * @return
	 */
	public boolean isBlocking(){
		return this.isBlocking;
	}
	
	protected int getFunctionCode(){
		return this.functionCode;
	}

}
