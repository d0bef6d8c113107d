package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.XDCSessionsAndDevicesOptions;
import com.ibm.ess.api.query.result.XDCSessionsAndDevicesResult;

/**
 * Creates a DSO command object that when executed will send a DSO ccw to the
 * ESS in order to query the XDC sessions and devices of a logical subsystem.
 * 
 */
public class XDCSessionsAndDevices extends ReadSubSystemData implements XDCSessionsAndDevicesOptions {

	/** Holds the DSO defined in this object. */
	private final XDCSessionsAndDevicesCCW xdcSessionsAndDevicesCCWs[] = new XDCSessionsAndDevicesCCW[1];

	/**
	 * Constructs a DSO command object that when executed will send a DSO ccw to
	 * the ESS in order to query the XDC sessions and devices.
	 * 
	 * @param options
	 *            - set of options that dictate how to send the ccws and how to
	 *            process the result.
	 * @param deviceType
	 *            - the type of device to which the DSO ccw will be sent.
	 * @param logicalSubsystem
	 *            - the subsystem number to which the DSO ccw will be sent.
	 * @param deviceAddress
	 *            - the device address to which the DSO ccw will be sent.
	 * @throws CommandCreationException
	 *             is thrown if the command cannot be created.
	 */
	public XDCSessionsAndDevices(final int[] options, final int deviceType, final int logicalSubsystem,
			final int deviceAddress) throws CommandCreationException {

		// One device address is wrapped in an array for the base class. Unlike the session based
		// queries, no session ID is taken.
		super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });

		// The single CCW is built with the same values passed to the base class.
		xdcSessionsAndDevicesCCWs[0] = new XDCSessionsAndDevicesCCW(options, deviceType, logicalSubsystem, deviceAddress);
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
		// The slot size is read from entry 0, so all entries must share one total size. There is
		// exactly one entry.
		final int ccwTotalSize = xdcSessionsAndDevicesCCWs[0].getCCWBufferTotalSize();
		final int numberCCWs = xdcSessionsAndDevicesCCWs.length;
		final byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
		for (int i = 0; i < numberCCWs; i++) {
			final byte[] singleCCWBuffer = xdcSessionsAndDevicesCCWs[i].getCCWCommandBuffer();
			// The slot offset is i times the total size. Entry 0 starts at offset 0.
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
		// The actual size of the one CCW stands for the whole request.
		return xdcSessionsAndDevicesCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * Returns the ccw buffer size.
	 * 
	 * @return - size in bytes.
	 */
	@Override
	public int getCCWBufferTotalSize() {
		// With one CCW, the request total equals that CCW's total.
		return xdcSessionsAndDevicesCCWs[0].getCCWBufferTotalSize();
	}

	/**
	 * Returns the logical subsystem number related to the ccw.
	 * 
	 * @return - the lss number.
	 */
	@Override
	public int getLSSNumber() {
		// The LSS comes from the CCW rather than being stored here.
		return xdcSessionsAndDevicesCCWs[0].getLSSNumber();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ess.api.query.ReadSubSystemData#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] responseData) {
		// Wraps the reply in the sessions and devices result type.
		return new XDCSessionsAndDevicesResult(returnCode, responseData);
	}
}
