package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class LoginPacket implements InputPacket {
	public static final String EYECATCHER = "TLH";
	public static final int VERSION=1;
	/**
	 * 3+1+4+4+16 = 28 bytes, then five 8-byte fields reach 68, and the 256-byte host name ends at
	 * 324.
	 */
	public static final int HEADER_SIZE = 324;
	public static final int USER_TOKEN_ARRAY_SIZE = 16;
	public static final int MAX_USERNAME_LENGTH = 8;
	public static final int MAX_PASSWORD_LENGTH = 8;
	public static final int GROUP_LENGTH = 8;
	public static final int SEC_LABEL_LENGTH = 8;
	public static final int HOSTNAME_LENGTH = 256;
	
	
	/**
	 * Fixed at HEADER_SIZE, so the size word is always 324.
	 */
	private byte[] array=new byte[HEADER_SIZE];
	
	/**
	 * LoginPacket constructor
	 * @param username - RACF User ID
	 * @param password - RACF User Password
	 * @param userToken - Unique 16 byte UserToken
	 * @throws UnsupportedEncodingException
	 * @throws UnknownHostException
	 */
	public LoginPacket(String username, String password, UserToken userToken) throws UnsupportedEncodingException, UnknownHostException{
		int index=0;
		
		byte[] eyecatcher = EYECATCHER.getBytes("Cp1047");
		System.arraycopy(eyecatcher, 0, this.array, index, eyecatcher.length);
		index += eyecatcher.length;
		
		//One byte of version at byte 3
		array[index++]=VERSION;
		
		//One Word (4 bytes) of size starting at byte 4
		byte[] sizeArray = ByteArrayConverter.buildByteArrayFromInteger(array.length);
		System.arraycopy(sizeArray, 0, array, index, sizeArray.length);
		index += sizeArray.length;
		
		//One Word (4 bytes) of function code starting at byte 8
		byte[] functionCodeArray = ByteArrayConverter.buildByteArrayFromInteger(200);
		System.arraycopy(functionCodeArray, 0, array, index, functionCodeArray.length);
		index += functionCodeArray.length;		

		//16 bytes of user token starting at byte 12
		byte[] userTokenArray = userToken.getByteArray();
		// The following fields are placed at index, so they begin at byte 28 only when the token
		// is 16 bytes long.
		System.arraycopy(userTokenArray, 0, array, index, userTokenArray.length);
		index += userTokenArray.length;
		
		//Next 8 bytes contain the username(8)
		insertStringFollowedByBlanks( username, LoginPacket.MAX_USERNAME_LENGTH, array, index );
		index += LoginPacket.MAX_USERNAME_LENGTH;
		
		//Next 8 bytes contain the password(8)
		insertStringFollowedByBlanks( password, LoginPacket.MAX_PASSWORD_LENGTH, array, index );
		index += LoginPacket.MAX_PASSWORD_LENGTH;
		
		//Next GROUP_LENGTH bytes contain the GROUP(8)
		insertStringFollowedByBlanks( "", LoginPacket.GROUP_LENGTH, array, index );
		index += LoginPacket.GROUP_LENGTH;
		
		//Next SEC_LABEL_LENGTH bytes contain the SECURITY LABLE(8)
		insertStringFollowedByBlanks( "", LoginPacket.SEC_LABEL_LENGTH, array, index );
		index += LoginPacket.SEC_LABEL_LENGTH;
		
		//Next 8 bytes are left blank
		insertStringFollowedByBlanks( "", 8, array, index );
		index += 8;
		
		//Next hostname name
		insertStringFollowedByBlanks( this.getLocalHost(), LoginPacket.HOSTNAME_LENGTH, array, index );
		index += LoginPacket.HOSTNAME_LENGTH;

	}
	
	/**
	 * Length is checked in characters, and Cp1047 writes one byte per character, so the bytes fit.
	 * A null string throws NullPointerException. Example: "AB" with length 8 gives 2 bytes
	 * followed by 6 blanks; an empty string gives 8 blanks.
	 */
	private void insertStringFollowedByBlanks( String string, int maxLength, byte[] target, int targetIndex ) throws UnsupportedEncodingException{
		if (string.length() > maxLength){
			throw new IllegalArgumentException("Invalid string Length.  Expected: " + maxLength + " Found: " + string.length());
		}
		
		
		byte[] stringArray = string.getBytes("Cp1047");
		System.arraycopy(stringArray, 0, target, targetIndex, stringArray.length);
		// The padding is the Cp1047 space, not the ASCII one.
		byte blankByte = " ".getBytes("Cp1047")[0];
		for (int i=stringArray.length; i<maxLength; i++){
			target[i+targetIndex] = blankByte;
		}
		
	}
	
	private String getLocalHost() throws UnknownHostException{
		// A lookup failure throws UnknownHostException out of the constructor. A name longer than
		// 256 characters makes the constructor throw IllegalArgumentException.
		return InetAddress.getLocalHost().getCanonicalHostName();
	}
	
	@Override public String toString() {
		return "LoginPacket:" + ByteArrayConverter.buildCCWInfoString( this.array);
	}
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.zos.ip.InputPacket#getArray()
	 */
	
	@Override public byte[] getArray() {
		return this.array;
	}

}
