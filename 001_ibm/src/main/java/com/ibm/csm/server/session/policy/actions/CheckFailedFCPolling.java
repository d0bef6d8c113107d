package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 *
 * CheckFailedFCPolling is a polling action for FC sessions to poll the HW 
 * periodically to check for any pairs in the FlashCopy sessions that have failed.
 * The polling interval depends on a property.
 * 
 */
public class CheckFailedFCPolling extends PollingAction
{
  public static final String ACTION_NAME                = "CheckFailedFCPolling";
  public static final String REPOSITORY_FULL_POLLING_INTERVAL = "REPOSITORY_FULL_POLLING_INTERVAL";
  public static final String DEFAULT_POLLING_INTERVAL   = "DEFAULT_POLLING_INTERVAL";

  /**
   * Fallback interval of 3 * 60 * 1000 = 180000 ms, used when the "full" property gives no value.
   */
  private static final long DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL    = 3 * 60 * 1000L;  //  3 minutes in ms
  private long repositoryFullPollingInterval = DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL;

  private volatile boolean alreadyRunning              = false;

  public CheckFailedFCPolling()
  {
    super(ACTION_NAME);
   RMLog.log.entry(this, ACTION_NAME);
    //   the property base followed by "full"
    String repositoryFullIntervalProperty = getPollingPropertyBase() + "full";

    // The property name is the polling property base with "full" appended.
    repositoryFullPollingInterval = getPollingIntervalValue(repositoryFullIntervalProperty, DEFAULT_REPOSITORY_FULL_POLLING_INTERVAL);

    defineNamedPollingValue(REPOSITORY_FULL_POLLING_INTERVAL, repositoryFullPollingInterval);
    
    // Scheduling comes last, after the full interval has been read and registered under
    // REPOSITORY_FULL_POLLING_INTERVAL.
    super.schedule();

    RMLog.log.exit(this, ACTION_NAME);
  }

  //poll ALL drivers
  public void work()
  {
    RMLog.log.entry(this, "work", "start polling for failed FC pairs in FC sessions ");
    // A run that starts while another is in progress returns at once. The flag is cleared in the
    // finally block, so an exception does not leave it set.
    if (alreadyRunning)
      { RMLog.log.exit(this,"work","CheckFailedFCPolling is already running"); return; }
    alreadyRunning = true;

    try
    {
      Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass("ESSFC");
      int totalFCdrivers = drivers.size();
      int numDriversPolled = 0;
      for (DriverLocal driver: drivers)
      {
        boolean pollDriver = true;
        // Only drivers of sequence "H1-T1" are checked. The others are still counted in
        // totalFCdrivers.
        if ( ! driver.getSequenceName().equals("H1-T1") )
          pollDriver = false;
        
        try 
        {
          String sessionName = driver.getSessionName();
          StateMgr sm =  CSM.getSessionMgr().getSessionStateMgr(sessionName);
          // A driver whose session has no state manager is skipped and is not counted as polled.
          if ( sm == null )
            continue;
          
          if (sm != null)
          {
            //drivers of sessions still in the Defined state are not polled
            if ( sm.getState().equals("Defined") )
            { RMLog.log.trace(this, "work", "checkfailedfcpoller: session " + sessionName + " is Defined"); 
              pollDriver = false;
            }
            if ( pollDriver ) {
            	RMLog.log.trace(this,"work","checkfailedfcpoller checking driver " + driver.getDriverName());
               ++numDriversPolled;
               ESSFCDriver fcdriver = (ESSFCDriver)driver.getCgInfo();
               fcdriver.checkForFailed();
               // The session state manager is refreshed after each driver check, so failed pairs
               // are reflected per session.
               sm.updateStateMgrInformation(false, false);
            }
          }//end of if to check if session statemgr not null
        }//end of try block for session
        catch ( Exception e )
        { RMLog.log.exception(this, "exception running checkfailed for driver", e);  }
      }//end of for each driver in collection

      RMLog.log.trace(this, "work",
    	   "checkfailedfcpolling completed polling for " + numDriversPolled + " out of " + totalFCdrivers +
    	   " drivers.");
      RMLog.log.exit(this, "work", "completed polling for failed fc pairs in fc sessions ");
    }
    catch (Exception e)
    {
      RMLog.log.exception(this, "exception", e);
    }
    finally { alreadyRunning = false; }

  }
}//end of CheckFailedFCPolling
