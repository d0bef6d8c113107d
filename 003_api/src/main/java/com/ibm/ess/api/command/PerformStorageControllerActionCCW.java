/*
 * Base for storage controller action commands, where subclasses only pick the action. The
 * constructor checks the action type, then fills the buffer with the action code, a millisecond
 * timestamp, the LSS and a bitmap of the given CCAs.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PerformStorageControllerCommandCCWResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * Passes the specified CCAs into a storage controller action command.
 */
public abstract class PerformStorageControllerActionCCW extends CCWBuffer {

	private static final byte DSO_SUBORDER = (byte) 0x29;

	private final int lss; 
	
	public PerformStorageControllerActionCCW(int lss, int[] ccas, int ccwDeviceType, StorageControllerActionOptions type) {
		// The first CCA supplies the device address, so ccas must hold at least one element.
		super(1, DSO_SUBORDER, new int[0], ByteArrayConverter
				.buildByteArrayFromInteger(ccas[0]));
		trimCCWBuffer(50);
		this.lss = lss;
		
		if (ccwDeviceType == 2) {
			setBitValue(1, 5, true);  }
		
		validateType(type);
		setByteValue(2,type.getAction());
		setBitValue(4, 0, true);
		
		long time = System.currentTimeMillis();
		
		byte[] timeBytes = ByteArrayConverter.buildByteArrayFromLong(time);
		
		setMultipleBytes(timeBytes, 6);
		
		// Only the low eight bits of lss are stored.
		setByteValue(16,(byte)lss);
		
		// one bit per CCA, starting at byte 18
		for (int i = 0; i < ccas.length; i++) {
			int cca = ccas[i];  
			if (cca < 0 || cca > 0xFF) {
				throw new IllegalArgumentException("Invalid CCA:" + cca);
			}
			// CCAs 0 to 255 map onto bitmap bytes 18 through 49, which fit in the 50-byte trim;
			// for example, CCA 13 sets bit 5 of byte 19.
			int theByte = 18 + (cca / 8);
			int theBit = cca % 8;
			setBitValue(theByte,theBit,true);
		}
	}

	private void validateType(StorageControllerActionOptions type) {
		switch (type) {
		case SET_DEVICE_SOFT_FENCE:
			// After the warning this case falls through to the break, so both soft-fence actions
			// pass and any other action is rejected.
			Logger.warn(this, "validateType", "Attempting to set soft fence.  This will fail unless a z/OS Connection is being used.");
		case RESET_DEVICE_SOFT_FENCE:
			break;
		default:
			throw new IllegalArgumentException("The type: " + type + " is not supported");

		}
		
	}

	@Override
	public int getLSSNumber() {
		return lss;
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PerformStorageControllerCommandCCWResult(returnCode,responseData);
	}

}
