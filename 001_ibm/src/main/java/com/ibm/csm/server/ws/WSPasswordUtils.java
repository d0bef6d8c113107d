package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.util.ReflectionUtils;

/**
 * This class encodes or decodes the WebSphere password, using reflection.
 */
public class WSPasswordUtils {

	/**
	 * Encode a String. The encoding algorithm is provided by WebSphere.
	 * 
	 * If WebSphere password encoding is not available or the password is
	 * already encoded, we will return the password as-is.
	 * 
	 * @param str
	 * @return
	 */
	public static final String encode(String str) {

		String encodedPassword = str;

		if (str == null) {
			return null;
		}

		// The prefix check ignores case and needs at least five characters, so "{XOR}abc" is
		// returned unchanged.
		int xorLen = "{xor}".length();

		if (str.length() >= xorLen && "{xor}".equalsIgnoreCase(str.substring(0, xorLen))) {
			// already encoded
			return str;
		}

		try {
			// Any failure, including WebSphere being absent, is logged and the input is returned
			// unchanged.
			encodedPassword = (String) ReflectionUtils.invokeMethod("encode", new Class<?>[] { String.class }, new Object[] { str });
		} catch (Throwable t) {
			RMLog.log.exception(WSPasswordUtils.class.getName(), "encode(String)", t);

		}
		return encodedPassword;
	}

	/**
	 * Decode a String. The decoding scheme is provided by WebSphere
	 * 
	 * If WebSphere password decoding is not available or the password is not
	 * encoded, the password will be passed back as-is.
	 * 
	 * @param str
	 * @return
	 */
	public static final String decode(String str) {

		String decodedPassword = str;

		if (str == null) {
			return null;
		}

		// Only strings starting with the prefix, in any case, reach WebSphere. For example, "abc"
		// is returned as is.
		if (str.length() < ("{xor}".length())) {
			// not encoded
			return str;
		}

		if ("{xor}".compareToIgnoreCase(str.substring(0, "{xor}".length())) != 0) {
			// not encoded
			return str;
		}

		try {
			// On failure the still-encoded input is returned.
			decodedPassword = (String) ReflectionUtils.invokeMethod("decode", new Class<?>[] { String.class }, new Object[] { str });
		} catch (Throwable t) {
			RMLog.log.exception(WSPasswordUtils.class.getName(), "decode", t);
		}

		return decodedPassword;
	}
}
