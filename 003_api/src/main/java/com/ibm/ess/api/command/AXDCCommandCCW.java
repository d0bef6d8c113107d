package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

import java.io.UnsupportedEncodingException;

/**
 * Base for commands whose buffer carries repeated records of master SSID, slave SSID and slave box
 * name, one record per pair.
 */
abstract class AXDCCommandCCW extends CCWBuffer {
	protected static final int BOX_NAME_SIZE = 10;
	protected static final int SSID_SIZE = 2;

	/**
	 * Instantiates a new aXDC ccw command.
	 *
	 * @param ccwType the type of the ccw, which determines the number of bytes
	 * used by the ccw
	 * @param dsoSuborder the dso suborder which specifies what function the dso
	 * ccw will be executed on the lss
	 * @param commandOptionIDs the option ids specifies which options within a
	 * given
	 * ccw32bytesDSO function should be selected.
	 * @param ccwIdentifierBuffer the ccw identifier buffer is used to relate a
	 * ccw
	 * to a volume
	 */
	protected AXDCCommandCCW(int ccwType, byte dsoSuborder, int[] commandOptionIDs,
			byte[] ccwIdentifierBuffer) {
		super(ccwType, dsoSuborder, commandOptionIDs, ccwIdentifierBuffer);
	}

	/**
	 * Instantiates a new aXDC ccw command.
	 *
	 * @param ccwType the type of the ccw
	 * @param ccw the ccw
	 * @param ccwBufferActualSize the ccw buffer actual size
	 * @param commandOptionIDs the command option ids
	 * @param ccwIdentifierBuffer the ccw identifier buffer
	 */
	protected AXDCCommandCCW(int ccwType, byte[] ccw, int ccwBufferActualSize, int[] commandOptionIDs,
			byte ccwIdentifierBuffer[]) {
		super(ccwType, ccw, ccwBufferActualSize, commandOptionIDs, ccwIdentifierBuffer);
	}

	/**
	 * Sets the subordinate or slave in the buffer
	 *
	 * @param START_BYTE the first byte to write to
	 * @param masterSSID - Master (Primary) Logical Storage Subsystem ID
	 * @param slaveBoxName - Slave (Secondary) SSID complex box name
	 * @param slaveSSID - Slave (Secondary) Logical Storage Subsystem ID
	 */
	protected final void setSlaves(int START_BYTE, int masterSSID[], String slaveBoxName[], int slaveSSID[])
			throws CommandCreationException {

		// Each pair takes SSID_SIZE + SSID_SIZE + BOX_NAME_SIZE = 14 bytes, so with START_BYTE 8
		// and two pairs the records fill bytes 8 to 35.
		int currByte = START_BYTE;

		// masterSSID sets the pair count; slaveSSID and slaveBoxName need at least as many entries
		// or an ArrayIndexOutOfBoundsException follows.
		for (int i = 0; i < masterSSID.length; i++) {

			// set the primary ssid
			byte twobytes[] = convertIntToTwoBytes(masterSSID[i]);
			setMultipleBytes(twobytes, currByte);
			currByte = currByte + SSID_SIZE;

			// set the secondary ssid
			twobytes = convertIntToTwoBytes(slaveSSID[i]);
			setMultipleBytes(twobytes, currByte);
			currByte = currByte + SSID_SIZE;

			// set the complex boxname
			try {
				// The box name always takes BOX_NAME_SIZE bytes, so the next record starts at a
				// fixed offset.
				setBoxNameBytes(slaveBoxName[i], BOX_NAME_SIZE, currByte);
				currByte = currByte + BOX_NAME_SIZE;
			} catch (UnsupportedEncodingException e) {
				// The encoding failure is wrapped so callers only handle the checked
				// CommandCreationException.
				throw new CommandCreationException("Could not encode boxname to ebcdic", e);
			}
		}

	}

}
