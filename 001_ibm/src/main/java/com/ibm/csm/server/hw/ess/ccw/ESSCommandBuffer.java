package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is the datastore for the CCWBuffer which must be
 * preserved in order to redrive a multipass command.
 * 
 */
public class ESSCommandBuffer {
   private static final String CLASS_NAME = "ESSCommandBuffer";

   /**
    * Byte 25 matches if it equals either value. It is used only together with the byte 7 and byte
    * 8 checks in containsLongBusySense.
    */
   public final static byte[] LONG_BUSY_SENSE_BYTE_25 = {
       (byte) 0x1d, // 29
       (byte) 0x1e  // 30
   };
   /*
    * Sense data checks for redrive.
    */
   public final static byte BYTE_EIGHT_NOT_LONG_BUSY    = (byte) 0x00;
   public final static byte BYTE_SEVEN_LONG_BUSY        = (byte) 0xf0;
   public final static byte BYTE_SEVEN_0F13             = (byte) 0x0f;
   public final static byte BYTE_EIGHT_0F13             = (byte) 0x13;
    
   /*
    * ESSNI return code prefixes in the sense data.
    * The last byte of these arrays is the check byte that forces a redrive.
    */
   public final static byte[] BYTES_ESSNI_RC_IMMEDIATE_REDRIVE  = new byte[]{ (byte) 0xec, (byte) 0xfe, (byte) 0xdc, (byte) 0xad,   // 00:03
                  (byte) 0x00, (byte) 0x00, (byte) 0x0f, (byte) 0x0f       // 04:07
   };

   /**
    * The redrive arrays share their first seven bytes and differ only in the last. containsRedrive
    * compares the whole prefix, so each matches separately.
    */
   public final static byte[] BYTES_ESSNI_RC_SHORT_REDRIVE      = new byte[]{ (byte) 0xec, (byte) 0xfe, (byte) 0xdc, (byte) 0xad,   // 00:03
                  (byte) 0x00, (byte) 0x00, (byte) 0x0f, (byte) 0x20       // 04:07
   };

   public final static byte[] BYTES_ESSNI_RC_LONG_REDRIVE       = new byte[]{ (byte) 0xec, (byte) 0xfe, (byte) 0xdc, (byte) 0xad,   // 00:03
                  (byte) 0x00, (byte) 0x00, (byte) 0x0f, (byte) 0x21       // 04:07
   };

    public final static byte[] BYTES_ESSNI_RC_COMMAND_FAILED     = new byte[]{ (byte) 0xec, (byte) 0xfe, (byte) 0xdc, (byte) 0xad,   // 00:03
                   (byte) 0x00, (byte) 0x00, (byte) 0x0f, (byte) 0x26       // 04:07
    };
   
    
    /**
     * This sense redrive indicates a specific cluster LSS was incorrectly
     * redriven and the command must be redriven to the other cluster.
     */
    public final static byte[] BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER  = new byte[]{ (byte) 0xec, (byte) 0xfe, (byte) 0xdc, (byte) 0xad,   // 00:03
                   (byte) 0xbe, (byte) 0x74, (byte) 0x00, (byte) 0x07       // 04:07
    };
    
    /**
     * Read through CSMConfiguration with a default of false, so the debug logging stays off unless
     * this property is set.
     */
    private final static String debugProperty = "com.ibm.csm.server.hw.ess.ccw.ESSCommandBuffer.debug";
    
	private String sourceBoxName;
	private int sourceLogicalSubsystem;
	private int sourceSSID;
	private int sourceVolumeID[];
	private String targetBoxName;
	private int targetLogicalSubsystem;
	private int targetSSID;
	private int targetVolumeID[];
	/**
	 * The first non-null CCWReturn passed to addResults becomes this object. Later passes merge
	 * their sense data and return code into it.
	 */
	private CCWReturn runningCCWReturn = null;
	private boolean debug = false;
	
	/**
	 * Indicates this redrive is a result of a cluster LSS conflict.
	 */
	private boolean isClusterLSSRedrive = false;
	
	
	/*
	 * This is the running mapping of source volumes to the volumes
	 * that were long busy in the command's ccwReturn.
	 * Element i of the List is the relative source volume index
	 * that needs to be targeted on this command's redrive.
	 */
	List<Integer> mapping = null;
	
	/**
	 * Leaves every command field unset; the volume arrays stay null.
	 */
	public ESSCommandBuffer()
	{
		debug = CSMConfiguration.get(debugProperty, false);
	}
	
	
	/**
	 * Constructor. Stores the local values of the command parameters.
	 */
	public ESSCommandBuffer(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int sourceVolumeID[], String targetBoxName, int targetLogicalSubsystem, int targetSSID, int targetVolumeID[])
	{
		this.sourceBoxName = sourceBoxName;
		this.sourceLogicalSubsystem = sourceLogicalSubsystem;
		this.sourceSSID = sourceSSID;
		// The arrays are kept by reference, so later changes to them show up in the getters.
		this.sourceVolumeID = sourceVolumeID;
		this.targetBoxName = targetBoxName;
		this.targetLogicalSubsystem = targetLogicalSubsystem;
		this.targetSSID = targetSSID;
		this.targetVolumeID = targetVolumeID;
		
		debug = CSMConfiguration.get(debugProperty, false);
	}

	

   /**
    * @param ccwReturn		CCWReturn
    * @return The List of indices (relative to the full source volume list) representing the mapping of redrive to source volumes.  
    * 			Null if ccwReturn was null. Elements of the list represent the source volume index to be redrive processed.
    */
	public List<Integer> addResults(CCWReturn ccwReturn) {
      // The flag is cleared before each pass, so it reflects only the latest results. With force
      // the long busy check is skipped, so the flag stays false.
      clearClusterLSSRedrive();
		return addResults(ccwReturn, false);
	}

    /**
	 * Method addResultsForce.
	 * This method is for commands that redrive on something other than long-busy. No volume is added to the
	 * redrive mapping; all sense data is collected into the running CCWReturn.
     * @param ccwReturn		CCWReturn
     * @return The List of indices representing the mapping of redrive to source volumes.  
     * 			Null if ccwReturn was null. Elements of the list represent the source volume index to be redrive processed.
     */
    public List<Integer> addResultsForce(CCWReturn ccwReturn) {
      clearClusterLSSRedrive();
		return addResults(ccwReturn, true);
	}

    /**
	 * @param ccwReturn			CCWReturn
	 * @param force             True to collect all sense data into the running CCW return without checking for long busy.
	 * @return The List of indices representing the mapping of redrive to source volumes.  
	 * 			Null if ccwReturn was null. Elements of the list represent the source volume index to be redrive processed.
     */
	private List<Integer> addResults(CCWReturn ccwReturn, boolean force){
		final String METHOD_NAME = "addResults(CCWReturn, boolean)"; 
		if(debug){
			HWLog.log.entry(this, METHOD_NAME, "ccwReturn: "+ccwReturn+"  force: "+force);
		}

		if(null == ccwReturn){
			if(debug){
				HWLog.log.info(this, METHOD_NAME, "ccwReturn was null");
			}
			return null;
		}
		
		if(debug){
			HWLog.log.info(this, METHOD_NAME, "getRemainingSize: "+getRemainingSize());
		}
		
		
		List<Integer> newMapping = new LinkedList<Integer>();

		// i is a position in the current mapping, not in the full list. For example, with mapping
		// [2, 5] and source volumes {10..15}, i = 1 gives index 5 and volume 15.
		for(int i=0; i<getRemainingSize(); ++i){

			int volumeIndex = getRelativeIndex(i);
			int volumeNumber = this.sourceVolumeID[volumeIndex];

			// Sense data is looked up by volume number, not by index.
			byte[] senseBytes = ccwReturn.getSenseData(volumeNumber);

			if(debug){
				HWLog.log.trace(this, METHOD_NAME, "Sense data for volume "+volumeNumber+"("+i+")is: "+ByteArrayConverter.buildSenseDataString(senseBytes));
			}
			
			// A volume with no sense data, or fewer than 32 bytes, counts as passed and drops out
			// of the next mapping.
			if(null == senseBytes || senseBytes.length < 32){
				// Some volumes will not have sense data - auto pass.
				continue;
			}

			// With force nothing is added to the mapping, so the mapping returned is always empty.
			if(!force && containsLongBusySense(senseBytes)){
				// This was a long busy error.
				// Add it to the mapping.
				if(debug){
					HWLog.log.info(this, METHOD_NAME, "Added volume index "+volumeIndex+"("+i+") to the new mapping.");
				}

				newMapping.add(volumeIndex);
			}
			else if(null != runningCCWReturn){ // We will not update sense data unless there is a running ccwReturn to update.
				// This was not a long busy sense - add it to the running CCWReturn.
				if(debug){
					HWLog.log.info(this, METHOD_NAME, "Added volume index "+volumeIndex+"("+i+") sense data to the runningCCWReturn.");
				}

				// Copies the first 32 bytes of this sense into the 32-byte slot of the running
				// response keyed by volume number.
				updateSenseData(senseBytes, 0, runningCCWReturn.getResponseData(), volumeNumber);
			}
		}
		
		// Initialize the runningCCWReturn if it hasn't been set yet.
		if(null == runningCCWReturn){
			if(debug){
				HWLog.log.info(this, METHOD_NAME, "Initialized the runningCCWReturn");
			}
			// On the first pass the whole return is kept as is, since it already holds this pass's
			// sense data.
			this.runningCCWReturn = ccwReturn;
		}
		else{
			if(debug){
				HWLog.log.info(this, METHOD_NAME, "Changing the runningCCWReturn returnCode from "+runningCCWReturn.getReturnCode()+" to "+ccwReturn.getReturnCode());
			}
			// Update the running CCWReturn return code - it could have changed.
			runningCCWReturn.setReturnCode(ccwReturn.getReturnCode());
		}

		// We will use the new mapping as the next mapping.
		this.mapping = newMapping;

		if(debug){
			HWLog.log.exit(this, METHOD_NAME, "mapping: "+mapping);
		}
		
		return mapping;
	}
	public int[] getSourceVolumeID()
	{
		return getFilteredList(sourceVolumeID);
	}
	public CCWReturn getCcwReturn()
	{
		return runningCCWReturn;
	}	
	public String getSourceBoxName()
	{
		return sourceBoxName;
	}
	public int getSourceLogicalSubsystem()
	{
		return sourceLogicalSubsystem;
	}
	public int getSourceSSID()         { return sourceSSID; }
	public String getTargetBoxName()
	{
		return targetBoxName;
	}
	public int getTargetLogicalSubsystem()
	{
		return targetLogicalSubsystem;
	}
	public int getTargetSSID()         { return targetSSID; }
	public int[] getTargetVolumeID()
	{
	   return getFilteredList(targetVolumeID);
	}
	
	
	/**
	 * @param fullList	The full list of volume indices.
	 * @return	The filtered list of volume indices.
	 */
	private int[] getFilteredList(int[] fullList){
		// Before any pass the original array itself is returned, not a copy.
		if(null == mapping){
			return fullList;
		}
		
		int[] result = new int[this.mapping.size()];
		Iterator<Integer> iter = mapping.iterator();
		
		for(int i=0; i< result.length && iter.hasNext(); ++i){
			Integer index = iter.next();
			// Mapping entries are indices into the full list. With mapping [1, 3] and {7, 8, 9,
			// 10}, the result is {8, 10}.
			result[i] = fullList[index];
		}
		
		return result;
	}

	/**
	 * @param index		The index relative to the current mapping.
	 * @return			The actual index relative to full source volume index ID list.
	 */
	private int getRelativeIndex(int index)
	{
		int relativeIndex = index;
		
		if(null != this.mapping){
			relativeIndex = mapping.get(index);
		}
		
		return relativeIndex;
	}
	
	/**
	 * @return	The number of volumes remaining to be processed.
	 */
	protected int getRemainingSize(){
		if(null == this.mapping){
			return this.sourceVolumeID.length;	// returns all volumes.
		}
		
		return this.mapping.size();
	}
	
	/**
	 * @param fromData			The data to be copied.
	 * @param fromVolumeIndex	The position of the volume in question within the <code>fromData</code>.
	 * @param toData			The array to update.
	 * @param toVolumeIndex		The position of the volume in question within the <code>toData</code>.
	 */
	private void updateSenseData(byte[] fromData, int fromVolumeIndex, byte[] toData, int toVolumeIndex){
		
		try{
			// Each volume takes 32 bytes, so volume 3 uses bytes 96 to 127.
			int fromIndex = fromVolumeIndex*32;
			int toIndex = toVolumeIndex*32;
		
			for(int i=0; i<32; ++i){
				toData[toIndex++] = fromData[fromIndex++];
			}
		}
		catch(Exception ex){
			HWLog.log.exception(this, "updateSenseData", ex);
		}
		
	}
	
	
	/**
	 * @param sense
	 * @param values
	 * @param index
	 * @return	True if any byte matches.
	 */
	public static boolean senseDataByteEquals(byte[] sense, byte[] values, int index){
		// A null or empty values array never matches.
		if(null == values){
			return false;
		}
		
		boolean result = false;
				
		// Every value is tested without stopping early; the result is true if any one matches.
		for(int i=0; i<values.length; ++i){
			result |= senseDataByteEquals(sense, values[i], index);
		}
		
		return result;
	}
	
	/**
	 * @param sense
	 * @param value
	 * @param index
	 * @return	True if the byte at the index matches.
	 */
	public static boolean senseDataByteEquals(byte[] sense, byte value, int index){
		
		if(null == sense){
			return false;
		}
		
		// An index past the end counts as no match instead of throwing.
		if(sense.length <= index){
			// Not big enough
			return false;
		}
		
		return value == sense[index];
	}
	

	/**
	 * @param senseBytes
	 * @return	True if this sense data indicates a long busy error.
	 */
	public boolean containsLongBusySense(byte[] senseBytes){
		
		// Uses the same 32-byte minimum as addResults.
		if(null == senseBytes || senseBytes.length < 32){
			return false;
		}
		
		// All three must hold: byte 25 equals either listed value, byte 8 is not zero, and byte 7
		// matches.
		if(senseDataByteEquals(senseBytes, LONG_BUSY_SENSE_BYTE_25, 25) &&
               !senseDataByteEquals(senseBytes, BYTE_EIGHT_NOT_LONG_BUSY, 8) &&
               senseDataByteEquals(senseBytes, BYTE_SEVEN_LONG_BUSY, 7)){
			return true;
		}
		
		// ESSNI redrives
		if( containsRedrive(senseBytes, BYTES_ESSNI_RC_IMMEDIATE_REDRIVE) ){
		    return true;
		}
		if( containsRedrive(senseBytes, BYTES_ESSNI_RC_SHORT_REDRIVE) ){
		    return true;
		}
		if( containsRedrive(senseBytes, BYTES_ESSNI_RC_LONG_REDRIVE) ){
		    return true;
		}
		
      // This check also sets the cluster LSS flag. It runs only when the checks above did not
      // already return true.
      if( checkESSNIOtherClusterRedrive(senseBytes) ){
          return true;
      }
		
		// Byte 7 is 0x0f and byte 8 is 0x13.
		if( senseDataByteEquals(senseBytes, BYTE_SEVEN_0F13, 7) && senseDataByteEquals(senseBytes, BYTE_EIGHT_0F13, 8)) {
		 return true;
		}
		
		return false;
	}

	
	/**
	 * Method containsRedrive.
	 * Checks whether the sense data starts with the given redrive bytes.
	 * @param senseBytes		byte[]
	 * @param redriveBytes		byte[]
	 */
	public static boolean containsRedrive(byte[] senseBytes, byte[] redriveBytes) {
      
	    // Sense data shorter than the prefix cannot match. Only the leading prefix bytes are
	    // compared.
	    if( null == senseBytes || senseBytes.length < redriveBytes.length ) {
	        return false;
	    }
      
      // Perform a pairwise byte comparison.
	    for(int i=0; i<redriveBytes.length; i++ ) {
          
          if( senseBytes[i] != redriveBytes[i] ) {
              return false;
          }
      }
      
      // Pass
	        return true;
    }
      
	/**
     * Method checkESSNIOtherClusterRedrive.
     * This checks for a cluster LSS conflict.
	 * @param senseBytes		byte[]
     */
    private boolean checkESSNIOtherClusterRedrive(byte[] senseBytes) {
        boolean returnValue = containsRedrive(senseBytes, BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER);
        
        if( returnValue ) {
            // Mark this redrive as a cluster LSS redrive.
            setClusterLSSRedrive();
        }
        
        return returnValue;
    }


	/**
	 * This method will create a collection of the volumes with Long Busy errors on them.
	 * These volumes / indexes will get added to the List so that the caller can determine
	 * when a redrive is needed.
	 * 
	 * @param ccwReturn
	 * @return The volume numbers with long busy sense, or null if the response data was null or too short.
	 */
	public List<Integer> extractVolumesWithLongBusySense(CCWReturn ccwReturn)
	{
		final String METHOD_NAME = "extractVolumesWithLongBusySense(CCWReturn)";
		HWLog.log.entry(CLASS_NAME,  METHOD_NAME, "ccwReturn: "+ccwReturn);		

		List<Integer> newMapping = new LinkedList<Integer>();

		// Get the full amount of the response data
		final byte[] responseData = ccwReturn.getResponseData();
		if(null == responseData || responseData.length < 32){
			HWLog.log.info(CLASS_NAME, METHOD_NAME, "responseData was null or too short so no command could have long busy");
			return null;
		}
		
		// Calculate how many arrays are expected 
		int arrLength = responseData.length / 32;
		HWLog.log.info(CLASS_NAME, METHOD_NAME, "There are "+arrLength+" number of volumes with sense data to parse");
		
		for (int volNum = 0; volNum < arrLength; ++volNum)
		{
			// Get the bytes used for sense for the current volume number
			byte[] senseBytes = ccwReturn.getSenseData(volNum);
			
			// Ensure that we have a valid byte array
			if (null == senseBytes || senseBytes.length < 32)
			{
				HWLog.log.info(CLASS_NAME, METHOD_NAME, "SenseBytes was null or too short for index: "+volNum);
				continue;
			}

			// This can set the cluster LSS flag. This method never clears it first.
			if (containsLongBusySense(senseBytes))
			{
				// This was a long busy error.
				// Add the volNum to the List of volumes that must be redriven.
				HWLog.log.info(CLASS_NAME, METHOD_NAME, "Adding volNum("+volNum+") to the list of volumes with long busy errors");
				newMapping.add(new Integer(volNum));
			}
		}

		HWLog.log.exit(CLASS_NAME, METHOD_NAME, "newMapping: "+newMapping);
		return newMapping;
	}


    private void setClusterLSSRedrive() {
        isClusterLSSRedrive = true;
    }


    private void clearClusterLSSRedrive() {
        isClusterLSSRedrive = false;
    }
    
    
    /**
     * @return	True if the current redrive is a result of a cluster LSS conflict.
     */
    public boolean isClusterLSSRedrive(){
      return isClusterLSSRedrive;
    }
}
