/*
 * Checked exception carrying the source and target IDs of a pair whose FlashCopy query failed;
 * both IDs also appear in its message.
 */
package com.ibm.csm.server.session.driver;

/**
 * Thrown when the hardware query of a FlashCopy relationship failed for a pair.
 */
public class FCQueryException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final String sourceID;

  private final String targetID;

  public FCQueryException(String sourceID, String targetID)
  {
    // For example, IDs a and b give "FlashCopy query failed for a -> b".
    super("FlashCopy query failed for " + sourceID + " -> " + targetID);
    this.sourceID = sourceID;
    this.targetID = targetID;
  }

  public String getSourceID()
  {
    return sourceID;
  }

  public String getTargetID()
  {
    return targetID;
  }
}
