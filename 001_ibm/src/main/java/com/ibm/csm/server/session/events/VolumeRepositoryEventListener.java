/*
 * Turns bulk volume repository events into warnings and an immediate CheckFailedFCPolling run. The
 * constructor registers for VolumeRepositoryBulkEvent, so delivery starts once an instance exists.
 * A server whose HA manager reports that it cannot process updates drops every event. Otherwise,
 * each contained event logs a message by type (deleted, limit reached, unknown) and then triggers
 * polling, reusing the session manager's running instance when there is one.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.VolumeRepositoryBulkEvent;
import com.ibm.csm.common.hw.events.VolumeRepositoryEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.policy.actions.CheckFailedFCPolling;

public final class VolumeRepositoryEventListener implements InternalEventListener
{
    public static final String ESSFC_CONTROL_CLASS = "ESSFC";


    public VolumeRepositoryEventListener()
    {
      RMLog.log.trace(this, "VolumeRepositoryEventListener", "registering for volume repository events");
      EventService.register(VolumeRepositoryBulkEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event)
    {
        RMLog.log.entry("VolumeRepositoryEventListener","event","volume repository event received: " + (event == null?null:event.toString()));

        // The standby check comes before the null check, so a standby server drops null events
        // too, after logging them.
        if (!CSM.getHaManager().canLocalProcessUpdates())
        {
            RMLog.log.trace(this,  "event",  "server is a standby...drop the event: " + (event == null?null:event.toString()));
            return;
        }
        
        try
        {
            if (event != null)
            {
                // A different event class fails this cast and is logged by the catch below.
                VolumeRepositoryBulkEvent vrbe = (VolumeRepositoryBulkEvent) event;
                VolumeRepositoryEvent[] volRepEventArray = vrbe.getVolumeRepositoryEvents();
                
                for (int i = 0; i < volRepEventArray.length; i++) 
                {
                    VolumeRepositoryEvent volRepEvent = volRepEventArray[i];
                    RMLog.log.info(this, "event", "Received repository event: " + volRepEvent.toString());
                    // event type 1: repository deleted
                    if (volRepEvent.getEventType() == 1) 
                    {
                        // Type 1 logs message IWNR2057W with the extent pool number and the
                        // element ID.
                        RMLog.log.message(this, "event", new CmdResult("IWNR2057W", new String[]{Integer.toString(volRepEvent.getExtentPoolNumber()), volRepEvent.getEssElementID()}));
                    } 
                    // event type 2: repository limit reached
                    else if (volRepEvent.getEventType() == 2) 
                    {
                        // Type 2 logs message IWNR2058W, which also carries the percent-full value
                        // between those two arguments.
                        RMLog.log.message(this, "event", new CmdResult("IWNR2058W", new String[]{Integer.toString(volRepEvent.getExtentPoolNumber()), Integer.toString(volRepEvent.getPercentFull()), volRepEvent.getEssElementID()}));
                    } 
                    else 
                    {
                        // An unknown type is only logged as a warning, but polling below still
                        // runs for it, because that step sits outside the type checks.
                        RMLog.log.warning(this, "event", "Unknown event type of " + volRepEvent.getEventType() + " for event " + volRepEvent.toString());
                    }
                    // Need to immediately run the cfp action since the repository has been deleted or has reached 
                    // its limit. This could affect a lot sessions, so run a single instance to save processing 
                    CheckFailedFCPolling cfp = (CheckFailedFCPolling)CSM.getSessionMgr().getRunningAction("CheckFailedFCPolling");
                    // Without a running instance a fresh one is created, so polling is forced in
                    // either case.
                    if (cfp == null) 
                    {
                        cfp = new CheckFailedFCPolling();
                    }
                    // Polling runs once per contained event, so a bulk event of three entries
                    // triggers three runs.
                    cfp.runPollingNow();
                }
            }
            else
            {
              RMLog.log.trace(this, "event", "event was null");
            }
        }
        catch (Exception ex)
        {
          // The try encloses the whole loop, so an exception here skips every remaining entry in
          // the bulk event.
          RMLog.log.exception(this, "UNKNOWN error occured processing message", ex);
        }
        
        // The exit trace is written on every path except the early standby return.
        RMLog.log.exit("VolumeRepositoryEventListener","event: " + (event == null?null:event.toString()));
        return;        
    }
}
