package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.options.PPRCEstablishOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;

import java.util.Date;

/***
 * <P>
 * <FONT SIZE="-1"><I><PRE>
 * 
 * This file contains the constructors and a private method setOptions for
 * class PPRCEstablishCCW.
 * 
 * </PRE></I></FONT>
 * </P>
 */
public final class PPRCEstablishCCW extends PPRCPairCommandCCW implements
		PPRCEstablishOptions {

	/***
	 * This is the suborder code for a PPRC Establish.
	 */
	public static final byte DSO_SUBORDER = (byte) 0x62;

	// Bit definitions for byte 1 of PPRC ccw flags
	private static final int PPRC_FLAGS_BYTE_1 = 1;

	// Bit definitions for byte 5 of PPRC ccw flags
	private static final int PPRC_FLAGS_BYTE_5 = 5;

	// Bit definitions for byte 32 of PPRC ccw flags
	private static final int PPRC_FLAGS_BYTE_32 = 32;

	/**
	 * Offsets 33 and 34 of the flag area, set by options 41 to 47 and by the
	 * prevent-read-from-secondary check.
	 */
	private static final int PPRC_FLAGS_BYTE_33 = 33;

	private static final int PPRC_FLAGS_BYTE_34 = 34;

	/***
	 * The source logical subsystem of this PPRC Establish.
	 */
	private int lssNumber = -1;

	// Trim value for the regular options
	private static final int TRIM_VALUE_REGULAR = 34;

	// Trim value for the extended options
	private static final int TRIM_VALUE_EXTENDED_OPTIONS = 42;

	/***
	 * Whether the no copy file exists, as of the last check.
	 */
	private static boolean noCopy = false;

	/***
	 * Time of last no copy check in file system.
	 */
	private static Date lastNoCopyCheck = null;

	/***
	 * Whether the prevent read from secondary file exists, as of the last
	 * check.
	 */
	private static boolean preventReadFromSecondary = true;

	/***
	 * Time of the last Prevent Read From Secondary option file system check.
	 */
	private static Date lastPreventReadFromSecondaryCheck = null;

	/***
	 * Minimum time between two checks for the no copy file.
	 */
	public static final long NO_COPY_FILE_CHECK_INTERVAL_MS = 5000;

	/***
	 * Minimum time between two checks for the prevent read from secondary
	 * file.
	 */
	public static final long PREVENT_READ_FROM_SECONDARY_FILE_CHECK_INTERVAL_MS = 5000;

	/**
	 * Order matters here. The parent writes the addressing bytes, setOptions writes the flag bits,
	 * and only then is the buffer trimmed, so no flag byte is set after the size is fixed.
	 */
	public PPRCEstablishCCW(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int targetVolumeID, int targetSSID, int sourceLssDeviceType)
			throws CommandCreationException {
		super(options, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem,
				sourceVolumeID, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetVolumeID, targetSSID);
		this.lssNumber = sourceLogicalSubsystem;

		// This is always TRIM_VALUE_EXTENDED_OPTIONS, 42, because setOptions assigns it
		// unconditionally and no later branch lowers it. A size of 42 covers flag bytes 32 to 34;
		// the regular size of 34 would drop byte 34.
		int TRIM_VALUE = setOptions(sourceLssDeviceType);
		trimCCWBuffer(TRIM_VALUE);

	}

	/***
	 * Constructor ...
	 * 
	 * 
	 * 
	 * @param options
	 * 
	 * @param ccwBuffer
	 * 
	 * @param ccwBufferActualSize
	 * 
	 * @param sourceBoxName
	 * 
	 * @param sourceLogicalSubsystem
	 * 
	 * @param sourceVolumeID
	 * 
	 * @param sourceSSID
	 * 
	 * @param targetBoxName
	 * 
	 * @param targetLogicalSubsystem
	 * 
	 * @param targetVolumeID
	 * 
	 * @param targetSSID
	 * 
	 */
	public PPRCEstablishCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int targetVolumeID, int targetSSID) {
		super(options, ccwBuffer, ccwBufferActualSize, sourceBoxName,
				sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID,
				targetSSID);
		this.lssNumber = sourceLogicalSubsystem;
	}

	private int setOptions(int sourceLssDeviceType) {

		// This starting value is always overwritten before the method returns.
		int TRIM_VALUE = TRIM_VALUE_REGULAR;

		if (hasOption(0)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 0, true);
		}

		if (hasOption(100)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 1, true);
		}

		if (hasOption(2)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 2, true);
		}

		// Extended options are always used
		setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
		TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
		if (hasOption(4)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 4, true);
		}

		if (hasOption(7)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 7, true);
		}

		// PPRCResume always appends option 8, so a resume sets bits 6 and 7 of byte 1 unless the
		// no-copy check below clears them.
		if (hasOption(8)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 6, true);
			setBitValue(PPRC_FLAGS_BYTE_1, 7, true);
		}

		// nocopy
		if (performNoCopy()) {
			// The no-copy check must stay after options 7 and 8 so it overrides them. When the
			// file exists, bits 6 and 7 end up cleared whatever options were given.
			setBitValue(PPRC_FLAGS_BYTE_1, 6, false);
			setBitValue(PPRC_FLAGS_BYTE_1, 7, false);
		}

		if (hasOption(32)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 2, true);
		}

		if (hasOption(33)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 3, true);
		}

		if (hasOption(34)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 4, true);
		}

		if (hasOption(35)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 5, true);
		}

		if (hasOption(36)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 6, true);
		}

		// Option 41 sets bit 1 of bytes 33 and 34. It also skips both the
		// prevent-read-from-secondary file check and option 37.
		if (hasOption(41)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 1, true);
			setBitValue(PPRC_FLAGS_BYTE_34, 1, true);
		}
		// with option 41, the preventReadFromSecondary check
		// is NOT used.
		else {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			// set bit 0 of byte 33 unless the prevent file exists
			if (!preventReadFromSecondary()) {
				setBitValue(PPRC_FLAGS_BYTE_33, 0, true);
			}
			// Option 37 takes effect only when option 41 is absent.
			if (hasOption(37)) {
				setBitValue(PPRC_FLAGS_BYTE_32, 7, true);
			}

		}

		if (hasOption(42)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 2, true);
		}

		if (hasOption(43)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 3, true);
		}

		if (hasOption(44)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 4, true);
		}

		if (hasOption(45)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 5, true);
		}

		if (hasOption(46)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 6, true);
		}

		if (hasOption(47)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 7, true);
		}

		// source LSS device type 2
		if (sourceLssDeviceType == 2) {
			// This bit depends only on the device type passed in, not on any option.
			setBitValue(PPRC_FLAGS_BYTE_1, 5, true);
		}

		if (hasOption(10)) {
			setBitValue(PPRC_FLAGS_BYTE_5, 0, true);
		}

		return TRIM_VALUE;

	}

	public int getLSSNumber() {
		return lssNumber;
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}

	/**
	 * The file system is read at most once per 5000 ms, and the static cached value is returned in
	 * between. For example, with checks at t=0 and t=3000 the second reuses the first result, and
	 * a check at t=5000 reads the file again. The first call always reads, because lastNoCopyCheck
	 * starts null.
	 */
	private static boolean performNoCopy() {
		Date curDate = new Date();
		if (lastNoCopyCheck == null
				|| ((curDate.getTime() - lastNoCopyCheck.getTime()) >= NO_COPY_FILE_CHECK_INTERVAL_MS)) {
			boolean oldValue = noCopy;
			noCopy = IOTools.doesFileExist(ESSAPIClient.NO_COPY_FILE_PATH,
					ESSAPIClient.NO_COPY_FILE_NAME);
			lastNoCopyCheck = curDate;

			// This logs only when the file's presence changes, not on every check.
			if (oldValue != noCopy) {
				Logger.info("PPRCEstablishCCW", "performNoCopy",
						"noCopy is now set to " + noCopy);
			}
		}

		return noCopy;
	}

	/**
	 * This works like performNoCopy, with its own 5000 ms interval. The initial true value is
	 * never returned, because the first call always reads the file.
	 */
	private static boolean preventReadFromSecondary() {
		Date curDate = new Date();
		if (lastPreventReadFromSecondaryCheck == null
				|| ((curDate.getTime() - lastPreventReadFromSecondaryCheck
						.getTime()) >= PREVENT_READ_FROM_SECONDARY_FILE_CHECK_INTERVAL_MS)) {
			boolean oldValue = preventReadFromSecondary;
			preventReadFromSecondary = IOTools
					.doesFileExist(
							ESSAPIClient.PREVENT_READ_FROM_SECONDARY_FILE_PATH,
							ESSAPIClient.PREVENT_READ_FROM_SECONDARY_FILE_NAME);
			lastPreventReadFromSecondaryCheck = curDate;
			if (oldValue != preventReadFromSecondary) {
				Logger.info("PPRCEstablishCCW", "preventReadFromSecondary",
						"preventReadFromSecondary is now set to "
								+ preventReadFromSecondary);
			}
		}

		return preventReadFromSecondary;
	}

}
