package com.ibm.csm.server.hw.ess.db;

/**
 * Maintains information about an ESS entry in the database. The entry is the relationship
 * between a device (represented by the ESS) and the device server controlling the device
 * (represented by customer network location).
 */
public final class ESSServerMapping implements Comparable {
	/** The unique name of the device. */
	private final String essName;
	/** The customer network location of the device server that controls the above device. */
	private final String serverLocation;
	/** Basic information about the device: type and model. */
	private final String[] essInformation;
	/** The manufacturer of the device. */
	private final String manufacturer;
	/** The manufacturing plant for the device. */
	private final String manufacturePlant;
	/** True if the device servers managing this device are in the PST. */
	private final boolean isAddedToPST;
	/** True if the device server may report the exportable configuration or false if not. */
	private final boolean isExportableConfigKnown;
	/** True if the exportable configuration is supported for this device or false if not or if not known (see isExportableConfigKnown). */
	private final boolean isExportableConfigSupported;
	
	/**
	 * Constructor that sets up the final fields.
	 * @param essName The name of the ESS; must not be null.
	 * @param serverLocation The device server in customer network that is used to manage the device; must not be null.
	 * @param essInformation An array of results regarding information about the ESS in the format of 
	 * {type, model}; can be null.
	 * @param manufacturer The manufacturer of the device; can be null (therefore unknown).
	 * @param manufacturePlant The manufacturer plant for the device; can be null (therefore unknown).
	 * @param isAddedToPST True only if the device servers managing this device are in the PST or false if indeterminate.
	 * @param isExportableConfigKnown True if the device server may report exportable configuration or false if not.
	 * @param isExportableConfigSupported True if reporting the exportable configuration is supported, otherwise false.
	 */
	public ESSServerMapping(String essName, String serverLocation, String[] essInformation, String manufacturer, String manufacturePlant, 
			boolean isAddedToPST, boolean isExportableConfigKnown, boolean isExportableConfigSupported) {
		// Rejecting nulls here lets equals, hashCode and compareTo use both fields without null
		// checks.
		if (essName == null) { throw new NullPointerException("essName parameter is null"); }
		if (serverLocation == null) { throw new NullPointerException("serverLocation parameter is null"); }

		// The array reference is kept as given, so later changes the caller makes to it show
		// through getEssInformation.
		this.essName = essName; this.serverLocation = serverLocation; this.essInformation = essInformation; 
		this.manufacturer = manufacturer; this.manufacturePlant = manufacturePlant; this.isAddedToPST = isAddedToPST;
		this.isExportableConfigKnown = isExportableConfigKnown;
		this.isExportableConfigSupported = isExportableConfigSupported;
	}
	
	/**
	 * @return Basic information about the ESS (type and model); can be null.
	 */
	public String[] getEssInformation() { return essInformation; }
	
	/**
	 * @return The unique name of the ESS.
	 */
	public String getEssName() { return essName; }
	
	/**
	 * @return The location of the device server in the customer-defined network that the
	 * device is associated to.
	 */
	public String getServerLocation() { return serverLocation; }
	
	/**
	 * @return The manufacturer of the device; may be null if unknown.
	 */
	public String getManufacturer() { return manufacturer; }
	
	/**
	 * @return The plant manufacturing the device; may be null if unknown.
	 */
	public String getManufacturePlant() { return manufacturePlant; }
	
	/**
	 * Determines if this device is managed by device servers that are in the PST or not.
	 * @return True only if the device servers that are currently managing this device
	 * are currently part of the PST or false if not.
	 */
	public boolean isAddedToPST() { return isAddedToPST; }
	
	/**
	 * Compares this object with the specified object for order.  The order is determined
	 * by if the server location represents a ZOS device server, if the server location represents
	 * a ESSNI server or not.
	 * @param other The object being compared.
	 * @return Returns a negative integer, zero, or a positive integer as this
     *		object is less than, equal to, or greater than the specified
     *		object.
	 */
	@Override
	public final int compareTo(Object other) {
		// Any other type throws a ClassCastException, and null throws a NullPointerException.
		ESSServerMapping obj = (ESSServerMapping)other;
		
		// Check if this is a zOS server location
		boolean isThisZOS = isZOSServerLocation(serverLocation);
		boolean isOtherZOS = isZOSServerLocation(obj.serverLocation);
		if (isThisZOS && !isOtherZOS) {
			return 1;
		} else if (!isThisZOS && isOtherZOS) {
			return -1;
		}

		// Now check if this is an ESSNI server location
		boolean isThisESSNI = isEssniServerlocation(serverLocation);
		boolean isOtherESSNI = isEssniServerlocation(obj.serverLocation);
		if (isThisESSNI && !isOtherESSNI) {
			return 1;
		} else if (!isThisESSNI && isOtherESSNI) {
			return -1;
		}

		// default will treat the location as equivalent
		return 0;
	}

	/**
	 * Determines if this server location represents a ZOS device server.
	 * @param serverLocation The server location string being checked.
	 * @return True if the server location starts with ZOS.
	 */
	private static boolean isZOSServerLocation(String serverLocation) {
		// A case-sensitive prefix test, so "zos1" does not count. The ZOS check decides first,
		// even when the location also contains ESSNI.
		return serverLocation.startsWith("ZOS");
	}

	/**
	 * Determines if this server location represents an ESSNI server.
	 * @param serverLocation The server location string being checked.
	 * @return True if the server location contains ESSNI.
	 */
	private static final boolean isEssniServerlocation(String serverLocation) {
		// A case-sensitive test that matches ESSNI anywhere in the location.
		return serverLocation.indexOf("ESSNI") >= 0;
	}

	/**
	 * Checks both the ess name and the server location (ignoring case) to see if they are both the same,
	 * since the same device can be reported by more than one device server.
	 */
	@Override
	public boolean equals(Object obj) {
		// Null and other types are never equal.
		if (!(obj instanceof ESSServerMapping)) return false;
		
		// Both fields are compared ignoring case.
		return essName.equalsIgnoreCase(((ESSServerMapping)obj).essName) 
			&& serverLocation.equalsIgnoreCase(((ESSServerMapping)obj).serverLocation);
	}

	/** @return The case-insensitive hash code of the ess name + server location. */
	@Override
	public int hashCode() {
		// The sum of the two case-insensitive hash codes, matching equals.
		return caseInsensitiveHash(essName) + caseInsensitiveHash(serverLocation);
	}

	/**
	 * @param s The string to hash; must not be null.
	 * @return A hash code that is the same for strings equal ignoring case.
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
	
	/**
	 * @return True if the server location is a ESSNI location. False
	 * is returned if the server location is some other device server.
	 */
	public boolean isESSNIlocation() {
		return isEssniServerlocation(serverLocation);
	}

	/**
	 * @return True if the device server that reported this device may report the exportable configuration
	 * settings or false if not.
	 */
	public boolean isExportableConfigKnown() {
		return isExportableConfigKnown;
	}

	/**
	 * @return True if the device server reporting this device supports the exportable configuration
	 * settings or false if not or not known (see {@link #isExportableConfigKnown()}).
	 */
	public boolean isExportableConfigSupported() {
		return isExportableConfigSupported;
	}
}
