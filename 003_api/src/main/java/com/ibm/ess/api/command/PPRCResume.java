package com.ibm.ess.api.command;

/***
 * <P>
 * <FONT SIZE="-1"><I><PRE>
 * 
 * This file contains a class implementation for PPRCResume.
 * 
 * </PRE></I></FONT>
 * </P>
 */
public class PPRCResume extends PPRCEstablish {

	public PPRCResume(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int[] sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int[] targetVolumeID, int targetSSID, int sourceLssDeviceType,
			boolean throttle) throws CommandCreationException {
		// A resume is an establish with option 8 added. Everything else passes through unchanged.
		super(getOptions(options), sourceBoxName, sourceLogicalSubsystem,
				sourceVolumeID, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetVolumeID, targetSSID,
				sourceLssDeviceType, throttle);

	}

	/**
	 * Appends option 8 to the given options.
	 * 
	 * @param options
	 * @return the options with option 8 added
	 */
	private static int[] getOptions(int[] options) {
		// options must not be null, since its length is read directly. The array is copied, not
		// modified, so {0, 2} becomes {0, 2, 8}, and an 8 already present is kept as a duplicate.
		int[] opt = null;
		int length = options.length;
		if (length == 0) {
			opt = new int[] { 8 };
		} else {
			opt = new int[length + 1];
			System.arraycopy(options, 0, opt, 0, length);
			opt[length] = 8;
		}
		return opt;

	}

}
