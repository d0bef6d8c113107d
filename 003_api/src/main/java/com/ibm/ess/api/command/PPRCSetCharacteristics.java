/*
 * Builds one PPRC set-characteristics CCW for each source/target volume pair and hands the array
 * to the LSSCCWBuffer superclass. After the input checks, the first CCW is built from all fields.
 * Each later one starts from a byte copy of the first one's buffer and is passed only its own
 * volume IDs. Replies are wrapped as PPRCResult.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCSetCharacteristicsOptions;
import com.ibm.ess.api.command.result.PPRCResult;

public class PPRCSetCharacteristics extends LSSCCWBuffer implements
		PPRCSetCharacteristicsOptions {

	public PPRCSetCharacteristics(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem,
			int[] targetVolumeID, int sourceLssDeviceType)
			throws CommandCreationException {
		super(options, sourceVolumeID);
		if (sourceVolumeID == null) {
			throw new CommandCreationException(
					"SourceVolumeID input is null");
		}
		if (targetVolumeID == null) {
			throw new CommandCreationException(
					"TargetVolumeID input is null");
		}
		if (sourceVolumeID.length != targetVolumeID.length) {
			throw new CommandCreationException("SourceVolumeID length ("
					+ sourceVolumeID.length
					+ ") is not equal to TargetVolumeID length ("
					+ targetVolumeID.length + ")");
		}
		// An empty pair list is refused because createCCWBuffers reads index 0 unconditionally.
		if (sourceVolumeID.length == 0) {
			throw new CommandCreationException(
					"SourceVolumeID/TargetVolumeID length is zero");
		}
		
		CCWBuffer[] ccws = createCCWBuffers(options, sourceBoxName,
				sourceLogicalSubsystem, sourceVolumeID, targetBoxName,
				targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType);

		setCCWBuffers(ccws);
	}

	private CCWBuffer[] createCCWBuffers(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem,
			int[] targetVolumeID, int sourceLssDeviceType)
			throws CommandCreationException {

		int length = sourceVolumeID.length;

		CCWBuffer[] ccws = new PPRCSetCharacteristicsCCW[length];
		// Only this first CCW receives sourceLssDeviceType; the later ones carry whatever it
		// wrote, through the copied bytes.
		ccws[0] = new PPRCSetCharacteristicsCCW(options, sourceBoxName,
				sourceLogicalSubsystem, sourceVolumeID[0],
				targetBoxName, targetLogicalSubsystem, targetVolumeID[0],
				sourceLssDeviceType);
		// the remaining ccws reuse a copy of the first ccw's buffer
		byte[] baseBuffer = ccws[0].getCCWCommandBuffer();
		int actual = ccws[0].getCCWBufferActualSize();
		int total = ccws[0].getCCWBufferTotalSize();
		for (int i = 1; i < length; i++) {
			// Each later CCW gets its own copy of the full total-size buffer, so rewriting its
			// volume bytes leaves the others untouched. For three pairs, entries 1 and 2 are
			// copies of entry 0 that take their volume IDs from indexes 1 and 2.
			byte[] buffer = new byte[total];
			System.arraycopy(baseBuffer, 0, buffer, 0, total);
			ccws[i] = new PPRCSetCharacteristicsCCW(options, buffer, actual,
					sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i],
					targetBoxName, targetLogicalSubsystem, targetVolumeID[i]);
		}
		return ccws;
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
}
