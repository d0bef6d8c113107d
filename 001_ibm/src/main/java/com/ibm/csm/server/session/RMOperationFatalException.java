package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Cases when internal CSM problems occur during processing, or
 * a problem occurs somewhere during the swapping process, even though
 * the sequencing of the command in some cases may look good.  These 
 * problems will be flagged as fatal
 *
 */
public class RMOperationFatalException extends RMException
{
  private static final long serialVersionUID = 1L;

  /**
   * Never null, so getCmdResults never returns null.
   */
  private Collection<CmdResult> cmdResults = new ArrayList<CmdResult>();
  
  public RMOperationFatalException()
  {
    super();
  }

  /**
   * Constructor receives message ID and strings containing insert text for message
   */
  public RMOperationFatalException( String messageID, String[] msgInserts)
  {
    super(messageID, msgInserts);
  }

  /**
   * Constructor receives message ID and strings containing insert text for message
   */
  public RMOperationFatalException( String messageID, String[] msgInserts, Collection<CmdResult> results ) 
  {
    super(messageID, msgInserts);
    // A null results collection leaves the list empty.
    if ( results!=null )
      cmdResults.addAll(results);
  }


  public Collection<CmdResult> getCmdResults()
  {
    // Read-only view backed by the internal list.
    return Collections.unmodifiableCollection(cmdResults);
  }
  
}
