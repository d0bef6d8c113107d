/*
 * Decodes one fixed-layout path record, stored through setPathBytes, into target control-unit
 * identifiers and per-path values. Header fields sit at fixed offsets: plant code at 0-1, SSID at
 * 12-13, LSS at 14, path count at 15 and machine type at 18. Each path occupies an 8-byte group
 * holding its source port, target port and status. The path count sets the length of every
 * per-path array, so the same index refers to the same path in each array. The target WWNN is not
 * read from the record and must be supplied through setWwnnTgt.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;

public class PathInfo extends APathInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Path i's status byte is at 23 + 8*i, so the third path (i = 2) reads byte 39.
	 */
	private static final int PATH_STATUS_START_LOCATION = 23;
	private static final int BYTES_BETWEEN_PATH_STATUS = 8;
	private static final int PLANT_OF_MANUFACTURE = 0;
	private static final int MACHINE_TYPE = 18;
	private static final int NUM_VALID_PATHS_LOCATION = 15;
	private static final int LSS_NUM_LOCATION = 14;
	private static final int TARGET_SSID_LENGTH = 2;
	private static final int TARGET_SSID_LOCATION = 12;
    /**
     * Path i's source port is bytes 16+8i and 17+8i and its target port is bytes 20+8i and 21+8i,
     * so the third path reads 32-33 and 36-37.
     */
    private static final int SOURCE_PORT_START = 16;
    private static final int TARGET_PORT_START = 20;
    private static final int BYTES_BETWEEN_SRC_PORTS = 8;
    private static final int BYTES_BETWEEN_TGT_PORTS = 8;
    private static final int SRC_PORT_LENGTH = 2;
    private static final int TGT_PORT_LENGTH = 2;
    public static final int FIBRE_LOGICAL_PATH_ESTABLISHED_TO_ANOTHER_SS = 0x0B;
    
    
    /**
     * Stays null until setWwnnTgt is called after construction.
     */
    private byte [] wwnnTgt   = null;

	 public PathInfo(byte[] PathInfo)
	 {
		 setPathBytes(PathInfo);
	 }

	 public int[] getPathStatus()
	 {
		 int numPaths = getNumberOfPaths();
		 int[] paths = new int[numPaths];
		 byte status = -1;
		 int statusLocation = PATH_STATUS_START_LOCATION;
		 for (int i = 0; i < numPaths; i++)
		 {
			 status = -1;
			 status = pathBytes[statusLocation];
			 // The raw byte is mapped by the inherited determinatePathStatus rather than returned
			 // as is.
			 paths[i] = determinatePathStatus(status);
			 statusLocation += BYTES_BETWEEN_PATH_STATUS;
		 }
		 return paths;
	 }

	 public int getTargetLSSNumber()
	 {
		 byte LSSNum = this.pathBytes[LSS_NUM_LOCATION];
		 return ByteArrayConverter.convertByteToInt(LSSNum);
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
		 return ByteArrayConverter.convertByteToInt(this.pathBytes[MACHINE_TYPE]);
	 }

	 public String getTargetLSSNumberInHex()
	 {
		 byte LSSNum = this.pathBytes[LSS_NUM_LOCATION];
		 // Masking with 0xFF gives the unsigned value, so a byte of 0xF0 becomes "f0" rather than
		 // "fffffff0". There is no zero padding, so 0x0A becomes "a".
		 return Integer.toHexString(LSSNum & 0xFF);
	 }

	 public int getNumberOfPaths()
	 {
		 // The count byte is widened as a signed value, so bytes 0x80 and above come out negative.
		 // getPathStatus and both port getters size their arrays from this value.
		 byte numPaths = this.pathBytes[NUM_VALID_PATHS_LOCATION];
		 return numPaths;
	 }

	 public int getTargetSSID()
	 {
		 byte [] ssidBytes = new byte[2];
		 System.arraycopy(this.pathBytes, TARGET_SSID_LOCATION, ssidBytes, 0, TARGET_SSID_LENGTH);
		 return (ByteArrayConverter.buildIntFromTwoBytes(ssidBytes));
	 }
	 
	 public String getTargetSSIDasString()
	 {
		 byte [] ssidBytes = new byte[2];
		 System.arraycopy(this.pathBytes, TARGET_SSID_LOCATION, ssidBytes, 0, TARGET_SSID_LENGTH);
		 return (ByteArrayConverter.buildStringFromArray(ssidBytes));
	 }
	 
	 public int[] getPathSourcePorts()
	 {
		int numPaths = getNumberOfPaths();
		byte [] portBytes = new byte[SRC_PORT_LENGTH];
		int [] srcPorts = new int[numPaths];
		int portLocation = SOURCE_PORT_START;
		
		for (int i = 0; i < numPaths; i++)
		{
			System.arraycopy(pathBytes, portLocation, portBytes, 0, 
					portBytes.length);
			srcPorts[i] = ByteArrayConverter.buildIntFromTwoBytes(portBytes);
			portLocation += BYTES_BETWEEN_SRC_PORTS;
		}
		return srcPorts;
	}
	 
	 public int[] getPathTargetPorts()
	 {
		int numPaths = getNumberOfPaths();
		byte [] portBytes = new byte[TGT_PORT_LENGTH];
		int [] tgtPorts = new int[numPaths];
		int portLocation = TARGET_PORT_START;
		
		for (int i = 0; i < numPaths; i++)
		{
			System.arraycopy(pathBytes, portLocation, portBytes, 0, 
					portBytes.length);
			tgtPorts[i] = ByteArrayConverter.buildIntFromTwoBytes(portBytes);
			portLocation += BYTES_BETWEEN_TGT_PORTS;
		}
		return tgtPorts;
	}

    public long getWWNNofTgtCU() 
    {
        return (ByteArrayConverter.getLongFromByteArray(wwnnTgt));
    }

	public void setWwnnTgt(byte [] wwnn) 
	{
	    this.wwnnTgt = wwnn;
	}
}
