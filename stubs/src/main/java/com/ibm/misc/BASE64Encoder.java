/*
 * Stand-in for the maker's Base64 encoder (outside code); hands on to java.util.Base64.
 */
package com.ibm.misc;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text.
 */
public class BASE64Encoder {

	/**
	 * @param data the bytes to encode
	 * @return the Base64 text of the bytes
	 */
	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
