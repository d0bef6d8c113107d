package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.ManagePPRCSessionOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Wraps a single ManagePPRCSessionCCW and hands size, buffer and LSS queries to it. The outer
 * buffer itself is built with suborder 0.
 */
public class ManagePPRCSession 
extends CCWBuffer implements ManagePPRCSessionOptions {
  private final ManagePPRCSessionCCW managePPRCSessionCCWs[];
  
  /**
   * ManagePPRCSession Constructor class
   * <pre>
   * Valid Options Value:
   * MODIFY_PPRC_SESSION
   * </pre>
   * 
   * @param int[] options :         Array containing Modify PPRC Session CCW options.
   * @param String boxName:    EBCDIC description.  This boxName represents the
   *                           name that is sent to the ESS box with a command.
   * @param int logicalSubsystem:   logical subsystem number.
   * @param int deviceType:         represents either fixed block/count key data.
   * @param int sessionID:          id of the session, must be between 0 and 255.
   * @param int deviceAddress:      address of device that this command is going to be directed to.
   * @throws CommandCreationException if boxName is null or sessionID is out of range.
   */
  public ManagePPRCSession(int options[], String boxName, int logicalSubsystem, 
                           int deviceType, int sessionID, int deviceAddress) 
                     throws CommandCreationException {
    // Create the byte buffer that will be used by all CCWs in this random access buffer.
    super(1, (byte)0, options, 
          ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
    // Verify input is correct.
    if (boxName == null ) {
      throw new CommandCreationException("boxName is null.");
    }
    // These checks run after super() because Java requires super() first. sessionID must fit one
    // unsigned byte, 0..255. The CCW stores it with byteValue(), so 255 is sent as 0xFF.
    if (sessionID > 255 || sessionID < 0) {
      throw new CommandCreationException("SessionID must be between 0 and 255");
    }
    // The array always holds exactly one CCW, so the index-0 lookups below are valid.
    managePPRCSessionCCWs = new ManagePPRCSessionCCW[1];
    managePPRCSessionCCWs[0] = new ManagePPRCSessionCCW(options, 
            boxName, logicalSubsystem, deviceType, sessionID, deviceAddress);
  }
  
  public int getCCWBufferTotalSize() {
    return managePPRCSessionCCWs[0].getCCWBufferTotalSize();
  }
  
  public byte[] getCCWCommandBuffer() {
    if (managePPRCSessionCCWs.length == 1) {
      return managePPRCSessionCCWs[0].getCCWCommandBuffer();
    } else {
      // Each CCW is placed at i * ccwTotalSize, which assumes every CCW has the first one's total
      // size. For example, two 20-byte CCWs land at offsets 0 and 20.
      int ccwTotalSize = managePPRCSessionCCWs[0].getCCWBufferTotalSize();
      int numberCCWs = managePPRCSessionCCWs.length;
      byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
      for (int i = 0; i < numberCCWs; i++) {
        byte singleCCWBuffer[] = managePPRCSessionCCWs[i].getCCWCommandBuffer();
        System.arraycopy(singleCCWBuffer, 0, ccwBuffer, (i * ccwTotalSize), ccwTotalSize);
      }
      return ccwBuffer;
    }
  }
  
  public int getNumberCCWs() {
    return managePPRCSessionCCWs.length;
  }
  
  public int getCCWBufferActualSize() {
    return managePPRCSessionCCWs[0].getCCWBufferActualSize();
  }
  
  public int getLSSNumber() {
    return managePPRCSessionCCWs[0].getLSSNumber();
  }
  
  public CCWReturn buildResultData(int rc, byte[] buffer) {
    return new PPRCResult(rc, buffer);
  }
}
