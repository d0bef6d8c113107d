package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * This is the abstract PPRCBufferForVolumes for pprc volume functions
 * where you can instantiate many volumes.
 *<p>
 * Most - if not all - pprc volume methods have to go through the 
 * same kind of steps to create a Random Access buffer. This class
 * does all of those steps. Sub-classes of this class just need to
 * create a single ccw with all parameters specific to that ccw.
 */
public abstract class PPRCBufferForVolumes extends PPRCBuffer {

  /**
   * Constructor for the volume level PPRC commands. One command is
   * created for each source/target volume pair.
   * @param options The pprc command options to apply to all commands.
   * @param sourceBoxName The source box name.
   * @param sourceLogicalSubsystem The source logical subsystem.
   * @param sourceVolumeID The source volume ids.
   * @param sourceSSID The source SSID.
   * @param targetBoxName The target box name.
   * @param targetLogicalSubsystem The target logical subsystem.
   * @param targetVolumeID The target volume ids.
   * @param targetSSID The target SSID.
   * @param sourceLssDeviceType The device type of the source LSS.
   * @param throttle Whether this buffer's throughput should be throttled.
   * @throws CommandCreationException If the commands cannot be created
   *         because of invalid parameters.
   */
  public PPRCBufferForVolumes(int[] options, String sourceBoxName, int sourceLogicalSubsystem, 
          int[] sourceVolumeID, int sourceSSID, String targetBoxName, 
          int targetLogicalSubsystem, int[] targetVolumeID, int targetSSID,
          int sourceLssDeviceType, boolean throttle) 
  throws CommandCreationException {
    super(options, sourceVolumeID, sourceBoxName, targetBoxName, throttle);
    // Validation must come before createCCWBuffers, which indexes both arrays with the same i from
    // 0. Without it, an empty or shorter target array would fail with an index error instead of a
    // CommandCreationException.
    validateVolumeIDs(sourceVolumeID, targetVolumeID);
    // check the CCW id buffer
    checkCCWIdentifierBuffer(options, targetVolumeID);
    // Get the ccws for this buffer
    CCWBuffer[] ccws = createCCWBuffers(options, sourceBoxName, sourceLogicalSubsystem, 
                                 sourceVolumeID, sourceSSID, targetBoxName, 
                                 targetLogicalSubsystem, targetVolumeID, targetSSID, 
                                 sourceLssDeviceType); 
    // The buffers are set before logging so getNumberCCWs() reports one CCW per source volume,
    // e.g. 3 pairs give 3.
    setCCWBuffers(ccws);
    Logger.info(this, "constructor", "number of ccws in this buffer: " + 
                getNumberCCWs());
  }
  
  private void checkCCWIdentifierBuffer(int[] options, int[] targetVolumeID) {
    boolean issueToTarget = issueToTarget(options);
    if (issueToTarget == true) {
      // The identifier buffer carries the target volume ids only when commands go to the target.
      // Otherwise it is left as the superclass set it.
      setCCWIdentifierBuffer(ByteArrayConverter.buildByteArrayFromIntArray(targetVolumeID));
    }
  }
  
  private CCWBuffer[] createCCWBuffers(int options[], 
      String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID[], int sourceSSID, 
      String targetBoxName, int targetLogicalSubsystem, int targetVolumeID[], int targetSSID, 
      int sourceLssDeviceType) 
        throws CommandCreationException {
    int arrLen = sourceVolumeID.length;
    CCWBuffer[] pprcCCWs = new CCWBuffer[arrLen];
    // For the first command, the buffer has to be completely defined.
    pprcCCWs[0] = createCCW(options, sourceBoxName, sourceLogicalSubsystem,
            sourceVolumeID[0], sourceSSID, targetBoxName, targetLogicalSubsystem,
            targetVolumeID[0], targetSSID, sourceLssDeviceType);
    // The first CCW is fully built. Each later one starts from a copy of its total buffer plus its
    // actual size, and the second createCCW overload fills in the pair's own ids.
    byte[] ccwBufferToCopy = pprcCCWs[0].getCCWCommandBuffer();
    int ccwActualSize = pprcCCWs[0].getCCWBufferActualSize();
    int ccwTotalSize = pprcCCWs[0].getCCWBufferTotalSize();
    // This first command does not need to be done. It's already in the first buffer position.
    for (int i = 1; i < arrLen; i++) {
      // Each copy is a new array, so later CCWs never share bytes with the first.
      byte[] ccwBuffer = new byte[ccwTotalSize];
      // Copy the first one onto the next.
      System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
      pprcCCWs[i] = createCCW(options, ccwBuffer, ccwActualSize,
                                 sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i], 
                                 sourceSSID, targetBoxName, targetLogicalSubsystem, 
                                 targetVolumeID[i], targetSSID, sourceLssDeviceType);
    }
    return pprcCCWs;
  }
  
  /**
   * Create component ccw.
   * @param options
   * @param sourceBoxName
   * @param sourceLogicalSubsystem
   * @param sourceVolumeID
   * @param sourceSSID
   * @param targetBoxName
   * @param targetLogicalSubsystem
   * @param targetVolumeID
   * @param targetSSID
   * @param sourceLssDeviceType
   * @return the created ccw
   */
  protected abstract CCWBuffer createCCW(int[] options,
          String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, 
          int sourceSSID, String targetBoxName, int targetLogicalSubsystem, 
          int targetVolumeID, int targetSSID, int sourceLssDeviceType) 
          throws CommandCreationException;
  
  /**
   * Create component ccw.
   * @param options
   * @param ccwBuffer
   * @param ccwActualSize
   * @param sourceBoxName
   * @param sourceLogicalSubsystem
   * @param sourceVolumeID
   * @param sourceSSID
   * @param targetBoxName
   * @param targetLogicalSubsystem
   * @param targetVolumeID
   * @param targetSSID
   * @param sourceLssDeviceType
   * @return the created ccw
   */
  protected abstract CCWBuffer createCCW(int[] options, byte[] ccwBuffer, int ccwActualSize, 
          String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
          int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
          int targetVolumeID, int targetSSID, int sourceLssDeviceType);
  
}
