/*
 * Stand-in for the app server's password encoding (outside code); plain stand-in, since the app
 * server is not rebuilt. Encoded passwords read "{algorithm}text". Two encodings: "xor", the
 * Base64 text of the password's UTF-8 bytes, each XORed with a mask, which can be turned back; and
 * "hash", a one-way salted PBKDF2 (HMAC-SHA256) hash from javax.crypto, the Base64 text of salt
 * and hash, which can only be checked against a password.
 */
package com.ibm.websphere.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

/**
 * Encodes passwords for configuration files and requests, so that they are not stored or sent as
 * clear text, and checks a password against its stored form.
 */
public final class PasswordUtil {

	private static final Pattern ENCODED = Pattern.compile("\\{[A-Za-z0-9]+\\}.*", Pattern.DOTALL);
	private static final String XOR = "xor";
	private static final String HASH = "hash";
	private static final byte MASK = 0x5A;
	private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int SALT_LENGTH = 16;
	private static final int HASH_BITS = 256;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The app server's PasswordUtil also has decode and passwordDecode, which turn an xor or aes
	 * password back into clear text. This stub has neither, so a password can only be checked
	 * against a given one.
	 */
	private PasswordUtil() {
	}

	/**
	 * @return true if the password carries an "{algorithm}" encoding tag
	 */
	public static boolean isEncrypted(String password) {
		return password != null && ENCODED.matcher(password).matches();
	}

	/**
	 * Encodes with the "xor" encoding, which the receiver can turn back.
	 * 
	 * @param password a clear text password
	 * @return the encoded password
	 * @throws InvalidPasswordEncodingException if the password is empty or already encoded
	 * @throws UnsupportedCryptoAlgorithmException never for this encoding
	 */
	public static String encode(String password) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		return encode(password, XOR);
	}

	/**
	 * @param password a clear text password
	 * @param encoding "xor" or "hash" (one-way)
	 * @return the encoded password
	 * @throws InvalidPasswordEncodingException if the password is empty or already encoded
	 * @throws UnsupportedCryptoAlgorithmException if the encoding is neither
	 */
	public static String encode(String password, String encoding) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		if (password == null || password.isEmpty()) {
			throw new InvalidPasswordEncodingException("No password to encode");
		}
		if (isEncrypted(password)) {
			throw new InvalidPasswordEncodingException("The password is already encoded");
		}
		// Only xor and hash are taken here. The app server's own encoder also takes aes, which
		// this stub rejects with UnsupportedCryptoAlgorithmException.
		if (XOR.equalsIgnoreCase(encoding)) {
			return "{" + XOR + "}" + Base64.getEncoder().encodeToString(xor(password.getBytes(StandardCharsets.UTF_8)));
		}
		if (HASH.equalsIgnoreCase(encoding)) {
			byte[] salt = new byte[SALT_LENGTH];
			RANDOM.nextBytes(salt);
			byte[] saltAndHash = Arrays.copyOf(salt, SALT_LENGTH + HASH_BITS / 8);
			System.arraycopy(hash(password, salt), 0, saltAndHash, SALT_LENGTH, HASH_BITS / 8);
			return "{" + HASH + "}" + Base64.getEncoder().encodeToString(saltAndHash);
		}
		throw new UnsupportedCryptoAlgorithmException("Unsupported password encoding: " + encoding);
	}

	/**
	 * @param password the clear text password given
	 * @param stored the stored password: "{xor}" or "{hash}" encoded, or clear text when it has no
	 *           encoding tag
	 * @return true if the password is the one stored
	 */
	public static boolean passwordMatches(String password, String stored) {
		if (password == null || stored == null) {
			return false;
		}
		byte[] given = password.getBytes(StandardCharsets.UTF_8);
		if (!isEncrypted(stored)) {
			return MessageDigest.isEqual(given, stored.getBytes(StandardCharsets.UTF_8));
		}
		String encoding = stored.substring(1, stored.indexOf('}'));
		byte[] text;
		try {
			text = Base64.getDecoder().decode(stored.substring(stored.indexOf('}') + 1));
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (XOR.equalsIgnoreCase(encoding)) {
			return MessageDigest.isEqual(given, xor(text));
		}
		if (HASH.equalsIgnoreCase(encoding) && text.length == SALT_LENGTH + HASH_BITS / 8) {
			try {
				byte[] salt = Arrays.copyOf(text, SALT_LENGTH);
				return MessageDigest.isEqual(hash(password, salt), Arrays.copyOfRange(text, SALT_LENGTH, text.length));
			} catch (UnsupportedCryptoAlgorithmException e) {
				return false;
			}
		}
		return false;
	}

	private static byte[] xor(byte[] bytes) {
		byte[] masked = bytes.clone();
		for (int i = 0; i < masked.length; i++) {
			masked[i] ^= MASK;
		}
		return masked;
	}

	private static byte[] hash(String password, byte[] salt) throws UnsupportedCryptoAlgorithmException {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS);
			return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new UnsupportedCryptoAlgorithmException(HASH_ALGORITHM + " is not available: " + e.getMessage());
		}
	}
}
