package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * This class manages an array of flash copy withdraw volume requests.
 * 
 */
public final class FlashCopyWithdraw extends CCWBuffer implements FlashCopyEstablishOptions {

	/**
	 * One ccw per source/target pair, all with the first ccw's sizes.
	 */
	private final FlashCopyWithdrawCCW[] flashCopyCCWs;

	/**
	 * Instantiates a new flash copy withdraw.
	 * 
	 * @param options				these are the common flash copy options
	 * @param sourceLogicalSubsystem		the lss number of the source volume
	 * @param sourceVolumeID[]					the list of source volumes
	 * @param targetLogicalSubsystem		the lss number of the target volume
	 * @param targetVolumeID[]				the list of target volumes
	 * @param sourceLssDeviceType	this value indicates what type of lss the source is
	 * @throws CommandCreationException 
	 */
	public FlashCopyWithdraw(int[] options, int sourceLogicalSubsystem, int[] sourceVolumeID,
			int targetLogicalSubsystem, int[] targetVolumeID, int sourceLssDeviceType
			) throws CommandCreationException {
		// The identifier buffer is built from every source volume id, not only the first.
		super(1, (byte) 0, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(sourceVolumeID));
		
		if(sourceVolumeID == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		if (targetVolumeID == null) {
			throw new CommandCreationException("TargetVolumeID input is null");
		}
		// Volumes are paired by index, so the arrays must match in length.
		if (sourceVolumeID.length != targetVolumeID.length) {
			throw new CommandCreationException("SourceVolumeID length ("+sourceVolumeID.length+") is not equal to TargetVolumeID length ("+
					targetVolumeID.length+")");
		}
		// Zero pairs are rejected because the template and every getter use element 0.
		if (sourceVolumeID.length == 0) {
			throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
		}
		
		int arrLen = sourceVolumeID.length;
		flashCopyCCWs = new FlashCopyWithdrawCCW[arrLen];

		// create one fully instantiated ccw
		flashCopyCCWs[0] = new FlashCopyWithdrawCCW(options, sourceLogicalSubsystem,
				sourceVolumeID[0], targetLogicalSubsystem, targetVolumeID[0],
				sourceLssDeviceType);

		// get data from the first ccw instance
		byte[] ccwBufferToCopy = flashCopyCCWs[0].getCCWCommandBuffer();

		// get info about the first ccw needed to created trimmed versions of
		// the other ccws
		int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
		int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();

		// create the other ccws based off of the first one
		for (int i = 1; i < arrLen; i++) {
			// Each copy gets its own array so the per-pair volume bytes stay separate.
			byte[] ccwBuffer = new byte[ccwTotalSize];
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);

			flashCopyCCWs[i] = new FlashCopyWithdrawCCW(options, ccwBuffer,
					ccwActualSize, sourceLogicalSubsystem, sourceVolumeID[i],
					targetLogicalSubsystem, targetVolumeID[i]);
		}
	}

	@Override
	public int getCCWBufferTotalSize() {
		return flashCopyCCWs[0].getCCWBufferTotalSize();
	}

	@Override
	public byte[] getCCWCommandBuffer() {
		// The ccws are concatenated at i * total size; with three ccws of 52 bytes, the result is
		// 156 bytes and the second starts at offset 52.
		int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();
		int numberCCWs = flashCopyCCWs.length;

		// create return buffer to store all ccws sequentally
		byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];

		// copy the data
		for (int i = 0; i < numberCCWs; i++) {
			byte[] singleCCWBuffer = flashCopyCCWs[i].getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}

		return ccwBuffer;
	}

	@Override
	public int getNumberCCWs() {
		// This is a count of ccws, not bytes.
		return flashCopyCCWs.length;
	}

	@Override
	public int getCCWBufferActualSize() {
		return flashCopyCCWs[0].getCCWBufferActualSize();
	}

	@Override
	public int getLSSNumber() {
		// Every pair shares sourceLogicalSubsystem, so the first ccw's LSS stands for all.
		return flashCopyCCWs[0].getLSSNumber();
	}
	
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new FlashCopyResult(returnCode, responseData);
	}
}
