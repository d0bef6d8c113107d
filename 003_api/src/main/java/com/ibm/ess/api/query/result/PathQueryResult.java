package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Parsed response of a path query. Source fields are the LSS at byte 4, machine type at 11, box
 * name at 12-21 (cp037), SSID at 22-23 and plant at 24-25. Four 80-byte path entries follow at 60,
 * 140, 220 and 300. The source WWNN is at 384-391, followed by one 8-byte target WWNN per entry
 * slot from 392.
 */
public class PathQueryResult extends ReadSubSystemDataResult 
{

    private static final long serialVersionUID = 1L;
    private PathInfo [] paths;
    private int numberOfMappings;
    private String sourceBoxName;
    private byte [] sourceSSID;
    private int sourceLSS;
    private String plantOfManufacture;
    private int machineType;

    private static final int SOURCE_BOX_NAME_LOCATION = 12;
    private static final int SOURCE_BOX_NAME_LENGTH = 10;
    private static final int SOURCE_SSID_LOCATION = 22;
    private static final int SOURCE_SSID_LENGTH = 2;
    private static final int SOURCE_LSS_LOCATION = 4;
    private static final int TOTAL_PATH_SIZE = 320;
    private static final int START_PATH_INFO = 60;
    private static final int SOURCE_WWNN_LOCATION = 384;
    private static final int TARGET_WWNN_START_LOCATION = 392;
    private static final int WWNN_SIZE = 8;
    private static final int PLANT_MANUFACTURE_LENGTH = 2;
    private static final int PLANT_MANUFACTURE_LOCATION = 24;
    private static final int MACHINE_TYPE_LOCATION = 11;

    public PathQueryResult(int returnCode, byte[] responseData) 
    {
        super(returnCode, responseData);
        this.numberOfMappings = 0;
        this.sourceBoxName = null;
        this.sourceLSS = 0;
        this.machineType = -1;
        // A non-zero return code or empty data leaves paths and sourceSSID null, numberOfMappings
        // 0 and machineType -1. Any other response must hold at least 380 bytes, plus the WWNN of
        // each used slot, or System.arraycopy throws out of the constructor.
        if (returnCode == 0)
        {
        	if (responseData.length > 0)
        	{
        		setSourceInfo();
				setPathInfo();
        	}
        }
    }

    private void setSourceInfo()
    {
        byte [] boxNameBytes = new byte[SOURCE_BOX_NAME_LENGTH];
        byte [] queryResult = getResponseData();
		System.arraycopy(queryResult, 
				SOURCE_BOX_NAME_LOCATION, 
				boxNameBytes, 
				0,
				SOURCE_BOX_NAME_LENGTH);
		
		String boxName = null;
		try 
		{
			boxName = new String (boxNameBytes, "cp037");
			setSourceBoxName(ReadSubSystemDataResult.formatESSName(boxName));
			
        }
        catch (UnsupportedEncodingException e) 
        {
            // If cp037 cannot be used, the box name stays null and parsing goes on.
            Logger.exception(this, "setSourceInfo", e);
        }
		
		setSourceMachineType(ByteArrayConverter.convertByteToInt(queryResult[MACHINE_TYPE_LOCATION]));

		byte [] plantOfManufacturebytes = new byte [PLANT_MANUFACTURE_LENGTH];
		System.arraycopy(queryResult,
						 PLANT_MANUFACTURE_LOCATION, 
						 plantOfManufacturebytes, 
						 0, 
						 PLANT_MANUFACTURE_LENGTH);
		
		setPlantOfManufacture(ByteArrayConverter.getStringFromEBCDICBytes(plantOfManufacturebytes));

        byte [] ssidBytes = new byte[2];
		System.arraycopy(queryResult, 
				SOURCE_SSID_LOCATION, 
				ssidBytes, 
				0, 
				SOURCE_SSID_LENGTH);
		setSourceSSID(ssidBytes);

		byte lssByte = queryResult[SOURCE_LSS_LOCATION];
		setSourceLSS(ByteArrayConverter.convertByteToInt(lssByte));
    }

	private void setPlantOfManufacture(String plantOfManufacture) 
	{
		this.plantOfManufacture = plantOfManufacture;
	}
	
	public String getSourcePlantOfManufacture()
	{
		return this.plantOfManufacture;
	}

	private void setPathInfo() 
	{
		ArrayList<PathInfo> pathVector = new ArrayList<PathInfo>();
		int pathIndex = 0;		
		// Four slots at offsets 60, 140, 220 and 300; the loop stops before 380.
		for (int offset = START_PATH_INFO; offset < (START_PATH_INFO + TOTAL_PATH_SIZE); 
				offset += 80) 
		{
			byte [] newByteArray = new byte[80];
			System.arraycopy(getResponseData(), offset, newByteArray, 0, 80);
            PathInfo path = new PathInfo(newByteArray);
            // Entries whose path count is zero or negative are dropped.
            if (path.getNumberOfPaths() > 0)
            {
                int wwnnloc = (pathIndex * WWNN_SIZE + TARGET_WWNN_START_LOCATION); // locate WWNN in map
                byte [] wwnnBytes = new byte[WWNN_SIZE];
                System.arraycopy(getResponseData(), wwnnloc, wwnnBytes, 0, WWNN_SIZE);
                path.setWwnnTgt(wwnnBytes);
                pathVector.add(path);
            }
           // Counts every slot, kept or not, so the WWNN stays tied to slot position. A path in
           // slot 2 takes its WWNN from 408-415 even when slots 0 and 1 were empty.
           pathIndex++;
		}
		
		// With no kept entries, paths stays null rather than becoming an empty array, and
		// numberOfMappings stays 0.
		if (!pathVector.isEmpty())
		{		
			this.paths = pathVector.toArray(new PathInfo[0]); // all the real paths. sized to arraylist.
			numberOfMappings = this.paths.length;
		}
		
		// Must run after paths is set, because the check reads this.paths.
		if (isPrintingOfDebugInfoNeeded())
		{
			printDebugPath();
		}
	}

    /**
     * Debug method.  Determines if printing of supplemental debug information about the path
     * is necessary.
     *
     * @return <code>true</code> if printing is needed.  <code>false</code> otherwise
     */
	protected boolean isPrintingOfDebugInfoNeeded()
	{
		if (null == this.paths) return false;
			
		// Returns true at the first entry with a source or target port of 0x0000 or 0xFFFF.
		for (PathInfo path : this.paths)
		{
			if (!isPortListNormal(path.getPathSourcePorts()) || 
				!isPortListNormal(path.getPathTargetPorts()))
					return true;
		}
		return false;
	}

    /**
     * Debug method.  Prints out additional information about the paths.
     */
	protected void printDebugPath()
	{
		final String METHOD_NAME = "printDebugPath"; 
		Logger.info(this, METHOD_NAME, "Return Code = " + getReturnCode());
		Logger.info(this, METHOD_NAME, ByteArrayConverter.buildCCWInfoString(getResponseData()));
		Logger.info(this, METHOD_NAME, "NumberOfMappings = " + this.numberOfMappings);
		// Assumes paths is non-null. setPathInfo calls this only after isPrintingOfDebugInfoNeeded
		// returned true, which requires that.
		for (int i = 0; i < this.paths.length; i++)
		{
			Logger.info(this, METHOD_NAME, "paths[" + i + "] = " + this.paths[i]);
		}	
	}
	
    /**
     * Returns true if every port in the passed list is a valid port 
     * number.  0xFFFF or 0x0000 is invalid
     *
     * @param ports ports to check
     * @return <code>true</code> if all ports are valid
     */
    public static boolean isPortListNormal(int []ports)
    {
    	// An empty list counts as normal.
    	for (int port : ports)
    	{
    		if (!isPortNormal(port)) return false;
    	}
    	return true;
    }
    
    /**
     * Returns true if passed perameter is a valid port 
     * number.  0xFFFF or 0x0000 is invalid
     *
     * @param port port to check
     * @return <code>true</code> if port is valid
     */
    public static boolean isPortNormal(int port)
    {
    	if ((port == 0xFFFF) || (port == 0x0000)) return false;
    	return true;
    }
    
    /**
     * @return <code>true</code> if primary Volume is addressed
     */
    public boolean isPrimaryVolumeAddressed ()
	{
        byte byteOne = (getResponseData()[0x01]);
		// A clear bit 0 of byte 1, as numbered by checkBitValue, means the primary volume is
		// addressed.
		return !ByteFunctions.checkBitValue(byteOne, 0);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		StringBuffer strBuf = new StringBuffer();
		if (paths == null)
		{
			return "";
		}
		else
		{
			for (int i = 0; i < this.paths.length; i++)
			{
				strBuf.append("path "+i+" "+paths[i].toString() + System.getProperty("line.separator"));
			}
			return (strBuf.toString());
		}
	}

	public String entireBufferToString()
	{
		return (ByteArrayConverter.buildStringFromArray(getResponseData()));
	}

	/**
	 * @return Returns the paths.
	 */
	public PathInfo[] getPaths() 
	{
		// Returns the held array itself, or null when no entry had paths.
		return this.paths;
	}

	/**
	 * @return Returns the numberOfMappings.
	 */
	public int getNumberOfMappings() 
	{
		return numberOfMappings;
	}

	/**
	 * @param numberOfMappings The numberOfMappings to set.
	 */
	public void setNumberOfMappings(int numberOfMappings) 
	{
		// Does not touch paths, so the count can then differ from paths.length.
		this.numberOfMappings = numberOfMappings;
	}

	/**
	 * @return Returns the sourceBoxName.
	 */
	public String getSourceBoxName() 
	{
		return sourceBoxName;
	}
	
	/**
	 * @param sourceBoxName The sourceBoxName to set.
	 */
	public void setSourceBoxName(String sourceBoxName) 
	{
		this.sourceBoxName = sourceBoxName;
	}
	
	public int getSourceSSID()
	{
		return (ByteArrayConverter.buildIntFromTwoBytes(this.sourceSSID));
	}

	public void setSourceSSID(byte[] ssid)
	{
	    sourceSSID = ssid;
	}
	
	public int getSourceLSS()
	{
		return this.sourceLSS;
	}

	public void setSourceLSS(int lss)
	{
		this.sourceLSS = lss;
	}
	
    
    public long getWWNNofSourceCU ()
    {
        byte [] newByteArray = new byte[WWNN_SIZE];
        System.arraycopy(getResponseData(), SOURCE_WWNN_LOCATION, newByteArray, 0, WWNN_SIZE);
        return ByteArrayConverter.getLongFromByteArray(newByteArray);
    }
    
	private void setSourceMachineType(int machineType) 
	{
		this.machineType = machineType;
	}
	
	public int getSourceMachineType()
	{
		return this.machineType;
	}
    
    /**
     * returns the wwnn of the addressed CU of the requested volume. It looks at the address of the volume
     * and uses that address (primary/secondary) to determine which wwnn (src or tgt) to use.             
     */
    public long getWWNNofAddressedCU ()
    {
        if (isPrimaryVolumeAddressed())
        {
            return getWWNNofSourceCU();
        }
        else
        {
            // For a secondary, reads the first target WWNN slot at 392-399 straight from the
            // response. This happens whichever slot holds paths, and even when slot 0 was dropped.
            byte [] newByteArray = new byte[WWNN_SIZE];
            System.arraycopy(getResponseData(), TARGET_WWNN_START_LOCATION, newByteArray, 0, WWNN_SIZE);
            return ByteArrayConverter.getLongFromByteArray(newByteArray);
        }
    }
}
