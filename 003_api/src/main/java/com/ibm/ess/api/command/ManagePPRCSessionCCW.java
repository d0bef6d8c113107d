package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.ManagePPRCSessionOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * This class defines a ManagePPRCSession CCW.
 */
public final class ManagePPRCSessionCCW 
extends CCWBuffer implements ManagePPRCSessionOptions {
	public static final byte DSO_SUBORDER  = (byte) 0x76;
  /**
   * Frame layout: byte 1 holds flags (bit 0 modify session, bit 3 CKD), byte 2 the LSS, bytes 4-13
   * the box name, byte 14 the CG management marker and byte 15 the session id.
   */
  private static final int SESSION_CMD_BYTE = 1;
  private static final int SESSION_CMD_BIT =  0;
  private static final int LSS_DEVTYPE_BYTE = 1;
  private static final int LSS_DEVTYPE_BIT =  3;
  public static final int BOXNAME_LOCATION = 4;   
  public static final int BOX_NAME_SIZE = 10;      
  public static final int LSS_LOCATION = 2;   
  private static final int SESSIONID_BYTE = 15;    //used for either FB or CKD box types  
  private static final byte CGMANAGE_SESSION = (byte) 0x40;
  private static final int CGMANAGE_SESSION_BYTE = 14;   
  
  private int lssNumber = -1;
  
  /**
  * ManagePPRCSessionCCW Constructor class
  * <pre>
  * Valid Options Value:
  * MODIFY_PPRC_SESSION
  * 
  * </pre>
  * 
  * @param int[] options :   Array containing PPRC options.
  * @param String boxName:    EBCDIC description.  This boxName represents the
  *                           name that is sent to the ESS box with a command.
  * @param int logicalSubsystem:   logical subsystem number.
  * @param int deviceType:         represents either fixed block/count key data.
  * @param int sessionID:          id of the session, must be between 0 and 255.
  * @param int deviceAddress:      address of device that this command is going to be directed to.
  */
  public ManagePPRCSessionCCW(int options[], String boxName, int logicalSubsystem, 
                              int deviceType, int sessionID, int deviceAddress) throws CommandCreationException{
    
    this(true, options, boxName, logicalSubsystem, 
                              deviceType, sessionID, deviceAddress);
  }
  
  // The trimCCWBuffer flag controls whether the buffer is trimmed to its exact size.
  private ManagePPRCSessionCCW(boolean trimCCWBuffer, int options[], String boxName, int logicalSubsystem, 
      int deviceType, int sessionID, int deviceAddress) 
throws CommandCreationException {
    // Every instance is sent as one CCW with suborder 0x76. The options must reach super() here
    // because hasOption() below reads them.
    super(1, DSO_SUBORDER, options,
          ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
    // option 1: modify the session
    if (hasOption(1)) {
      setBitValue(SESSION_CMD_BYTE, SESSION_CMD_BIT, true);
    }
    if(deviceType==3){
    	//set bit 3: x'10' when the LSS contains CKD volume
    	setBitValue(LSS_DEVTYPE_BYTE, LSS_DEVTYPE_BIT, true);
    }

    try {
      setBoxNameBytes(boxName, BOX_NAME_SIZE, BOXNAME_LOCATION);             
    } catch (UnsupportedEncodingException uee) {
      throw new CommandCreationException("Could not encode boxname to ebcdic");
    }              
    // set the CG Management Paramframe.  1st byte must be 'X40' and the rest must be 0s.
    // Set the data in bytes. Each character requires 1 byte.
    setBytes(logicalSubsystem);      //for BOTH CKD/FB option
    // Only the low 8 bits of sessionID are stored. This constructor does not range-check it;
    // ManagePPRCSession does.
    setByteValue(SESSIONID_BYTE, (new Integer(sessionID)).byteValue());     //for BOTH CKD/FB option
    setByteValue(CGMANAGE_SESSION_BYTE, CGMANAGE_SESSION);//for BOTH CKD/FB option
    // getLSSNumber returns this full int, not the truncated byte written at LSS_LOCATION.
    lssNumber = logicalSubsystem;   
    // The public constructor always passes true, so a built CCW covers bytes 0-19, which includes
    // byte 15, the last field written.
    if ( trimCCWBuffer ) {
        trimCCWBuffer(20);    // Trim the buffer down to the exact size we need.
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
      return new FlashCopyResult(rc, buffer);
  }
  
  // This method is used for set 1 byte for lss.
  private void setBytes(int logicalSubsystem) {
    // The cast keeps only the low 8 bits, so 0x1A5 is stored as 0xA5.
    setByteValue(LSS_LOCATION, (byte)logicalSubsystem);
  }
}
