/*
 * Each poll period, reads overviews of all sessions from the session manager and runs
 * failedOverCheck on every session whose state manager reports multi-target rules. Sessions
 * without a state manager are traced and skipped, and an unsuccessful session list ends the pass
 * early.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * A very simple task that polls all sessions and runs the failed over
 * check on every session with multi-target rules.
 */
public class FailedOverPoller extends PollingTask
{
  
  ////////////////////////////////////////////////////////////////////////////////
  
  private static int DEFAULT_POLL_IN_SECONDS = 60;
  /**
   * The property key is this class's fully qualified name.
   */
  private static String DEFAULT_PROP_NAME = "com.ibm.csm.server.session.polling.FailedOverPoller";
  
  ////////////////////////////////////////////////////////////////////////////////
  
  public FailedOverPoller()
  {
    super("FailedOverPoll", DEFAULT_POLL_IN_SECONDS, DEFAULT_PROP_NAME);
  }

  ////////////////////////////////////////////////////////////////////////////////
  
  protected void executeTask()
  {
    final String METHOD = "executeTask";
    Log.entry(this, METHOD);

    try
    {
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      SessionList sessions = sessionMgr.getSessionOverviews();
      // An unsuccessful list means no session is checked in this pass.
      if (!sessions.isSuccessful())
      {
        Log.trace(this, METHOD, "Couldn't find any sessions to poll");
        return;
      }
      
      SessionOverview[] overviews = sessions.getOverviews();
      for (SessionOverview o : overviews)
      {
        // State managers are looked up by name on each pass, so sessions added or removed between
        // passes are seen.
        StateMgr sm = sessionMgr.getSessionStateMgr(o.getSessionName());
        if (sm != null)
        {
          if (sm.isMultiTargetRules())
          {
            Log.trace(this, METHOD, "Found a MT session to check out.");
            sm.failedOverCheck();
          }
        }
        else
          Log.trace(this, METHOD, "StateMgr was null for " + o.getSessionName());
      }
    }
    finally
    {
      // Runs on every path, including the early return and exceptions thrown by a check.
      Log.exit(this, METHOD);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////

}
