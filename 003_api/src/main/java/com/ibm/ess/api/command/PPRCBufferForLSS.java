/*
 * Builds the buffer for a PPRC command aimed at a whole logical subsystem rather than at a list of
 * volumes. The constructor first lets PPRCBuffer validate both box names, then asks the subclass,
 * through the abstract createCCW overloads, for the CCWs and stores them with setCCWBuffers.
 * Subclasses supply only the encoding of a single CCW.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.Logger;

public abstract class PPRCBufferForLSS extends PPRCBuffer {
  
  public PPRCBufferForLSS(int[] options, String sourceBoxName, int sourceLogicalSubsystem,
          int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, 
          int deviceAddress, boolean throttle) throws CommandCreationException {
    // The single device address is passed as a one-element volume-ID array; PPRCBuffer's
    // constructor throws if either box name is null, before any CCW is built.
    super(options, new int[] {deviceAddress}, sourceBoxName,targetBoxName, throttle);
    CCWBuffer[] ccws = createCCWBuffers(options,sourceBoxName, sourceLogicalSubsystem, sourceSSID,  
            targetBoxName, targetLogicalSubsystem,  targetSSID, deviceAddress, throttle);
    // The CCWs are stored before the log line so the count it reports includes them.
    setCCWBuffers(ccws);
    Logger.info(this, "createCCWBuffers", "number of ccws in this buffer: " + 
                 this.getNumberCCWs());
  }
  
  private CCWBuffer[] createCCWBuffers(int options[], 
      String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
      int targetLogicalSubsystem, int targetSSID, int deviceAddress, boolean throttle) 
        throws CommandCreationException {
    // Because arrLen is fixed at 1, the copy loop below runs zero times and the array holds only
    // the CCW from the first createCCW overload.
    int arrLen = 1;
    CCWBuffer[] pprcCCWs = new CCWBuffer[arrLen];
    // For the first command, the buffer has to be completely defined.
    pprcCCWs[0] = createCCW(options, sourceBoxName, sourceLogicalSubsystem,
            sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
    // The first CCW's bytes and sizes form the template: each further entry would get its own
    // ccwTotalSize-byte copy plus the actual size.
    byte[] ccwBufferToCopy = pprcCCWs[0].getCCWCommandBuffer();
    int ccwActualSize = pprcCCWs[0].getCCWBufferActualSize();
    int ccwTotalSize = pprcCCWs[0].getCCWBufferTotalSize();
    // This first command does not need to be done. It's already in the first buffer position.
    for (int i = 1; i < arrLen; i++) {
      byte[] ccwBuffer = new byte[ccwTotalSize];
      // Copy the first one onto the next.
      System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
      pprcCCWs[i] = createCCW(options, ccwBuffer, ccwActualSize, 
                               sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                               targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
    }
    return pprcCCWs;
  }
  
  protected abstract CCWBuffer createCCW(int[] options, 
          String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
          String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress) 
            throws CommandCreationException;
  
  /**
   * This overload receives a prefilled buffer and its used length, and unlike the first overload
   * it declares no checked exception.
   */
  protected abstract CCWBuffer createCCW(int[] options, byte[] ccwBuffer, int ccwActualSize,
          String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, 
          int targetLogicalSubsystem, int targetSSID, int deviceAddress);
  
}
