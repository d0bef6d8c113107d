/*
 * Carries the cause of a failed commit, the command IDs whose bytes were in the failed buffer, and
 * a return code, so callers can tell which commands were not delivered.
 */
package com.ibm.ess.api.tools.io;

import java.io.IOException;
import java.util.ArrayList;

public class CommitIOException
    extends IOException
//===================
{
  private static final long serialVersionUID = 1L;
  private final ArrayList failedCommandIDs;
  private final int returnCode;

  public CommitIOException(Throwable causedBy, ArrayList failedCommandIDs, int rc) 
  //==============================================================================
  {
    super(causedBy);
    // A null list becomes an empty one, so getFailedCommandIDs never returns null.
    if (failedCommandIDs != null)
      this.failedCommandIDs = failedCommandIDs;
    else
      this.failedCommandIDs = new ArrayList();

    this.returnCode = rc;
  }

  public int getReturnCode() { return returnCode; }
  public ArrayList getFailedCommandIDs() { return failedCommandIDs; }
}
