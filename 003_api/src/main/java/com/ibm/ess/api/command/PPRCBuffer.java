package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;

/**
 * This is the PPRCBuffer class. It holds the source and target box names
 * for the PPRC commands in the buffer.
 * <p>
 * Use this class when requesting PPRC operations.
 */
public class PPRCBuffer extends LSSCCWBuffer {
    /**
     * Both names must be non-null when the buffer is built through the validating constructor.
     */
    private String sourceBoxName;
    private String targetBoxName;
  
  /**
   * Constructor for PPRCBuffer for PPRC commands that have sibling commands that
   * can be bundled into a Random Access Buffer. This constructor <b>needs to
   * have a source boxName</b> for the box the command(s) and data are sent to.
   * The <b>global</b> options that apply to the entire Random Access Buffer as
   * well as the first command must be set here.
   * @param options The global options that apply to the buffer.
   * @param sourceVolumeID The source volume id for the first command in this buffer.
   * @param sourceBoxName The source boxName for the first command in this buffer.
   * @param targetBoxName The target boxName for the first command in this buffer.
   * @param throttle A Boolean indicating whether this buffer's throughput should 
   *        be throttled.
   * @throws CommandCreationException If the commands could not be created.
   */  
  public PPRCBuffer(int options[], int[] sourceVolumeID, String sourceBoxName,
          String targetBoxName, boolean throttle) 
  throws CommandCreationException {
    // validateBoxNames runs after super() because Java requires super() first, so a null box name
    // is reported only after the base buffer is set up.
    super(options, sourceVolumeID, throttle);
    this.sourceBoxName = sourceBoxName;
    this.targetBoxName = targetBoxName;
    // Validate the box names.
    validateBoxNames();
  }
  
  /**
   * Constructor taking already created ccws and an identifier buffer.
   * The box names are not validated.
   */
  public PPRCBuffer(CCWBuffer[] ccws, int options[], byte[] identifierBuffer,
          String sourceBoxName, String targetBoxName) {
    // Box names may be null here. Callers that need the check must call validateBoxNames()
    // themselves.
    super(ccws, options, identifierBuffer);
    this.sourceBoxName = sourceBoxName;
    this.targetBoxName = targetBoxName;
  }
  
  /**
   * Indicates whether commands in this buffer should be issued to the target.
   * Always returns false for PPRCBuffers.
   * @param options The options to be used to issue the commands.
   * @return false.
   */
  protected boolean issueToTarget(int options[]){
    // PPRCBufferForVolumes sets the CCW identifier buffer to the target volume ids only when this
    // returns true, so a subclass must override it to direct commands to the target.
    return false;
  }
  
  /**
   * Validates the source and target volume IDs. These are required for
   * all PPRC commands.
   * @param sourceVolumeID The source volumes to validate.
   * @param targetVolumeID The target volumes to validate.
   * @throws CommandCreationException If the two lists don't match or
   *         are null or empty.
   */
  public void validateVolumeIDs(int[] sourceVolumeID, int[] targetVolumeID) 
  throws CommandCreationException {
    // The null checks come first so the length comparison never dereferences null. The zero check
    // follows the equality check, so two empty arrays fail with the zero-length message.
    if (sourceVolumeID == null) {
      throw new CommandCreationException("SourceVolumeID input is null");
    }
    if (targetVolumeID == null) {
      throw new CommandCreationException("TargetVolumeID input is null");
    }
    if (sourceVolumeID.length != targetVolumeID.length) {
      throw new CommandCreationException("SourceVolumeID length (" + sourceVolumeID.length + ") " +
                                         "is not equal to TargetVolumeID length (" + 
                                         targetVolumeID.length +")");
    }
    if (sourceVolumeID.length == 0) {
      throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
    }
  }
  
  /**
   * Validates the source and target box names. These are required for
   * all PPRC commands.
   * @throws CommandCreationException If either boxName is null.
   */
  public void validateBoxNames() throws CommandCreationException {
    if (sourceBoxName == null) {
      throw new CommandCreationException("SourceBoxName is null.");
    }
    if (targetBoxName == null) {
      throw new CommandCreationException("TargetBoxName is null.");
    }
  }
  
  /**
   * Returns the source box name for this buffer.
   * @return The source box name.
   */
  public String getSourceBoxName() {
    return sourceBoxName;
  }
  
  /**
   * Returns the target box name for this buffer.
   * @return The target box name.
   */
  public String getTargetBoxName() {
    return targetBoxName;
  }
  
  /**
  * Build a Return data object to return to the caller. 
  */
  public CCWReturn buildResultData(int rc, byte[] buffer) {
      return new PPRCResult(rc, buffer);
  }
}
