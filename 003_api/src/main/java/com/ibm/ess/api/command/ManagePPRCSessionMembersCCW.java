package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.ManagePPRCSessionMembersOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * This class defines a ManagePPRCSessionMembers command.
 */
public final class ManagePPRCSessionMembersCCW 
extends CCWBuffer implements ManagePPRCSessionMembersOptions {
	public static final byte DSO_SUBORDER  = (byte) 0x77;
  /**
   * Frame layout: byte 1 holds flags (bit 0 modify session, bit 3 CKD, bit 5 multi-target), byte 2
   * the LSS, byte 3 bit 7 marks targets supplied, bytes 4-13 the box name, byte 14 the CG marker,
   * byte 15 the session id, bytes 18-19 the volume count, and volume entries start at byte 20.
   */
  private static final int SESSION_CMD_BYTE = 1;
  private static final int SESSION_CMD_BIT = 0;
  private static final int LSS_DEVTYPE_BYTE = 1;
  private static final int LSS_DEVTYPE_BIT =  3;
  private static final int FORMAT_BYTE = 1;
  private static final int FORMAT_MT_BIT = 5;
  private static final int NUM_RELATIONS_PER_PRIMARY_BYTE = 3;
  private static final int GC_SECONDARY_SUPPLIED_BIT =  7;
  public static final int BOXNAME_LOCATION = 4;   
  public static final int BOX_NAME_SIZE = 10;      
  public static final int LSS_LOCATION = 2;   
  private static final int SESSIONID_BYTE = 15;
  private static final byte CGMANAGE_SESSION = (byte) 0x40;
  private static final int CGMANAGE_SESSION_BYTE = 14; 
  private static final int VOLCNT_BYTE = 18; 
  private static final int VOLID_BYTE = 20; 
  private static final int SECONDARY_RESERVED_SIZE = 14;
  /**
   * A multi-target entry is 2 bytes source id, 10 bytes target box name, 1 byte target LSS, 1 byte
   * target volume and 14 reserved bytes, 28 in all.
   */
  private static final int MT_VOL_INPUT_LENGTH = 28;
  private int lssNumber = -1;
  private static final int VOLUME_ID_BYTE_SIZE = 2;   
  /**
   * ManagePPRCSessionMembersCCW Constructor class
   * <pre>
   * Valid Options Value:
   * MODIFY_PPRC_SESSION
   * USE_MULTI_TARGET_PAIR_BUFF
   * 
   * </pre>
   * 
   * @param int[] options :   Array containing PPRC options.
   * @param String boxName:    EBCDIC description.  This boxName represents the
   *                           name that is sent to the ESS box with a command.
   * @param int logicalSubsystem:   logical subsystem number.
   * @param int deviceType:         represents either fixed block/count key data.
   * @param int sessionID:          id of the session, must be between 0 and 255.
   * @param int volumeID[]:         list of source volumeIDs. Must be between 1 and 256.
   * @param int deviceAddress:      address of device that this command is going to be directed to.
   * @param String tgtBoxName:    EBCDIC description.  This tgtBoxName represents the
   *                           name that is sent to the ESS box with a command.
   * @param int tgtLogicalSubsystem:   logical subsystem number target subsystem.
   * @param int tgtVolumeID[]:         list of target volumeIDs.
   * @param int bufferSize of CCWBuffer
   */
  public ManagePPRCSessionMembersCCW(int options[], String boxName, int logicalSubsystem, 
                            int deviceType, int sessionID, int volumeIDs[], 
                            int deviceAddress, String tgtBoxName, int tgtLogicalSubsystem, 
                            int tgtVolumeIDs[], int bufferSize) throws CommandCreationException{
    
    
    this(true, options, boxName, logicalSubsystem, deviceType, sessionID, volumeIDs, 
         deviceAddress, tgtBoxName, tgtLogicalSubsystem, tgtVolumeIDs, bufferSize);
  }
  
  // The trimCCWBuffer flag controls whether the buffer is trimmed to its exact size.
  private ManagePPRCSessionMembersCCW(boolean trimCCWBuffer, int options[], String boxName, int logicalSubsystem, 
      int deviceType, int sessionID, int volumeIDs[], 
      int deviceAddress, String tgtBoxName, int tgtLogicalSubsystem, 
      int tgtVolumeIDs[], int bufferSize) throws CommandCreationException {
    // bufferSize comes from the caller. The multi-target entries need at least 20 + 28 bytes per
    // volume, as ManagePPRCSessionMembers computes.
    super(1, DSO_SUBORDER, options, 
          ByteArrayConverter.buildByteArrayFromInteger(deviceAddress), bufferSize);
    boolean useMTformat = false;
    // option 4: multi-target pair buffer
    if ( hasOption(4) ) {
        useMTformat = true;
        setBitValue(FORMAT_BYTE, FORMAT_MT_BIT, true);
        // This bit is set whenever option 4 is present, even when tgtVolumeIDs is empty and the
        // target fields are left unwritten.
        setBitValue(NUM_RELATIONS_PER_PRIMARY_BYTE, GC_SECONDARY_SUPPLIED_BIT, true);
    }
    // option 1: modify the session
    if (hasOption(1)) {
      setBitValue(SESSION_CMD_BYTE, SESSION_CMD_BIT, true);
    }
    if(deviceType==3){
    	//set bit 3: x'10' when the lss contains CKD volume
    	setBitValue(LSS_DEVTYPE_BYTE, LSS_DEVTYPE_BIT, true);
    }

    try {
      setBoxNameBytes(boxName, BOX_NAME_SIZE, BOXNAME_LOCATION);             
    } catch (UnsupportedEncodingException uee) {
      throw new CommandCreationException("Could not encode boxname to ebcdic");
    }              
    // Set the data in bytes. Each character requires 1 byte.
    setLssBytes(logicalSubsystem);        //for BOTH options
    setByteValue(SESSIONID_BYTE, (new Integer(sessionID)).byteValue());     //for BOTH options
    // set the CG Management Paramframe.  1st byte must be 'X40' and the rest must be 0s.
    setByteValue(CGMANAGE_SESSION_BYTE, CGMANAGE_SESSION); //for BOTH options
    // The volume count goes into bytes 18-19 and must be written before the entries that follow it
    // at byte 20.
    setMultipleBytes(ByteArrayConverter.buildTwoByteArrayFromInteger(volumeIDs.length),VOLCNT_BYTE);
    addVolumeIDs(volumeIDs, useMTformat, tgtBoxName, tgtLogicalSubsystem,tgtVolumeIDs);          

    lssNumber = logicalSubsystem;   
    if ( trimCCWBuffer ) {
        // For 3 volumes the plain format trims to 20 + 3*2 = 26 bytes, and the multi-target format
        // to 20 + 3*28 = 104 bytes.
        if ( useMTformat == false) {
            // Trim the buffer down to the exact size we need - no multi-target pairs.
            trimCCWBuffer(VOLID_BYTE + (volumeIDs.length*VOLUME_ID_BYTE_SIZE));             
        } else {
          // Trim the buffer down to the exact size we need - with multi-target pairs.
          trimCCWBuffer(VOLID_BYTE + (volumeIDs.length*MT_VOL_INPUT_LENGTH));
        }
    }
  }
  
  /**
   * Return the LSS Number for this CCW. 
   * @return int The LSS Number for this CCW.
   */
  public int getLSSNumber() {
      return lssNumber;
  }
  
  /**
   * Build a Return data object to return to the caller. 
   */
  public CCWReturn buildResultData(int rc, byte[] buffer) {
      return new PPRCResult(rc, buffer);
  }
  
  // This method is used to set a byte for lss.
  private void setLssBytes(int logicalSubsystem) {
      setByteValue(LSS_LOCATION, (byte)logicalSubsystem);
  }
  
  /**
   * Writes one entry per source volume, starting at VOLID_BYTE. An entry is 2 bytes in the plain
   * format and 28 in the multi-target format, whether or not target data is supplied, so the
   * offsets stay aligned.
   */
  private void addVolumeIDs(int[] volumeIDs, boolean useMTformat,
          String tgtBoxName, int tgtLogicalSubsystem,int[]tgtVolumeIDs) throws CommandCreationException {
      byte[] intVal;
      boolean tgtVolumesSpecified = true;
      byte[] tgtIntVal;
      
      // indicate there will be tgt volume names 
      if ( tgtVolumeIDs.length <= 0 ) {
          tgtVolumesSpecified = false;
      }
      int currByte = VOLID_BYTE;
      for (int i = 0; i < volumeIDs.length; i++) {
        // add the volume id          
        intVal = ByteArrayConverter.buildTwoByteArrayFromInteger(volumeIDs[i]);
        setByteValue(currByte,intVal[0]);
        currByte++;
        setByteValue(currByte,intVal[1]);                   
        //add in all MT info
        if (useMTformat) { 
            if (tgtVolumesSpecified) {
                // currByte always rests on the last byte written, so each field begins with an
                // increment. For the first entry: source id at 20-21, box name at 22-31, LSS at
                // 32, target volume at 33, reserved through 47, and the next entry at 48.
                try {
                  // add tgt box name
                  currByte++;
                  setBoxNameBytes(tgtBoxName, BOX_NAME_SIZE, currByte);
                } catch (UnsupportedEncodingException uee) {
                  throw new CommandCreationException("Could not encode boxname to ebcdic");
                }
                try {
                  currByte += BOX_NAME_SIZE;
                  // add tgt lss
                  tgtIntVal = ByteArrayConverter.buildTwoByteArrayFromInteger(tgtVolumeIDs[i]);
                  setByteValue(currByte,(byte)tgtLogicalSubsystem);  
                  // add tgt volume id
                  currByte++;
                  // Only the low byte of the two-byte target id is written.
                  setByteValue(currByte,tgtIntVal[1]);  
                  currByte += SECONDARY_RESERVED_SIZE;
                } catch (Exception e) {
                    // An index past the end of tgtVolumeIDs comes out here as a
                    // CommandCreationException with the offset reached.
                    throw new CommandCreationException("currByte=" + currByte + " " + e.toString());
                }
            } else {
                // Skips the same 26 bytes the target fields would use, keeping the 28-byte stride.
                currByte += BOX_NAME_SIZE + VOLUME_ID_BYTE_SIZE + SECONDARY_RESERVED_SIZE;
            }
        }
        // Moves from the last byte written to the start of the next entry.
        currByte++;
      }
  }
}
