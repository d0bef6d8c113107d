/*
 * Shared machinery for license keys in the form "head:hexTail". Subclasses supply the plain byte
 * layout, the readable head and the expected tail length, and this class encrypts the plain bytes
 * with Blowfish, writes the cipher bytes as lowercase hex, and reverses both steps. Encoding runs
 * buildPlainTextKey, encode, formatBytes and buildHead in that order and stores the joined string
 * in encryptedKey. Decoding needs encryptedKey set first; it then splits on ':', checks the tail
 * length, turns the hex back into bytes, decrypts, and hands the head and plain bytes to
 * decodePlainTextKey.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.InvalidLicenseKeyException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractLicenseKey
{

	private static final String ENCRYPTION_ALGORITHM = "Blowfish";
	private static final String ENCRYPTION_KEY = "<LICENSE_ENCRYPTION_KEY>";
	protected static final int NAME_LENGTH = 5;
	/**
	 * Holds the full "head:hexTail" string; encodeKey sets it, and a subclass must set it before
	 * calling decodeKey.
	 */
	protected String encryptedKey;
	public abstract boolean isTryAndBuy();

	protected final byte[] decrypt(byte[] encryptedKey) throws InvalidLicenseKeyException
	{
		try
		{
			Cipher ci = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			// The same key spec and algorithm are used in encode, so decrypt undoes exactly what
			// encode produced.
			ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes(), ENCRYPTION_ALGORITHM));
			return ci.doFinal(encryptedKey);
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidLicenseKeyException("Cannot decode key.", e);
		}
	}

	/**
	 * Decodes the stored encrypted key, formatted as "head:hexTail".
	 * 
	 * @throws InvalidLicenseKeyException
	 */
	protected void decodeKey() throws InvalidLicenseKeyException
	{
		String parts[] = encryptedKey.split(":");
		String head = parts[0];

		// The tail length is checked before unhexing and decrypting, so a truncated or padded tail
		// is rejected with a clear message.
		if (parts[1].length() != readableKeyLength())
		{
			throw new InvalidLicenseKeyException("The tail of the key is not " + readableKeyLength() + " characters.");
		}

		byte[] encryptedKey = unformatKey(parts[1]);
		byte[] decryptedKey = decrypt(encryptedKey);

		decodePlainTextKey(head, decryptedKey);
	}

	public String getEncryptedKey()
	{
		return encryptedKey;
	}

	protected final byte[] encode(byte[] key) throws InvalidLicenseKeyException
	{
		try
		{
			Cipher ci = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes(), ENCRYPTION_ALGORITHM));
			return ci.doFinal(key);
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidLicenseKeyException(e);
		}
	}

	protected abstract String buildHead();

	protected void encodeKey() throws InvalidLicenseKeyException
	{
		byte[] plainKey = buildPlainTextKey();

		byte[] encodedKey = encode(plainKey);
		String formattedTail = formatBytes(encodedKey);
		String head = buildHead();
		// No ':' is added here, because subclass heads already end with the separator.
		String completeKey = head + formattedTail;
		encryptedKey = completeKey;
	}

	protected abstract byte[] buildPlainTextKey() throws InvalidLicenseKeyException;

	protected abstract void decodePlainTextKey(String name, byte[] decryptedKey) throws InvalidLicenseKeyException;
	
	protected abstract int readableKeyLength();
	
	protected final String formatBytes(byte[] key)
	{
		StringBuffer hexBuf = new StringBuffer();

		for (int i = 0; i < key.length; i++)
		{
			byte b = key[i];
			// Masking with 0xFF maps negative bytes to 0-255, so (byte)0xF3 prints as "f3" and not
			// "fffffff3". A single digit gets a leading zero, so 0x0A becomes "0a" and every byte
			// is exactly two characters.
			String s = Integer.toHexString(b & 0xFF);
			if (s.length() == 1)
				s = "0" + s;
			hexBuf.append(s);
		}

		return hexBuf.toString();
	}

	protected final byte[] unformatKey(String key)
	{
		// Reads two characters per byte, so "0aff" becomes {0x0A, (byte)0xFF}. A trailing odd
		// character is ignored, and a non-hex pair throws NumberFormatException.
		int size = key.length();
		size = size / 2;
		byte[] encryptedKey = new byte[size];
		for (int i = 0; i < size; i++)
		{
			String b = "" + key.charAt(i * 2) + key.charAt((i * 2) + 1);
			int value = Integer.parseInt(b, 16);
			encryptedKey[i] = (byte) value;
		}

		return encryptedKey;
	}

	protected final String trimHead(String head)
	{
		// "Customer" becomes "Custo"; names shorter than NAME_LENGTH are kept whole.
		if (head.length() >= NAME_LENGTH)
			return head.substring(0, NAME_LENGTH);
		else
			return head;
	}

}
