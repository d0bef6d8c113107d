package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.ManagePPRCSessionMembersOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Wraps one ManagePPRCSessionMembersCCW and sizes its buffer in advance when the multi-target
 * format is requested.
 */
public class ManagePPRCSessionMembers 
extends CCWBuffer implements ManagePPRCSessionMembersOptions {
  private final ManagePPRCSessionMembersCCW managePPRCSessionMembersCCW[];
  /**
   * These must match the CCW's MT_VOL_INPUT_LENGTH and VOLID_BYTE. Otherwise the presized buffer
   * would not match the per-volume entries the CCW writes and trims to.
   */
  private final int MT_PAIR_BUFFER_LENGTH=28;
  private final int MANAGE_PPRC_SESSION_MEMBER_INTRO_LENGTH = 20;
  
  /**
   * ManagePPRCSessionMembers Constructor class
   * <pre>
   * Valid Options Value:
   * MODIFY_PPRC_SESSION
   * USE_MULTI_TARGET_PAIR_BUFF
   * 
   * </pre>
   * 
   * @param int[] options :         Array containing Modify PPRC Session CCW options.
   * @param String boxName:    EBCDIC description.  This boxName represents the
   *                           name that is sent to the ESS box with a command.
   * @param int logicalSubsystem:   logical subsystem number.
   * @param int deviceType:         represents either fixed block/count key data.
   * @param int sessionID:          id of the session, must be between 0 and 255.
   * @param int volumeID[]:         list of source volumeIDs. Must be between 1 and 256.
   * @param int deviceAddress:      address of device that this command is going to be directed to.
   * @param String tgtBoxName:    EBCDIC description.  This tgtBoxName represents the
   *                           name that is sent to the ESS box with a command.
   * @param int tgtLogicalSubsystem:   logical subsystem number of the target subsystem.
   * @param int tgtVolumeID[]:         list of target volumeIDs.
   * @throws CommandCreationException if boxName is null, sessionID is out of range or
   *         the number of volumes is out of range.
  */
  public ManagePPRCSessionMembers(int options[], String boxName, int logicalSubsystem, 
                           int deviceType, int sessionID, int volumeIDs[], 
                           int deviceAddress, String tgtBoxName, int tgtLogicalSubsystem, 
                           int tgtVolumeIDs[]) 
   throws CommandCreationException {
    // Create the byte buffer that will be used by all CCWs in this random access buffer.
    super(1, (byte)0, options, 
          ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
    // Verify input is correct.
    if (boxName == null ) {
      throw new CommandCreationException("boxName is null.");
    }
    if (sessionID > 255) {
      throw new CommandCreationException("SessionID must be between 0 and 255");
    }
    // volumeIDs must hold 1 to 256 entries. The count is written into two bytes of the CCW frame.
    if (volumeIDs.length <= 0 ) {
      throw new CommandCreationException("No volumes were specified...must specify between " +
                                         "1 and 256 volumes");
    } else if (volumeIDs.length > 256) {
      throw new CommandCreationException("Too many volumes were specified...must specify between " + 
                                         "1 and 256 volumes");
    }  
    // The array always holds exactly one CCW, so the index-0 lookups below are valid.
    managePPRCSessionMembersCCW = new ManagePPRCSessionMembersCCW[1];
    // calculate the needed size of the ccw buffer
    int bufferSize = 0;
    // option 4: multi-target pair buffer
    if (hasOption (4)) {
        // Without option 4, bufferSize stays 0 and is passed on as is. With option 4 it is 28
        // bytes per volume plus the 20-byte intro: 3 volumes need 104 bytes, and 256 volumes need
        // 7188.
        bufferSize = (MT_PAIR_BUFFER_LENGTH * volumeIDs.length) + 
                MANAGE_PPRC_SESSION_MEMBER_INTRO_LENGTH;
    }
    // This call comes after super() so that hasOption(4) above sees the options registered there.
    managePPRCSessionMembersCCW[0] = new ManagePPRCSessionMembersCCW(options, boxName, 
          logicalSubsystem, deviceType, sessionID, volumeIDs, deviceAddress, 
          tgtBoxName, tgtLogicalSubsystem, tgtVolumeIDs, bufferSize);
  }
  
  public int getCCWBufferTotalSize() {
    return managePPRCSessionMembersCCW[0].getCCWBufferTotalSize();
  }
  
  public byte[] getCCWCommandBuffer() {
    if (managePPRCSessionMembersCCW.length == 1) {
      return managePPRCSessionMembersCCW[0].getCCWCommandBuffer();
    } else {
      // Each CCW is copied to offset i * ccwTotalSize, which assumes all CCWs share the first
      // one's total size.
      int ccwTotalSize = managePPRCSessionMembersCCW[0].getCCWBufferTotalSize();
      int numberCCWs = managePPRCSessionMembersCCW.length;
      byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
      for (int i = 0; i < numberCCWs; i++) {
        byte singleCCWBuffer[] = managePPRCSessionMembersCCW[i].getCCWCommandBuffer();
        System.arraycopy(singleCCWBuffer, 0, ccwBuffer, (i * ccwTotalSize), ccwTotalSize);
      }
      return ccwBuffer;
    }
  }
  
  public int getNumberCCWs() {
    return managePPRCSessionMembersCCW.length;
  }
  
  public int getCCWBufferActualSize() {
    return managePPRCSessionMembersCCW[0].getCCWBufferActualSize();
  }
  
  public int getLSSNumber() {
    return managePPRCSessionMembersCCW[0].getLSSNumber();
  }
  
  public CCWReturn buildResultData(int rc, byte[] buffer) {
    return new PPRCResult(rc, buffer);
  }
}
