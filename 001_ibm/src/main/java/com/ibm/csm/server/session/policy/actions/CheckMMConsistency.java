package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.CheckConsistencyMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.Date;

/**
 * CheckMMConsistency is a threaded action in an MM session, for each sequence.
 * While the session is suspended, it runs a check consistency on each driver
 * of the sequence, one thread per driver, and waits for all of them to finish.
 * 
 */
public class CheckMMConsistency extends ThreadAction
{
  private static final long DEFAULT_WAIT_TIME = 15 * 1000L;  //  15s in ms

  public CheckMMConsistency(String sessionName, String sequenceName)
  {
    super(sessionName, sequenceName);
    RMLog.log.entry(this, "CheckMMConsistency",sequenceName);

    RMLog.log.exit(this, "CheckMMConsistency");
  }

  //check ALL drivers of the sequence
  public void work()
  {
    RMLog.log.entry(this, "work", "start checking of consistency on all drivers in session " + 
                      getSessionName() + " and sequence " + getSequenceName());
    boolean lockheld = false;
    SessionLock lock = null;
    try
    {
      StateMgr sm = StateMgr.getStateMgr(getSessionName());
      lock = sm.getSessionLock();
      // The session lock is held for the whole check, including the thread joins. lockheld ensures
      // the finally block unlocks only a lock that was actually taken.
      lock.lockSession();
      lockheld = true;
      
     // Any state whose name starts with "Suspended" qualifies. In other states the action does
     // nothing.
     if (sm.getState().startsWith("Suspended"))
     {
        StatusMessage statusMessage = new CheckConsistencyMessage(getSequenceName());
        // The status message is shown for the duration of the check and removed only after every
        // thread has been joined.
        sm.addStatusMessage(statusMessage);

        
        Collection<DriverLocal> allDrivers =
          Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());

        // One thread per driver. All threads are started before any join, so the checks run in
        // parallel.
        CheckThread[] splitters = new CheckThread[allDrivers.size()];
        //counter for check threads
        int x = 0;
        for (DriverLocal drv : allDrivers)
        {
          CheckThread rs = new CheckThread(drv);
          splitters[x++] = rs;
          rs.start();
        }

        for (int k = 0; k < splitters.length; k++)
        {
          try
          {
            // An interrupted join is printed and the loop moves on, so the remaining threads are
            // still joined.
            splitters[k].join();
          }
          catch (InterruptedException ie)
          {
            ie.printStackTrace();
          }//end of try and catch block
        }//end of for k = 0 through number of check threads created loop
        sm.removeStatusMessage(statusMessage);
        sm.updateStateMgrInformation(false, false);
     }//end of check if session is in suspended state
    }//end of try block
    catch (Exception e)
    {
      RMLog.log.exception(this, "work", e);
    }
    finally { 
      if(lockheld) lock.unlockSession();
    }
    RMLog.log.exit(this, "work", "completed checking of consistency on all drivers in session " + 
            getSessionName() + " and sequence " + getSequenceName());
  }//end of check action work() method

  /**
   * Runs checkConsistency for a single driver. It catches its own exceptions, so one driver's
   * failure does not affect the others.
   */
  class CheckThread extends Thread
  {
    DriverLocal currDriver = null;

    CheckThread(DriverLocal driver)
    {
      RMLog.log.entry(this, "CheckThread()","check thread created for driver " + driver.getDriverName());
      currDriver = driver;
    }

    CheckThread()
    {
    }

    public void run()
    {
      RMLog.log.entry(this, "run", "being running CheckThread trace for driver " + currDriver.getDriverName());

      try
      {
        DriverControl dc = currDriver.getCgInfo();
        ESSMMDriver essdriver = (ESSMMDriver)dc;
        // The driver is cast to ESSMMDriver. The timestamp is taken when the thread runs, not when
        // it was created.
        essdriver.checkConsistency(ContinuousCmdOption.getCmdFlagsWithNoOptions(),  RMUtil.getFormattedDate(new Date()));
      }
      catch (Exception e)
      {
        RMLog.log.exception(this, "exception", e);
      }

      RMLog.log.exit(this, "run", "completed running CheckThread");
    }
  }

}//end of CheckMMConsistency
