/*
 * Builds and reads the non-trial license key. The plain block is 25 bytes: the owner-name prefix,
 * one zero separator byte, a four-byte salt and 15 feature slots. The base class encrypts and
 * hex-formats this block, with the trimmed owner name as head. One constructor validates the owner
 * and features and encodes at once. The other takes a finished key string and decodes it, filling
 * prefix, salt and features from the decrypted bytes.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.license.InvalidLicenseKeyException;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class FullLicenseKey extends AbstractLicenseKey
{

	private static final byte EMPTY_FEATURE = (byte) 0x80;
	private static final int KEY_LENGTH = 25;
	private static final byte[] SPACE = new byte[] { 0 };
	protected static final int SPACE_LENGTH = SPACE.length;
	
	public static final int PREFIX_LENGTH = 5;
	/**
	 * 25 - 5 - 1 - 4 leaves 15 feature slots.
	 */
	public static final int FEATURE_LENGTH = KEY_LENGTH - PREFIX_LENGTH - SPACE_LENGTH - 4;
	/**
	 * 64 hex characters are 32 cipher bytes: the 25 plain bytes rounded up to whole 8-byte
	 * Blowfish blocks.
	 */
	public static final int READABLE_KEY_LENGTH = 64 ;
	private static final boolean isTryAndBuy = false;

	private String prefix;
	private Set<FeatureLicense> features;
	private int salt;

	public FullLicenseKey(String ownerName, Set<FeatureLicense> features) throws InvalidLicenseKeyException
	{
		this(ownerName, features, 0);
	}

	public FullLicenseKey(String ownerName, Set<FeatureLicense> features, int salt) throws InvalidLicenseKeyException
	{
		if (ownerName == null)
		{
			throw new IllegalArgumentException("ownerName cannot be null.");
		}	
		if(ownerName.length() < 2) {
			throw new IllegalArgumentException("ownerName must be 2 or more characters.");
		}
		
		if (features == null)
		{
			throw new IllegalArgumentException("The feature set cannot be null");
		}
		if (features.isEmpty())
		{
			throw new IllegalArgumentException("The feature set cannot be empty");
		}
		// A set holding only FEATURE_FREE is rejected, but FREE together with other features is
		// accepted.
		if (features.size() == 1 && features.contains(FeatureLicense.FEATURE_FREE))
		{
			throw new IllegalArgumentException("The feature set cannot contain just the free feature");
		}

		// The feature set is stored as given, not copied, so later changes by the caller affect
		// getFeatures.
		this.prefix = ownerName;
		this.features = features;
		this.salt = salt;

		encodeKey();
	}
	
	

	/**
	 * Expects a "head:hexTail" string; decodeKey either fills prefix, salt and features or throws.
	 */
	public FullLicenseKey(String encryptedKey) throws InvalidLicenseKeyException
	{
		this.encryptedKey = encryptedKey;
		decodeKey();
	}
	
	public boolean isTryAndBuy() {
		return isTryAndBuy;
	}

	public Set<FeatureLicense> getFeatures()
	{
		return features;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public int getSalt()
	{
		return salt;
	}

	@Override
	protected byte[] buildPlainTextKey() throws InvalidLicenseKeyException
	{
		// The array starts zero-filled, so a name such as "AB" leaves three zero bytes that
		// decodePlainTextKey later removes with trim().
		byte[] prefixArray = new byte[PREFIX_LENGTH];
		//Check the length of ownerName if less than 5, System.arraycopy works still
		int prefixLength = 0;
		if(prefix.length() < PREFIX_LENGTH) {
			prefixLength = prefix.length();
		}else {
			prefixLength = PREFIX_LENGTH;
		}
		
		System.arraycopy(prefix.getBytes(), 0, prefixArray, 0, prefixLength);

		// ByteBuffer is big-endian by default, so salt 1 becomes {0,0,0,1}, and decoding reads it
		// back with getInt in the same order.
		byte[] saltBytes = ByteBuffer.allocate(4).putInt(salt).array();

		// Checked first because getFeatureEncoding writes into a 15-slot array and would overflow
		// with more features.
		if (features.size() > FEATURE_LENGTH)
		{
			throw new InvalidLicenseKeyException("Unable to encode more than " + FEATURE_LENGTH + " features!");
		}

		byte[] featureCodes = getFeatureEncoding();
		byte[] key = new byte[KEY_LENGTH];
		System.arraycopy(prefixArray, 0, key, 0, PREFIX_LENGTH);
		System.arraycopy(SPACE, 0, key, PREFIX_LENGTH, SPACE_LENGTH);
		System.arraycopy(saltBytes, 0, key, PREFIX_LENGTH + SPACE_LENGTH, 4);
		System.arraycopy(featureCodes, 0, key, PREFIX_LENGTH + SPACE_LENGTH + 4, FEATURE_LENGTH);

		return key;
	}

	private byte[] getFeatureEncoding()
	{
		byte[] featureArray = new byte[FEATURE_LENGTH];

		int i = 0;
		// Slot order follows the set's iteration order; decoding collects the features into a
		// HashSet, so order does not matter.
		for (FeatureLicense f : features)
		{
			featureArray[i] = f.byteTag;
			i++;
		}

		// With two features, slots 0-1 hold their byteTags, slot 2 holds the 0x80 end marker, and
		// slots 3-14 cycle through the four salt bytes. With exactly 15 features there is no
		// marker, and decoding reads all 15 slots.
		if (i < FEATURE_LENGTH)
		{
			featureArray[i] = EMPTY_FEATURE;
			i++;

			// Pad the remaining feature slots with the salt bytes
			byte[] saltBytes = ByteBuffer.allocate(4).putInt(salt).array();

			int s = 0;
			while (i < FEATURE_LENGTH)
			{
				featureArray[i] = saltBytes[s % saltBytes.length];
				s++;
				i++;
			}
		}

		return featureArray;
	}

	@Override
	protected String buildHead()
	{
		return this.trimHead(prefix)+":";
	}

	@Override
	protected void decodePlainTextKey(String head, byte[] decryptedKey) throws InvalidLicenseKeyException
	{
		// trim() drops the zero padding written for names shorter than five characters.
		String prefix = (new String(decryptedKey, 0, PREFIX_LENGTH)).trim();
		
		ByteBuffer buff = ByteBuffer.wrap(decryptedKey);
		int salt = buff.getInt(PREFIX_LENGTH + SPACE_LENGTH);

		byte[] featureArray = new byte[FEATURE_LENGTH];
		System.arraycopy(decryptedKey, PREFIX_LENGTH + SPACE_LENGTH + 4, featureArray, 0, FEATURE_LENGTH);

		// The visible head must equal the encrypted prefix, so a key whose readable name was
		// changed no longer decodes.
		if (!head.equals(prefix))
		{
			throw new InvalidLicenseKeyException("Key prefix does not match key contents.");
		}

		Set<FeatureLicense> features = new HashSet<FeatureLicense>();
		for (int i = 0; i < featureArray.length; i++)
		{
			byte b = featureArray[i];
			// Stopping at the marker keeps the salt padding after it from being read as feature
			// codes.
			if (b == EMPTY_FEATURE)
			{
				break;
			}

			FeatureLicense f = FeatureLicense.getFeatureByByte(b);
			if (f == null)
			{
				throw new InvalidLicenseKeyException("Key contains features that do not exist.");
			}

			features.add(f);
		}

		// Fields are assigned only after every check has passed.
		this.prefix = prefix;
		this.salt = salt;
		this.features = features;
	}

	@Override
	protected int readableKeyLength() {
		return READABLE_KEY_LENGTH;
	}

}
