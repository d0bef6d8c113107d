package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.XDCOutOfSyncStatusOptions;
import com.ibm.ess.api.query.result.XDCOutOfSyncStatusResult;

/**
 * Creates a DSO command object that when executed will send a DSO ccw to the
 * ESS in order to query the state of XDC relationships.
 * 
 */
public class XDCOutOfSyncStatus extends ReadSubSystemData implements XDCOutOfSyncStatusOptions {

	/** Holds the DSO defined in this object. */
	private final XDCOutOfSyncStatusCCW xdcOutOfSyncStatusCCWs[] = new XDCOutOfSyncStatusCCW[1];

	/**
	 * Constructs a DSO command object that when executed will send a DSO ccw to
	 * the ESS in order to query the state of XDC relationships.
	 * 
	 * @param options
	 *            - set of options that dictate how to send the ccws and how to
	 *            process the result.
	 * @param deviceType
	 *            - the type of device to which the DSO ccw will be sent.
	 * @param sessionID
	 *            - the session ID to query (0-255).
	 * @param logicalSubsystem
	 *            - the subsystem number to which the DSO ccw will be sent.
	 * @param deviceAddress
	 *            - the device address to which the DSO ccw will be sent.
	 * @throws CommandCreationException
	 *             is thrown if the session ID is out of range or the command
	 *             cannot be created.
	 */
	public XDCOutOfSyncStatus(final int[] options, final int deviceType, final int sessionID,
			final int logicalSubsystem, final int deviceAddress) throws CommandCreationException {

		// This request always targets exactly one device address.
		super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });

		// The CCW stores the session ID in a single byte. Without this check, 256 would be sent as
		// session 0.
		if (sessionID > 255 || sessionID < 0) {
			throw new CommandCreationException("sessionID must be in the range of 0-255");
		}

		// Only built once the session ID passes the check, so an invalid ID never reaches the
		// buffer.
		xdcOutOfSyncStatusCCWs[0] = new XDCOutOfSyncStatusCCW(options, deviceType, sessionID, logicalSubsystem,
				deviceAddress);

	}

	/**
	 * Returns the defined CCW command buffer associated with the DSO request
	 * object.
	 * 
	 * @return - returns a command buffer that can be added and sent to the ESS
	 *         as a channel command word.
	 */
	@Override
	public byte[] getCCWCommandBuffer() {
		// The slot size comes from the first CCW, so every entry must have the same total size.
		// The array holds one entry, so the result is just that CCW's buffer.
		final int ccwTotalSize = xdcOutOfSyncStatusCCWs[0].getCCWBufferTotalSize();
		final int numberCCWs = xdcOutOfSyncStatusCCWs.length;
		final byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
		for (int i = 0; i < numberCCWs; i++) {
			final byte[] singleCCWBuffer = xdcOutOfSyncStatusCCWs[i].getCCWCommandBuffer();
			// Copies exactly ccwTotalSize bytes. Each single buffer must be at least that long.
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}
		return ccwBuffer;
	}

	/**
	 * Returns the ccw buffer size for a single ccw in the request.
	 * 
	 * @return - size in bytes.
	 */
	@Override
	public int getCCWBufferActualSize() {
		// The actual size is the used part of one CCW, while the total size includes the whole
		// buffer.
		return xdcOutOfSyncStatusCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * Returns the ccw buffer size.
	 * 
	 * @return - size in bytes.
	 */
	@Override
	public int getCCWBufferTotalSize() {
		// With one CCW, the request total equals that CCW's total.
		return xdcOutOfSyncStatusCCWs[0].getCCWBufferTotalSize();
	}

	/**
	 * Returns the logical subsystem number related to the ccw.
	 * 
	 * @return - the lss number.
	 */
	@Override
	public int getLSSNumber() {
		// The LSS is taken from the single CCW rather than stored here.
		return xdcOutOfSyncStatusCCWs[0].getLSSNumber();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ess.api.query.ReadSubSystemData#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] responseData) {
		// Wraps the reply in the out of sync result type.
		return new XDCOutOfSyncStatusResult(returnCode, responseData);
	}
}
