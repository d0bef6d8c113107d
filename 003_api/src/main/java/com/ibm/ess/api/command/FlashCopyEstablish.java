package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;

/**
 * This class manages an array of flash copy volume establish requests.
 * 
 */
public final class FlashCopyEstablish extends LSSCCWBuffer implements
		FlashCopyEstablishOptions {
	/**
	 * Instantiates a new flash copy establish.
	 *
	 * @param options the options that apply to this esatblish flash copy multi command
	 * @param sourceLSS the source volume lss value
	 * @param sourceVolumeID the source volume id
	 * @param targetLSS the dest volume lss value
	 * @param targetVolumeID the dest volume id
	 * @param sourceLssDeviceType the source lss device type
	 * @throws CommandCreationException 
	 */
	public FlashCopyEstablish(int options[], int sourceLSS, int[] sourceVolumeID,
			int targetLSS, int[] targetVolumeID, int sourceLssDeviceType) throws CommandCreationException {
		super(options, sourceVolumeID);
		
		
		if(sourceVolumeID == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		if (targetVolumeID == null) {
			throw new CommandCreationException("TargetVolumeID input is null");
		}
		// Source and target volumes are paired by index, so both arrays must have equal length.
		if (sourceVolumeID.length != targetVolumeID.length) {
			throw new CommandCreationException("SourceVolumeID length ("+sourceVolumeID.length+") is not equal to TargetVolumeID length ("+
					targetVolumeID.length+")");
		}
		// An empty list is rejected because createCCWBuffers reads element 0 and the inherited
		// getters read myCCWS[0].
		if (sourceVolumeID.length == 0) {
			throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
		}
		
		// The ccws are built only after validation; the inherited getters fail until setCCWBuffers
		// has stored a non-empty array.
		CCWBuffer[] ccws = createCCWBuffers(options, sourceLSS, sourceVolumeID,
				targetLSS, targetVolumeID, sourceLssDeviceType);
		super.setCCWBuffers(ccws);
	}
	
	/**
	 * Helper method to create the CCWBuffers from an input set of parameters.
	 * 
	 * @param options the options that apply to this esatblish flash copy multi command
	 * @param sourceLSS the source volume lss value
	 * @param sourceVolumeID the source volume id
	 * @param targetLSS the dest volume lss value
	 * @param targetVolumeID the dest volume id
	 * @param sourceLssDeviceType the source lss device type
	 * @return the ccw buffers
	 */
	private CCWBuffer[] createCCWBuffers(int[] options, int sourceLSS,
			int[] sourceVolumeID, int targetLSS, int[] targetVolumeID,
			int sourceLssDeviceType) {
		// Only the first ccw is built from the options; the rest copy its bytes and change only
		// the volume fields. With three pairs that is one full build and two copies.
		int arrLen = sourceVolumeID.length;
		CCWBuffer[] flashCopyCCWs = new FlashCopyEstablishCCW[arrLen];

		// create one fully instantiated ccw
		flashCopyCCWs[0] = new FlashCopyEstablishCCW(options, sourceLSS,
				sourceVolumeID[0], targetLSS, targetVolumeID[0],
				sourceLssDeviceType);
		
		// get data from the first ccw instance
		byte[] ccwBufferToCopy = flashCopyCCWs[0]
				.getCCWCommandBuffer();

		// get info about the first ccw needed to created trimmed versions of
		// the other ccws
		int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
		// Every copy reuses the template's actual and total sizes, so all ccws have the same
		// length, which the concatenation at offset i * total relies on.
		int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();

		// create the other ccws based off of the first one
		for (int i = 1; i < arrLen; i++) {
			// A fresh array per ccw, so writing bytes 4 to 7 for one pair leaves the template
			// unchanged.
			byte[] ccwBuffer = new byte[ccwTotalSize];
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0,
					ccwTotalSize);

			// sourceLssDeviceType is not passed here; its flag bit comes from the copied template
			// bytes.
			flashCopyCCWs[i] = new FlashCopyEstablishCCW(options, ccwBuffer,
					ccwActualSize, sourceLSS, sourceVolumeID[i], targetLSS,
					targetVolumeID[i]);
		}
		return flashCopyCCWs;
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new FlashCopyResult(returnCode, responseData);
	}
}
