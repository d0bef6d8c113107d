/*
 * Decodes an extended path record through the same getters as PathInfo, but with a larger layout.
 * The target WWNN is read from the record itself at bytes 12-19 instead of being set afterwards.
 * SSID sits at 20-21, LSS at 22, a six-character EBCDIC machine type at 23-28, plant code at 32-33
 * and the path count at 34. Per-path ports and status repeat every 8 bytes, and the count from
 * byte 34 sizes each per-path array. The port getters share one helper that takes start, length
 * and stride.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

public class PathInfoExtended extends APathInfo
{
	private static final int SECONDARY_WWNN_START = 12;
	/**
	 * Path i's status byte is at 42 + 8*i, so the third path reads byte 58.
	 */
	private static final int PATH_STATUS_BYTE = 42;
	private static final int SAID_INCREMENT = 8;
	private static final int NUMBER_OF_PATHS_BYTE = 34;
	private static final int TARGET_LSS_BYTE = 22;
	private static final int PLANT_OF_MANUFACTURE = 32;
	private static final int MACHINE_TYPE = 23;
	private static final int TARGET_SSID_LENGTH = 2;
	private static final int TARGET_SSID_LOCATION = 20;
    private static final int SOURCE_PORT_START = 35;
    private static final int TARGET_PORT_START = 39;
    private static final int BYTES_BETWEEN_SRC_PORTS = 8;
    private static final int BYTES_BETWEEN_TGT_PORTS = 8;
    private static final int SRC_PORT_LENGTH = 2;
    private static final int TGT_PORT_LENGTH = 2;

	public PathInfoExtended(byte[] PathInfo)
	{
		setPathBytes(PathInfo);
	}

	public int[] getPathStatus()
	{
		int numPaths = getNumberOfPaths();
		int[] pathStatus = new int[numPaths];
		for (int i = 0; i < numPaths; i++)
		{
			// The byte is only converted to int; unlike PathInfo, no determinatePathStatus mapping
			// is applied.
			pathStatus[i] = ByteArrayConverter.convertByteToInt
			(getPathBytes()[PATH_STATUS_BYTE + (i * SAID_INCREMENT)]);
		}
		return pathStatus;
	}

	public int getNumberOfPaths()
	{
		// A count of n means the status loop reads up to byte 42 + 8*(n-1), so the record must
		// reach that far.
		return ByteArrayConverter.convertByteToInt(getPathBytes()[NUMBER_OF_PATHS_BYTE]);
	}

	public int getTargetLSSNumber()
	{
		return ByteArrayConverter.convertByteToInt(getPathBytes()[TARGET_LSS_BYTE]);
	}

	public String getTargetPlantOfManufacture()
	{
		byte [] PlantOfManufacture = new byte[2];
		int start = PLANT_OF_MANUFACTURE;
		PlantOfManufacture[0] = this.pathBytes[start];
		PlantOfManufacture[1] = this.pathBytes[start + 1];
		return ByteArrayConverter.getStringFromEBCDICBytes(PlantOfManufacture);
	}

	public int getTargetMachineType()
	{
		byte[] bytes = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(MACHINE_TYPE, 6, getPathBytes());
		String machineType = ByteArrayConverter.getStringFromEBCDICBytes(bytes);
		// The mapping is 002107 to 1, 001750 to 2 and 002105 to 0. An all-NUL field also gives 0
		// but is not logged. Any other text is logged with NULs shown as spaces and also gives 0,
		// so a 0 result does not identify the type.
		if (machineType.equals("002107"))
		{
			return 1;
		}
		else if (machineType.equals("001750"))
		{
			return 2;
		}
		else if (machineType.equals("002105"))
		{
			return 0;
		}
        else if (machineType.equals("\0\0\0\0\0\0"))
        {
            return 0;
        }
		else
		{
		    Logger.warn(this, "getTargetMachineType", "unexpected machine type: " + machineType.replace('\0', ' '));
			return 0;
		}
	}

	public String getTargetLSSNumberInHex()
	{
		// Formats the value from getTargetLSSNumber in hex without zero padding, so 31 becomes
		// "1f".
		return Integer.toHexString(getTargetLSSNumber());
	}

	public int getTargetSSID()
	{
		byte[] ssidBytes = new byte[2];
		System.arraycopy(pathBytes, TARGET_SSID_LOCATION, ssidBytes, 0,
				TARGET_SSID_LENGTH);
		return (ByteArrayConverter.buildIntFromTwoBytes(ssidBytes));
	}

	public String getTargetSSIDasString()
	{
		byte[] ssidBytes = new byte[2];
		System.arraycopy(pathBytes, TARGET_SSID_LOCATION, ssidBytes, 0,
				TARGET_SSID_LENGTH);
		return (ByteArrayConverter.buildStringFromArray(ssidBytes));
	}

	public int[] getPathSourcePorts()
	{
		return getPathPorts(SOURCE_PORT_START, SRC_PORT_LENGTH, BYTES_BETWEEN_SRC_PORTS);
	}

	public int[] getPathTargetPorts()
	{
		return getPathPorts(TARGET_PORT_START, TGT_PORT_LENGTH, BYTES_BETWEEN_TGT_PORTS);
	}

	/**
	 * Copies length bytes at each position into one reused buffer and converts them with
	 * buildIntFromTwoBytes, then steps by delta. With start 35 and delta 8, the reads cover bytes
	 * 35-36, 43-44 and 51-52 for three paths.
	 */
	public int[] getPathPorts(int start, int length, int delta)
	{
		int numPaths = getNumberOfPaths();
		byte[] portBytes = new byte[length];
		int[] ports = new int[numPaths];
		int portLocation = start;

		for (int i = 0; i < numPaths; i++)
		{
			System.arraycopy(pathBytes, portLocation, portBytes, 0,
					portBytes.length);
			ports[i] = ByteArrayConverter.buildIntFromTwoBytes(portBytes);
			portLocation += delta;
		}
		return ports;
	}

	@Override
	public long getWWNNofTgtCU()
	{
		return getLongValue(SECONDARY_WWNN_START);
	}

	/**
	 * Copies bytes startIndex through startIndex+7 in order and hands them to
	 * getLongFromByteArray; for the WWNN these are bytes 12-19.
	 */
	protected long getLongValue(int startIndex)
	{
		byte[] bytes = new byte[8];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = getByteValue(startIndex + i);
		}
		return ByteArrayConverter.getLongFromByteArray(bytes);
	}

	/**
	 * Being final, subclasses cannot change where getLongValue reads its bytes from.
	 */
	protected final byte getByteValue(int byteLocation)
	{
		return getPathBytes()[byteLocation];
	}
}
