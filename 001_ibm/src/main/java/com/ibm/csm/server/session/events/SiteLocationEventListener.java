/*
 * Keeps sessions consistent with the site locations they reference, reacting to SiteLocationEvents
 * delivered through EventService. Type 1 (location updated) renames the location in each affected
 * session's state manager. Type 2 (location removed) looks up the affected sessions, deletes the
 * location IDs from the session database, then rebuilds each session's sites. Both paths post a
 * type 3 event for each touched session, which reaches this same listener because it is registered
 * for that class. Type 3 rebuilds a SessionOverview from the live state manager and posts it as a
 * SessionOverviewEvent.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.events.SiteLocationEvent;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SiteLocationEventListener
    implements InternalEventListener
{

  public SiteLocationEventListener()
  {
    RMLog.log.trace(this, "SiteLocationEventListener", "registering for site location events");
    // Registration is done in the constructor, so an instance starts receiving SiteLocationEvents
    // as soon as it is built.
    EventService.register(SiteLocationEvent.class, null, this);
  }

  @Override
  public void event(CSMEvent event)
  {
    RMLog.log.entry("SiteLocationEventListener", "event", "site location event received");

    try
    {
      if (event != null)
      {
        // Any event of another class fails this cast, and the outer catch logs the
        // ClassCastException.
        SiteLocationEvent sle = (SiteLocationEvent)event;

        // event type 1: location updated
        if (sle.getEventType() == 1)
        {
          RMLog.log.trace(this, "event", "location event type is UPDATED for location " + sle.getSiteLocationID() + ":" + sle.getSiteLocationName());
          RMLog.log.trace(this, "event", "new location info is " + sle.getUpdatedSiteLocationID() + ":" + sle.getUpdatedSiteLocationName());

          // find all session_site_locations with this site location ID
          Collection sslCollection = SessionDBCmdHandler.findSessionsUsingLocationID(sle.getSiteLocationID());
          // The lookup returns one row per session and site pair using the location, so a session
          // can appear more than once.
          Iterator sessions = sslCollection.iterator();
          while (sessions.hasNext())
          {
            SessionSiteLocation ssl = (SessionSiteLocation)sessions.next();
            // Sessions with no loaded state manager return null and are skipped, so they get no
            // rename and no type 3 event.
            StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(ssl.getSessionName());
            if (sm != null)
            {
              // The session keeps the old location ID and gets only the new name; the updated ID
              // appears only in the trace above.
              sm.modifySiteLocationName(ssl.getSiteName(),sle.getSiteLocationID(),sle.getUpdatedSiteLocationName());
              // One type 3 event is posted per matching row, so a session with two rows at this
              // location gets two overview refreshes.
              EventService.postEvent( new SiteLocationEvent(3,sm.getSessionName()));
            }
          } // loop over all session site locations

        } // location updated
        // event type 2: location removed
        else if (sle.getEventType()  == 2)
        {
          // CSM db location deleted, so if used in any sessions they need to be modified.
          RMLog.log.trace(this, "event", "location event type is REMOVED for location " + sle.getSiteLocationID() + ":" + sle.getSiteLocationName());
          // find any session that use the site place
          Collection sslCollection = SessionDBCmdHandler.findSessionsUsingLocationID(sle.getSiteLocationID());

          // The affected sessions were collected before this delete, so the loop below still finds
          // them whatever the delete removes.
          SessionDBCmdHandler rmDBH = null;
          try  // CSM session database.
          {
            rmDBH = new SessionDBCmdHandler();

            rmDBH.deleteLocationIDs(sle.getSiteLocationID());
          } catch (DuplicateKeyException ex)
          {

          } catch (Exception ex)
          {
            RMLog.log.exception(this, "setLocationsForSite: exception modifying locations", ex);
          }
          finally
          {
            try
            {
              // The handler is null when its constructor threw, so there is no connection to
              // close.
              if (rmDBH != null)
                rmDBH.close();
            } catch (CSMDBException e2)
            {
              RMLog.log.exception(this, "setLocationsForSite: exception closing connection", e2);
            }
          }

          // This loop runs even when the delete failed, because every exception above is caught
          // and logged.
          Iterator sessions = sslCollection.iterator();
          while (sessions.hasNext())
          {
            SessionSiteLocation ssl = (SessionSiteLocation)sessions.next();
            // For each session that uses the site, rebuild its sites and notify.
            StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(ssl.getSessionName());
            if (sm != null)
            {
              // A removal rebuilds the whole site list instead of editing one name, since the
              // location no longer exists.
              sm.buildSessionSites();
              EventService.postEvent(new SiteLocationEvent(3, sm.getSessionName()));
            }
          }
        } // location removed
        // event type 3: session locations changed
        else if (sle.getEventType() == 3)
        {
          // Handles the follow-up events posted by the two branches above.
          RMLog.log.trace(this, "event", "Session " + sle.getSessionName() + " location has been modified");
          StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(sle.getSessionName());
          if (sm != null)
          {
            // take the new site info and generate a "SessionOverviewEvent"
            SessionOverview so = sm.getSessionOverview();
            // Copied through an ArrayList, newSS becomes a separate array holding the same
            // SessionSite objects in the same order.
            SessionSite[] ss = sm.getSessionSites();

            ArrayList ssa = new ArrayList(ss.length);
            for (int i=0; i < ss.length; i++)
              ssa.add(ss[i]);
            SessionSite[] newSS = (SessionSite[])ssa.toArray(new SessionSite[ss.length]);

            // Description, group and hyperswap status are kept from the current overview; every
            // other value is read fresh from the state manager, and the disconnected boxes are
            // turned into a String array.
            SessionOverview newSO = new SessionOverview( sm.getSessionName(), sm.getCopyRules(),
                sm.getState(), sm.getStatus(), so.getDescription(), sm.isRecoverable(), sm.isShadowing(),
                sm.isExceptionFound(), sm.getNumCopysets(), sm.getHwTypes(),
                sm.getProductionRole(), -1, so.getGroup(),
                sm.getDisconnectedBoxes().toArray(new String[sm.getDisconnectedBoxes().size()]),
                newSS, sm.getProductionRole(), sm.isTransitioning(), sm.getAvailableCommands(), so.getHyperswapStatus());
            RMLog.log.trace(this,"event","Throwing session overview event " + newSO.toString());
            EventService.postEvent( new SessionOverviewEvent(newSO));
          }

        } // session locations changed
      }
      else
      {
        RMLog.log.trace(this, "event", "msg was null");
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a null collection from the lookup, is logged here, and the exit
      // trace below still runs.
      RMLog.log.exception(this, "UNKNOWN error occured processing message", ex);
    }
    RMLog.log.exit("SiteLocationEventListener", "event");
    return;
  }

}
