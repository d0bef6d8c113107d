/*
 * Keeps GM sequence progress current when a Global Mirror history change arrives. The constructor
 * registers the listener with EventService for GMHistoryChangeEvent. event() reads the consistency
 * group name from the event and looks up every driver recorded for that group. For each ESS or SVC
 * GM driver, it asks the session's StateMgr to refresh progress for that driver's sequence. The
 * listener holds no state of its own.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.SVCGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.io.IOException;
import java.util.Collection;

public class GMProgressChangeListener implements InternalEventListener
{
   public GMProgressChangeListener()
   {
      EventService.register(
         GMHistoryChangeEvent.class, null, this);
   }

   @SuppressWarnings("unused")
   public void event(CSMEvent event) throws IOException
   {
      final String METHOD = "event";

      // This type check guards the cast below. Any other event is logged and dropped, and no entry
      // or exit trace is written for it.
      if (!(event instanceof GMHistoryChangeEvent)) {
         Log.warning(this, METHOD, "Wrong event type for this listener.");
         return;
      }

      Log.entry(this, METHOD, event.toString());

      GMHistoryChangeEvent historyEvent = (GMHistoryChangeEvent)event;
      String cgName = historyEvent.getConsistencyGroupName();

      // Several drivers, possibly from different sessions, can share one consistency group name,
      // and each one is handled on its own.
      Collection<DriverLocal> driverCollection = Repository.driver.findDriversByCG(cgName);
      for (DriverLocal dl : driverCollection) {

         // only update GM sessions with this CG
         if (!(dl.getCgInfo() instanceof ESSGMDriver) &&
             !(dl.getCgInfo() instanceof SVCGMDriver)) {
            continue;
         }

         String sessionName = dl.getSessionName();
         String sequenceName = dl.getSequenceName();

         StateMgr mgr = StateMgr.getStateMgr( sessionName );
         // A missing StateMgr only skips this driver. The loop goes on to the remaining drivers
         // rather than ending the event.
         if (mgr == null) {
            Log.warning(this, METHOD, "No StateMgr found for session " + sessionName + " when processing event. This could be expected on startup or HA takeover.");
         } else {
            mgr.updateSequenceProgress(sequenceName);
         }
      }

      Log.exit(this, METHOD);
   }

}
