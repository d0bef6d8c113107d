/*
 * Builds and reads the trial ("try and buy") license key. The plain block is 14 bytes: a five-byte
 * name, an eight-character yyyyMMdd expiry date and one byte of OR-ed Feature bits. The base class
 * encrypts and hex-formats this block. The first constructor validates the input, trims the owner
 * name and encodes immediately. The string constructor checks the "name:hex" shape and tail
 * length, then decodes it into ownerName, expDate and features. equals and hashCode compare expiry
 * at day precision.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.InvalidLicenseKeyException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class LicenseKey extends AbstractLicenseKey
{
	// 8 bytes for the EXPIRATION DATE, 5 bytes for the NAME, 1 byte for the FEATURES
	private static final int KEY_LENGTH = 14 ;
	private static final int FEATURE_LENGTH = 1;
	private static final int DATE_LENGTH = 8;
	private static final int READABLE_KEY_LENGTH = 32;
	private static final boolean isTryAndBuy = true;
	
	private String ownerName = null;
	private Date expDate = null;
	private Set<Feature> features = null;

	public LicenseKey(String ownerName, Date expDate, Set<Feature> features) throws InvalidLicenseKeyException
	{
		if (ownerName == null)
		{
			throw new IllegalArgumentException("ownerName cannot be null.");
		}	
		if(ownerName.length() < 2) {
			throw new IllegalArgumentException("ownerName must be 2 or more characters.");
		}
		if (expDate == null)
		{
			throw new IllegalArgumentException("expDate cannot be null.");
		}
		
		// Trimmed before encoding, so "Customer" is kept as "Custo" and equals the name recovered
		// by decoding.
		this.ownerName = trimHead(ownerName);
		// The date is copied here and again in getExpirationDate, so callers cannot change the
		// stored expiry.
		this.expDate = new Date(expDate.getTime());
		// A null set is not rejected here; it fails inside Feature.getEncoding when encodeKey
		// runs.
		this.features = features;
		
		encodeKey();
	}
	
	public LicenseKey(String encryptedKey) throws InvalidLicenseKeyException 
	{
		if(encryptedKey == null) {
			throw new IllegalArgumentException("Cannot be null.");
		}
		if(!encryptedKey.contains(":")) {
			throw new IllegalArgumentException("The key must contain ':'");
		}
		String parts[] = encryptedKey.split(":");
		
		// Accepts heads of 2 to 5 characters, the range the encoding constructor can produce: at
		// least 2 by validation and at most 5 by trimHead.
		if(!(parts[0].length() >= 2 && parts[0].length() <= 5)) {
			throw new IllegalArgumentException("Name is the wrong length");
		}
		
		// 32 hex characters are 16 cipher bytes: the 14 plain bytes rounded up to two 8-byte
		// Blowfish blocks.
		if (parts[1].length() != READABLE_KEY_LENGTH)
		{
			throw new InvalidLicenseKeyException("The tail of the key is not " +READABLE_KEY_LENGTH + " characters.");
		}
		this.encryptedKey = encryptedKey;
		decodeKey();
	}
	
	

	public String getOwnerName()
	{
		return this.ownerName;
	}

	public Date getExpirationDate()
	{
		return new Date(expDate.getTime());
	}
	
	public Set<Feature> getFeatures()
	{
		return features;
	}
	
	@Override
	protected String buildHead() {

		String head = buildHead(ownerName);
		return head;
	}

	protected final String buildHead(String customerName)
	{
		return trimHead(customerName)+":";
	}

	@Override
	protected byte[] buildPlainTextKey() {
		byte[] plainKey = buildPlainTextKey(ownerName, expDate, features);
		return plainKey;
	}
	
	protected void decodePlainTextKey(String head, byte[] decryptedKey) throws InvalidLicenseKeyException {
		// Layout offsets are 0-4 for the name, 5-12 for the date and 13 for the feature byte.
		// trim() removes the zero padding of short names.
		String name = (new String(decryptedKey, 0, 5)).trim();

		String date = new String(decryptedKey, 5, 8);
		String featureCodes = new String(decryptedKey, 13, 1);
		
		if(!head.equals(name))
			throw new InvalidLicenseKeyException("Invalid key");
		// Parsed in the default time zone, so the decoded expiry is midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date d = null;
		try {
			d = sdf.parse(date);
		}catch(ParseException pe) {
			throw new IllegalArgumentException("Wrong date",pe);
		}
		ownerName = name;
		expDate = d;
		features = Feature.getFeatures(featureCodes.getBytes()[0]);

	}
	
	private byte[] buildPlainTextKey(String customerName, Date expirationDate, Set<Feature> features)
	{
		byte[] name = new byte[5];
		//Check the length of ownerName if less than 5, System.arraycopy works still
		int length = 0;
		if(customerName.length() < 5) {
			length = customerName.length();
		}else {
			length = 5;
		}
		System.arraycopy(customerName.getBytes(), 0, name, 0, length);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Formatted in the default time zone, so the stored day is the local calendar day of
		// expirationDate.
		String date = sdf.format(expirationDate);

		// {BASE, TWO_SITE} packs to 0x03, which is stored at offset 13.
		byte encoding = Feature.getEncoding(features);
		byte[] featureCode = new byte[1];
		featureCode[0] = encoding;

		byte[] key = new byte[KEY_LENGTH];
		System.arraycopy(name, 0, key, 0, 5);
		System.arraycopy(date.getBytes(), 0, key, 5, 8);
		
		System.arraycopy(featureCode, 0, key, 13, 1);

		return key;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof LicenseKey))
		{
			return false;
		}

		LicenseKey tmpKey = (LicenseKey) obj;

		if (!tmpKey.getOwnerName().equals(getOwnerName()))
		{
			return false;
		}
		
		if(!tmpKey.getFeatures().equals(getFeatures())){
			return false;
		}

		// Compares formatted days, so a built key with a time of day equals its decoded copy,
		// which always holds midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		String tmpDate = sdf.format(tmpKey.getExpirationDate());
		String myDate = sdf.format(this.expDate);

		if (!myDate.equals(tmpDate))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		// Hash only the day, as equals compares the date at day precision
		String day = new SimpleDateFormat("yyyyMMdd").format(expDate);
		return getOwnerName().hashCode() + day.hashCode() + getFeatures().hashCode();
	}
	
	public boolean isTryAndBuy() {
		return isTryAndBuy;
	}
	
	@Override
	protected int readableKeyLength() {
		return READABLE_KEY_LENGTH;
	}



}
