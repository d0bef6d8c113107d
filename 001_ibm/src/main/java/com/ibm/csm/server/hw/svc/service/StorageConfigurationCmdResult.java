package com.ibm.csm.server.hw.svc.service;

import com.ibm.csm.common.hw.results.CommandResult;

import java.util.Hashtable;

/**
 * <p>
 * A data object for a return code of a storage configuration command.
 * </p>
 * 
 */
public class StorageConfigurationCmdResult extends CommandResult {

	private static final long serialVersionUID = -1L;

	/** Successful completion */
	public static final int SUCCESS = 0;
	/** Not Supported */
	public static final int NOT_SUPPORTED = 1;
	/** Unknown or Unspecified Error. */
	public static final int UNKNOWN = 2;
	/** Operation Time Out */
	public static final int TIMEOUT = 3;
	/** Operation Failed. */
	public static final int FAILED = 4;
	/** Invalid Parameter Specified */
	public static final int INVALID_PARAMETER = 5;
	/** Vendor Reserved End Range. */
	public static final int VENDOR_RESERVED_END_RANGE = 0x8FFF;
	/** Device Error Code Start Range. */
	public static final int DEVICE_ERROR_CODE_START_RANGE = 0x9000;
	/** Device Error Code End Range. */
	public static final int DEVICE_ERROR_CODE_END_RANGE = 0x9FFF;

	/** Contains the static list of possible return codes and their plain english translations */
	protected static Hashtable STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	static {
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SUCCESS), "Success");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(UNKNOWN), "An unknown error has occurred");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(NOT_SUPPORTED), "Command is Not Supported");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(TIMEOUT), "Command timed out");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(FAILED), "Command failed");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(INVALID_PARAMETER), "Invalid Parameter Specified");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(VENDOR_RESERVED_END_RANGE), "Vendor Reserved Message Code");
		STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(DEVICE_ERROR_CODE_END_RANGE), "Device Error Code");
	}

	protected int returnCode = UNKNOWN;

	/** No Arguments Constructor */
	public StorageConfigurationCmdResult() {
		super();
	}

	/**
	 * Creates a StorgeConfigurationCmdResult with a message key and insert strings.
	 * Use this constructor for your standard messages (messages that are defined in a properties file)
	 * 
	 * @param msgKey
	 *                The message Key.
	 * @param inserts
	 *                The inserted strings into the message.
	 */
	public StorageConfigurationCmdResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	/**
	 * Creates a result based on the given return code.
	 * A message key will be generated based on the given return code.
	 * 
	 * @param returnCode
	 *                The return code.
	 * @param location
	 *                The location to where this result pertains (typically a device IP address or name).
	 */
	public StorageConfigurationCmdResult(int returnCode, String location) {
		// Only SUCCESS gets result type 0. Every other code gets the generic key and type 2,
		// including informational ones. The return code is recorded in both cases.
		if (returnCode == SUCCESS) {
			this.setResultType(0);
		} else {
			// report the return code and location with a generic message key
			this.setMsgKey("IWNH1350E");
			// The code is inserted as hex without a 0x prefix, so 0x8001 becomes "8001".
			String[] inserts = new String[] {
					Integer.toHexString(returnCode), location
			};
			this.setInserts(inserts);
			setResultType(2);
		}

		setCommandReturnCode(returnCode);
	}

	protected String additionalToString() {
		return additionalToString(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
	}

	protected String additionalToString(Hashtable errorCodeTranslations) {
		int rc = getCommandReturnCode();

		StringBuffer text = new StringBuffer("Result = (0x");
		text.append(Integer.toHexString(rc)).append(") - ");

		String plainEnglish = (String) errorCodeTranslations.get(new Integer(rc));
		if (plainEnglish != null) {
			// We found the exact return code in the list (Success, Not Supported, etc.)
			text.append(plainEnglish);
		} else {
			// Only codes missing from the table reach here. Any such code up to 0x8FFF gets the
			// vendor reserved text, including negatives and unlisted low codes. For example,
			// 0x8005 gives "Result = (0x8005) - Vendor Reserved Message Code".
			if (rc <= VENDOR_RESERVED_END_RANGE) {
				// These fallbacks need the 0x8FFF, 0x9FFF and UNKNOWN entries in the table passed
				// in. If an entry is absent, the literal "null" is appended.
				plainEnglish = (String) errorCodeTranslations.get(new Integer(VENDOR_RESERVED_END_RANGE));
				text.append(plainEnglish);
			} else if ((rc >= DEVICE_ERROR_CODE_START_RANGE) && (rc <= DEVICE_ERROR_CODE_END_RANGE)) {
				plainEnglish = (String) errorCodeTranslations.get(new Integer(DEVICE_ERROR_CODE_END_RANGE));
				text.append(plainEnglish);
			} else {
				plainEnglish = (String) errorCodeTranslations.get(new Integer(UNKNOWN));
				text.append(plainEnglish);
			}
		}

		return text.toString();
	}

}
