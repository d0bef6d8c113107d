/*
 * Stand-in for the maker's Base64 decoder (outside code); hands on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes Base64 text, line breaks allowed, to bytes.
 */
public class BASE64Decoder {

	/**
	 * @param text the Base64 text
	 * @return the decoded bytes
	 * @throws IOException if the text is not Base64
	 */
	public byte[] decodeBuffer(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not Base64 text: " + e.getMessage(), e);
		}
	}
}
