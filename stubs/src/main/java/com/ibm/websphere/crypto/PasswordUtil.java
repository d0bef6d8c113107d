/*
 * Stand-in for the app server's password encoding (outside code); plain stand-in, since the app
 * server is not rebuilt. Encoded passwords read "{algorithm}text"; this stand-in writes the "xor"
 * encoding: the Base64 text of the password's UTF-8 bytes, each XORed with a mask.
 */
package com.ibm.websphere.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

/**
 * Encodes passwords for configuration files and requests, so that they are not stored or sent as
 * clear text.
 */
public final class PasswordUtil {

	private static final Pattern ENCODED = Pattern.compile("\\{[A-Za-z0-9]+\\}.*", Pattern.DOTALL);
	private static final byte MASK = 0x5A;

	private PasswordUtil() {
	}

	/**
	 * @return true if the password carries an "{algorithm}" encoding tag
	 */
	public static boolean isEncrypted(String password) {
		return password != null && ENCODED.matcher(password).matches();
	}

	/**
	 * @param password a clear text password
	 * @return the encoded password
	 * @throws InvalidPasswordEncodingException if the password is empty or already encoded
	 * @throws UnsupportedCryptoAlgorithmException never by this stand-in's one algorithm
	 */
	public static String encode(String password) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		if (password == null || password.isEmpty()) {
			throw new InvalidPasswordEncodingException("No password to encode");
		}
		if (isEncrypted(password)) {
			throw new InvalidPasswordEncodingException("The password is already encoded");
		}
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= MASK;
		}
		return "{xor}" + Base64.getEncoder().encodeToString(bytes);
	}
}
