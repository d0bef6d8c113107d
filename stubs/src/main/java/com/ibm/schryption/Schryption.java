/*
 * Stand-in for the maker's password encryption library (outside code); hands on to javax.crypto.
 * Strings are encrypted with AES under a key taken from the SHA-256 digest of the key string,
 * with a random IV, and handed back as Base64 text of IV and cipher text.
 */
package com.ibm.schryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with a key string.
 */
public class Schryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param keyString the key string; text encrypted under one key string decrypts only under it
	 * @throws SchryptionCreateException if the key string is empty or the cipher is not available
	 */
	public Schryption(String keyString) throws SchryptionCreateException {
		if (keyString == null || keyString.isEmpty()) {
			throw new SchryptionCreateException("No key string given", null);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
			Cipher.getInstance(TRANSFORMATION);
		} catch (GeneralSecurityException e) {
			throw new SchryptionCreateException("Cannot set up " + TRANSFORMATION, e);
		}
	}

	/**
	 * @param clear the text to encrypt
	 * @return the Base64 text of IV and cipher text
	 * @throws SchryptionException if the text is null or cannot be encrypted
	 */
	public String encrypt(String clear) throws SchryptionException {
		if (clear == null) {
			throw new SchryptionException("Nothing to encrypt");
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new SchryptionException("Cannot encrypt", e);
		}
	}

	/**
	 * @param encrypted text made by {@link #encrypt(String)} under the same key string
	 * @return the clear text
	 * @throws SchryptionException if the text is not such text
	 */
	public String decrypt(String encrypted) throws SchryptionException {
		if (encrypted == null) {
			throw new SchryptionException("Nothing to decrypt");
		}
		try {
			byte[] in = Base64.getDecoder().decode(encrypted);
			if (in.length <= IV_LENGTH) {
				throw new SchryptionException("Not encrypted text");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SchryptionException("Cannot decrypt", e);
		}
	}

	/**
	 * Undoes {@link #encrypt(String)}; the name the migration of stored passwords calls it by.
	 */
	public String deschrypt(String encrypted) throws SchryptionException {
		return decrypt(encrypted);
	}
}
