package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Abstract Class that containing a byte array of path related data.
 * <p>
 * <b>Path Data</b>
 * <table border="2" frame="box" rules="all" align="center">
 * <tr>
 * <td align="center"><b>Byte</b></td>
 * <td align="center"><b>Bits</b></td>
 * <td align="center"><b>Data</b></td>
 * </tr>
 * <tr>
 * <td>0x00</td>
 * <td>0-7</td>
 * <td>Path status. 0x00 = No path or always unestablished<br/>
 * 0x01 = ESCON path established<br/>
 * 0x02 = Initialization failed<br>
 * 0x03 = Timeout<br/>
 * 0x04 = No resources at primary<br/>
 * 0x05 = No resources at secondary<br/>
 * 0x06 = Secondary box LSS does not exist<br/>
 * 0x07 = Secondary SSID does not match<br/>
 * 0x08 = Escon link offline<br/>
 * 0x09 = Established, failed will retry<br/>
 * 0x0a = Primary port in use<br/>
 * 0x10= Config Error<br/>
 * 0x13 = BACNET path established<br/>
 * 0x14 = BACNET link down<br/>
 * 0x15 = BACNET retry exceeded<br/>
 * 0x16 = BACNET secondary not PPRC capable<br/>
 * 0x17 = BACNET secondary LSS not available<br/>
 * 0x18 = BACNET primary login exceeded<br/>
 * 0x19 = BACNET secondary login exceeded<br/>
 * 0x1a = BACNET primary not capable<br/>
 * 0x1b = PPRC primary port degraded due to high failure rate<br/>
 * 0x1c = PPRC primary port removed due to high failure rate</td>
 * </tr>
 * <tr>
 * <td>0x01</td>
 * <td>0</td>
 * <td>System adapter at endpoint of path attached secondary device.
 * 0= not attached, 1= attached.</td>
 * </tr>
 * <tr>
 * <td>0x02-0x0b</td>
 * <td></td>
 * <td>EBCDIC secondary device box</td>
 * </tr>
 * <tr>
 * <td>0x0c-0x0f</td>
 * <td></td>
 * <td>EBCDIC secondary LSS number (0-125)</td>
 * </tr>
 * <tr>
 * <td>0x10-0x13</td>
 * <td></td>
 * <td>Plant of manufacture for secondary</td>
 * </tr>
 * <tr>
 * <td>0x14-0x15</td>
 * <td></td>
 * <td>Machine type for secondary</td>
 * </tr>
 * <tr>
 * <td>0x16-0x17</td>
 * <td></td>
 * <td>Model brand/symbol for secondary</td>
 * </tr>
 * <tr>
 * <td>0x18-0x1b</td>
 * <td></td>
 * <td>Secondary sequence number</td>
 * </tr>
 * <tr>
 * <td>0x1c-0x1f</td>
 * <td></td>
 * <td>Secondary SSID</td>
 * </tr>
 * <tr>
 * <td>0x20-0x23</td>
 * <td></td>
 * <td>Primary source port</td>
 * </tr>
 * <tr>
 * <td>0x24-0x27</td>
 * <td></td>
 * <td>Primary destination port</td>
 * </tr>
 * </table>
 * 
 */
public abstract class APathInfo {
	// CONSTANTS FOR PATH STATUS BYTE NUMBER FOR ANY DSO REQUEST THAT RETURNS
	// THAT INFO.

	/** Describes that nopath exist. */
	public static final int NO_PATH_TYPE = -1;
	/** Describes that no path is established. */
	public static final int NO_PATH = 0x00;
	/** Describes that an escon path is establised. */
	public static final int ESCON_PATH_ESTABLISHED = 0x01;
	/** Path initialization failed. */
	public static final int INIT_FAILED = 0x02;
	/** Path is timeing out. */
	public static final int TIMEOUT = 0x03;
	/** Path has no resources. */
	public static final int NO_RESOURCES_AT_PRIMARY = 0x04;
	/** Path has no secondary resources. */
	public static final int NO_RESOURCES_AT_SECONDARY = 0x05;
	/** Secondary box has an lss mismatch. */
	public static final int SECONDARY_BOX_LSS_MISMATCH = 0x06;
	/** Secondary has an ssid mismatch. */
	public static final int SECONDARY_SSID_MISMATCH = 0x07;
	/** Escon link is offline. */
	public static final int ESCON_LINK_OFFLINE = 0x08;
	/** Established but failed but will retry. */
	public static final int ESTABLISHED_FAILED_WILL_RETRY = 0x09;
	/** Primary port is in use. */
	public static final int PRIMARY_PORT_IN_USE = 0x0A;
	/** Configuration Error. */
	public static final int CONFIG_ERROR = 0x10;
	/** Bacnet path is established. */
	public static final int FIBRE_PATH_ESTABLISHED = 0x13;
	/** Bacnet path link is down. */
	public static final int FIBRE_PATH_LINK_DOWN = 0x14;
	/** Bacnet path retry exceeded. */
	public static final int FIBRE_PATH_RETRY_EXCEEEDED = 0x15;
	/** Bacnet secondary not capable. */
	public static final int FIBRE_SECONDARY_NOT_CAPABLE = 0x16;
	/** Bacnet secondary not available. */
	public static final int FIBRE_SECONDARY_NOT_AVAILABLE = 0x17;
	/** Bacnet primary login exceeded. */
	public static final int FIBRE_PRIMARY_LOGIN_EXCEEDED = 0x18;
	/** Bacnet secondary login exceeded. */
	public static final int FIBRE_SECONDARY_LOGIN_EXCEEDED = 0x19;
	/** Bacnet primary not capable. */
	public static final int FIBRE_PRIMARY_NOT_CAPABLE = 0x1a;
	/** Degraded due to high failures. */
	public static final int FIBRE_DEGRADED_HIGH_FAILURE_RATE = 0x1b;
	/** Removed due to high failures. */
	public static final int FIBRE_REMOVED_HIGH_FAILURE_RATE = 0x1c;

	// CONSTANTS TO DESCRIBE FORMAT OF THE PATH BYTES.
	private static final int START_BOX_NAME = 2;
	/**
	 * Bytes 2 to 11 hold the secondary box name.
	 */
	private static final int LENGTH_BOX_NAME = 10;

	/** Constant for displaying path data, length of each line. */
	private static final int DISPLAY_LENGTH = 10;

	/** Byte array holding the path bytes from DSO response. */
	protected byte[] pathBytes = null;

	/**
	 * <b>Abstract</b> Returns the paths status.
	 * 
	 * @return int[]
	 */
	public abstract int[] getPathStatus();

	/**
	 * <b>Abstract</b> Returns the WWNN value of the Target CU.
	 * 
	 * @return long - WWNN
	 */
	public abstract long getWWNNofTgtCU();

	/**
	 * Determines the type of path that has received for a given in coming byte
	 * representing the path.
	 * 
	 * @param pathStatus
	 *            - the path status byte.
	 * @return int - the integer constant representing that path type.
	 */
	protected int determinatePathStatus(final byte pathStatus) {
		// Anything not matched below stays NO_PATH_TYPE (-1).
		int returnType = NO_PATH_TYPE;

		// Each listed code maps to a constant of the same value, so the switch only filters out
		// unknown codes. Codes 0x0B to 0x0F, 0x11 and 0x12 are unknown. The byte is signed, so
		// 0x80 is logged as -128.
		switch (pathStatus) {
		// Bacnet non-fibre specific path types first
		case 0x00:
			returnType = NO_PATH;
			break;
		case 0x01:
			returnType = ESCON_PATH_ESTABLISHED;
			break;
		case 0x02:
			returnType = INIT_FAILED;
			break;
		case 0x03:
			returnType = TIMEOUT;
			break;
		case 0x04:
			returnType = NO_RESOURCES_AT_PRIMARY;
			break;
		case 0x05:
			returnType = NO_RESOURCES_AT_SECONDARY;
			break;
		case 0x06:
			returnType = SECONDARY_BOX_LSS_MISMATCH;
			break;
		case 0x07:
			returnType = SECONDARY_SSID_MISMATCH;
			break;
		case 0x08:
			returnType = ESCON_LINK_OFFLINE;
			break;
		case 0x09:
			returnType = ESTABLISHED_FAILED_WILL_RETRY;
			break;
		case 0x0A:
			returnType = PRIMARY_PORT_IN_USE;
			break;
		case 0x10:
			returnType = CONFIG_ERROR;
			break;
		// BACnet fibre specific path types
		case 0x13:
			returnType = FIBRE_PATH_ESTABLISHED;
			break;
		case 0x14:
			returnType = FIBRE_PATH_LINK_DOWN;
			break;
		case 0x15:
			returnType = FIBRE_PATH_RETRY_EXCEEEDED;
			break;
		case 0x16:
			returnType = FIBRE_SECONDARY_NOT_CAPABLE;
			break;
		case 0x17:
			returnType = FIBRE_SECONDARY_NOT_AVAILABLE;
			break;
		case 0x18:
			returnType = FIBRE_PRIMARY_LOGIN_EXCEEDED;
			break;
		case 0x19:
			returnType = FIBRE_SECONDARY_LOGIN_EXCEEDED;
			break;
		case 0x1a:
			returnType = FIBRE_PRIMARY_NOT_CAPABLE;
			break;
		case 0x1b:
			returnType = FIBRE_DEGRADED_HIGH_FAILURE_RATE;
			break;
		case 0x1c:
			returnType = FIBRE_REMOVED_HIGH_FAILURE_RATE;
			break;
		default:
			// Unknown codes are logged, not thrown, so callers must handle -1.
			Logger.warn(this, "determinatePathStatus", "Unexpected path type = " + pathStatus);

			// unassigned value...
			returnType = NO_PATH_TYPE;
			break;
		}

		return returnType;
	}

	/**
	 * Formats the entire Path data for displaying, while maintaining readable
	 * prospective.
	 * 
	 * @return String.
	 */
	@Override
	public String toString() {

		final StringBuilder strBuf = new StringBuilder();
		// The platform separator is used so each chunk starts on its own line.
		final String separator = System.getProperty("line.separator");

		// break instruction into smaller chunks for readable formating
		// purposes.
		for (int i = 0; i < pathBytes.length; i += DISPLAY_LENGTH) {
			int tempSize = DISPLAY_LENGTH;
			// check is final chunk is less than displayLength.
			if ((i + DISPLAY_LENGTH) >= pathBytes.length) {
				// Shortens only the final chunk. When the length is an exact multiple of 10, this
				// still yields 10.
				tempSize = pathBytes.length - i;
			}

			final byte[] tempBytes = new byte[tempSize];

			System.arraycopy(pathBytes, i, tempBytes, 0, tempSize);

			// The label is the decimal offset of the chunk's first byte.
			strBuf.append(separator + "byte [" + i + "] " + ByteArrayConverter.buildStringFromArray(tempBytes));
		}
		return strBuf.toString();
	}

	/**
	 * Returns the bytes related to path information.
	 * 
	 * @return byte[]
	 */
	public byte[] getPathBytes() {
		// Returns the internal array itself, so callers share it.
		return pathBytes;
	}

	/**
	 * Sets the bytes related to path information.
	 * 
	 * @param bytes
	 *            - the path bytes.
	 */
	public void setPathBytes(final byte[] bytes) {
		// Stores the reference as given. It must be set before toString or any byte getter is
		// used.
		pathBytes = bytes;
	}

	/**
	 * Returns the number of valid paths based on the response bytes.
	 * 
	 * @return int - the number of valid paths.
	 */
	public abstract int getNumberOfPaths();

	/**
	 * Returns the Symbolic Name for the secondary box.
	 * 
	 * <p>
	 * Byte 2-11. (Size of 10).
	 * 
	 * @return String.
	 */
	public String getTargetBoxName() {
		final byte[] boxNameBytes = new byte[LENGTH_BOX_NAME];

		// pathBytes needs at least 12 bytes here, or arraycopy throws.
		System.arraycopy(pathBytes, START_BOX_NAME, boxNameBytes, 0, LENGTH_BOX_NAME);

		String boxName = null;
		try {
			// On a decoding failure this returns null, unlike APPRCRelationship, which returns an
			// empty String.
			boxName = new String(boxNameBytes, "cp037");
		} catch (final UnsupportedEncodingException e) {
			Logger.exception(this, "getTargetBoxName", e);
			return null;
		}

		// The name is normalized first and then stripped of surrounding whitespace.
		return ReadSubSystemDataResult.formatESSName(boxName).trim();
	}

	/**
	 * Returns the LSS number of the target CU.
	 * 
	 * <p>
	 * Byte 12-15. (Size of 4).
	 * 
	 * @return int - lss number.
	 */
	public abstract int getTargetLSSNumber();

	/**
	 * Returns the plant of manufacturer of the target CU.
	 * 
	 * <p>
	 * Byte 16-19. (Size of 4).
	 * 
	 * @return String.
	 */
	public abstract String getTargetPlantOfManufacture();

	/**
	 * Returns the machine type of the target CU.
	 * 
	 * <p>
	 * Byte 20-21. (Size of 2).
	 * 
	 * @return int.
	 */
	public abstract int getTargetMachineType();

	/**
	 * Returns the LSS number in Hexademical format.
	 * 
	 * <p>
	 * Byte 12-15. (Size of 4).
	 * 
	 * @return String.
	 */
	public abstract String getTargetLSSNumberInHex();

	/**
	 * Returns the SSID Number in Integer format.
	 * 
	 * <p>
	 * Byte 28-31. (Size of 4).
	 * 
	 * @return int.
	 */
	public abstract int getTargetSSID();

	/**
	 * Returns the SSID Number in String format.
	 * 
	 * <p>
	 * Byte 28-31. (Size of 4).
	 * 
	 * @return String.
	 */
	public abstract String getTargetSSIDasString();

	/**
	 * Returns the source port number of the target CU.
	 * 
	 * <p>
	 * Byte 32-35. (Size of 4).
	 * <p>
	 * Adapter ID = byte 32 Logical port = byte 33 20 00 = slot 0, port 0 2b 00
	 * = slot 2, port b
	 * 
	 * @return int[]
	 */
	public abstract int[] getPathSourcePorts();

	/**
	 * Returns the destination port number.
	 * 
	 * <p>
	 * Byte 36-39. (Size of 4).
	 * 
	 * @return int[]
	 */
	public abstract int[] getPathTargetPorts();

}
