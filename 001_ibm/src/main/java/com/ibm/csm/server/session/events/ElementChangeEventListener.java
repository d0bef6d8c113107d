/*
 * Handles bulk element change events from storage hardware, on a server allowed to process
 * updates. Destroyed elements cause the copy sets holding them to be destroyed in each affected
 * session; an updated XIV pool makes affected sessions publish a session info event; an updated
 * XIV storage system refreshes its stored nickname; and updated XIV volumes make each affected
 * session recompute its XIV driver names from the pools its volumes now occupy. Within one bulk
 * event, copy set destruction runs before driver renaming, and each session is renamed at most
 * once however many of its volumes changed.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementEvent;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVRemoteCopyHelper;
import com.ibm.csm.server.session.driver.XIVSnapHelper;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ElementChangeEventListener implements InternalEventListener {

  /**
   * Control class values compared with DriverLocal.getControlClass to choose how a driver name is
   * rebuilt.
   */
  private static final String XIV_SNAPSHOT_CLASSIFICATION = "XIVSnap";
  private static final String XIV_MM_CLASSIFICATION = "XIVMM";
  private static final String XIV_GM_CLASSIFICATION = "XIVGM";

  public ElementChangeEventListener() {
    Log.trace(this, "ElementChangeEventListener", "registering for device state change events");

    // Registering in the constructor means creating the listener is enough to start receiving bulk
    // events.
    EventService.register(ElementBulkEvent.class, null, this);
  }

  @Override
  public void event(CSMEvent event) {
    String METHOD = "event";
    Log.entry(this, METHOD);

    // A standby server drops the whole event without looking at any element.
    if (!CSM.getHaManager().canLocalProcessUpdates()) {
      Log.exit(this, METHOD, "server is a standby...drop the event");
      return;
    }

    if (!(event instanceof ElementBulkEvent)) {
      Log.exit(this, METHOD, "Not an element bulk event");
      return;
    }

    ElementBulkEvent ebe = (ElementBulkEvent) event;

    Log.trace(this, METHOD, "Number of events contained in the Element Bulk Event= " +
        ebe.getNumberOfEvents());

    // A set, so a session touched by many changed volumes is renamed only once.
    Set<String> sessionsWithXIVVolumeChanges = new HashSet<String>();
    ArrayList<ElementEvent> destroyedElements = new ArrayList<ElementEvent>();

    for (ElementEvent ee : ebe.getElementEvents()) {
      // Each element gets its own try block, so one failure is logged and the rest of the bulk
      // event is still handled.
      try {
        // event type 3: element destroyed, 2: element updated
        if (ee.getEventType() == 3) {
          // Destroyed elements are gathered so they can be resolved with one repository lookup
          // after the loop.
          destroyedElements.add(ee);
        } else if (ee.getEventType() == 2) {
          Element e = ee.getUpdatedElement();
          if (XIVElementCreator.isXIVPool(e)) {
            handlePoolElementUpdatedEvent(e);
          } else if (XIVElementCreator.isXIVVolume(e)) {
            sessionsWithXIVVolumeChanges.addAll(findAffectedSessions(e));
          } else if (XIVElementCreator.isXIVStorageSystem(e)) {
            handleSystemNameChangeEvent(e);
          }
        }
      } catch (Exception e) {
        Log.exception(this, "exception processing event", e);
      }
    }

    if (!destroyedElements.isEmpty()) {
      handleElementDestroyedEvent(destroyedElements);
    }

    for (String sessionName : sessionsWithXIVVolumeChanges) {
      // Sessions without a StateMgr are skipped, since renaming needs their copy rules, state and
      // lock.
      StateMgr stateMgr = findStateMgr(sessionName);
      if (stateMgr == null) {
        continue;
      }

      //refresh driver names
      changeDriverNamesIfNecessary(stateMgr);
    }

    Log.exit(this, METHOD);

  }

  private void handleSystemNameChangeEvent(Element e) {
    String METHOD = "handleSystemNameChangeEvent";
    Log.entry(this, METHOD, e);
    Log.trace(this, METHOD, "The nickname: " + e.getNickname());

    // Only the serial number parsed from the element ID is passed on; the nickname itself is just
    // traced.
    CSM.getXivHwMgr().updateNickname(XIVElementHelper.getSerialNumberFromID(e.getElementID()));

    Log.exit(this, METHOD);
  }

  /**
   * Overridable lookup that the handlers use instead of calling StateMgr directly.
   */
  protected StateMgr findStateMgr(String sessionName) {
    return StateMgr.getStateMgr(sessionName);
  }

  private void handleElementDestroyedEvent(ArrayList<ElementEvent> eeList) {
    String METHOD = "handleElementDestroyedEvent";
    Log.entry(this, METHOD, "Handle Element Destroyed event for " + eeList.size() + " elements");
    HashSet<String> volumeIDs = new HashSet<String>();

    Iterator<ElementEvent> eeItr = eeList.iterator();
    while (eeItr.hasNext()) {
      ElementEvent ee = eeItr.next();
      volumeIDs.add(ee.getElementID());
    }

    // Maps each session name to the IDs of its copy sets holding any destroyed element, so each
    // session gets a single destroy call.
    HashMap<String, HashSet<String>> sessionCopysetMapping =
    (HashMap<String, HashSet<String>>)Repository.pair.findCopysetIDsByVolumeID(volumeIDs);

    if (!sessionCopysetMapping.isEmpty()) {
      SessionMgr sm = CSM.getCSM().getSessionManager();

      Collection<String> sessionColl = sessionCopysetMapping.keySet();
      Iterator<String> sessionItr = sessionColl.iterator();
      while (sessionItr.hasNext()) {
        String sessionName = sessionItr.next();
        HashSet<String> copysets = sessionCopysetMapping.get(sessionName);

        // Destroy the copysets containing the destroyed volumes
        try {
          // A failed destroy is logged and the remaining sessions are still processed.
          RMCmdResult dr =  sm.destroyCopyset(sessionName,
                                              copysets.toArray(new String[copysets.size()]), true);

          Log.trace(this, METHOD, "Result of destroy: " + dr.toString());
        } catch (Exception e) {
          Log.exception(this, "exception calling destroy for point", e);
        }
      }
    }
  }

  /**
   * Throws a session info event to the sessions impacted by an updated XIV pool.
   *
   * @param e the updated pool element
   */
  private void handlePoolElementUpdatedEvent(Element e) {
    final String METHOD = "handlePoolElementUpdatedEvent";
    // Finds the sessions through the drivers tied to the pool element; sessions without a StateMgr
    // get no event.
    Set<String> sessions = findAffectedSessions(e);

    for (String sessionName : sessions) {

      StateMgr stateMgr = findStateMgr(sessionName);
      if (stateMgr == null) {
        continue;
      }

      Log.debug(this, METHOD, "throwing a bonus sessionInfoEvent for " + sessionName);
      stateMgr.throwSessionInfoEvent();
    }
  }

  /**
   * Distinct session names of the drivers DriverFinder returns for the element; empty when none
   * match.
   */
  private Set<String> findAffectedSessions(Element e) {

    DriverFinder finder = new DriverFinder(e);
    Set<DriverLocal> drivers = finder.findDrivers();
    Set<String> sessions = new HashSet<String>();

    for (DriverLocal d : drivers) {
      sessions.add(d.getSessionName());
    }
    return sessions;
  }

  protected void changeDriverNamesIfNecessary(StateMgr stateMgr) {
    String METHOD = "changeDriverNamesIfNecessary";
    Log.entry(this, METHOD, stateMgr.getSessionName());

    String sessionName = stateMgr.getSessionName();
    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();

    // The copy sets supply the volume-to-pool layout; if the query fails nothing is renamed.
    CopysetInfo csinfo = sessionMgr.getAllCopysets(sessionName);

    if (csinfo.isSuccessful() == false) {
      Log.exit(this, METHOD, "Unable to query for copy sets: " + csinfo);
      return;
    }

    HashMap<String, HashSet<String>> poolIDsByRole = new HashMap<String, HashSet<String>>();
    HashMap<String, ArrayList<Element>> roleAndPoolIDToElement = new HashMap<String, ArrayList<Element>>();


    CopyRules rules = stateMgr.getCopyRules();
    String[] roles = rules.getRoles();

    for (CopySet copySet : csinfo.getCopysets()) {
      List<Element> elementList = copySet.getElements();
      // Element i of each copy set is taken to play role i of the copy rules, so element lists
      // must follow role order. Example with roles H1, H2: volume V1 in pool P1 at H1 adds P1 to
      // poolIDsByRole under H1 and V1 to roleAndPoolIDToElement under "H1.P1".
      for (int i = 0; i < roles.length; i++) {
        Element e = elementList.get(i);

        //keep track of roles to the pool id where the volumes lie
        HashSet<String> poolIds = poolIDsByRole.get(roles[i]);
        if (poolIds == null) {
          poolIds = new HashSet<String>();
          poolIDsByRole.put(roles[i], poolIds);
        }
        poolIds.add(e.getParentID());

        //keep track of the pool id & role to the volumes that lie on that pool and role
        //this is done for finding the pool of volume that is in the hardware consistency group
        String key = roles[i] + "." + e.getParentID();
        ArrayList<Element> elements = roleAndPoolIDToElement.get(key);
        if (elements == null) {
          elements = new ArrayList<Element>();
          roleAndPoolIDToElement.put(key, elements);
        }

        elements.add(e);
      }
    }

    //for each driver fix the driver names if necessary
    Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);

    for (DriverLocal driver : drivers) {
      String sequenceName = driver.getSequenceName();
      String originalDriverName = driver.getDriverName();

      String controlClassification = driver.getControlClass();
      String newDriverName;
      // Snapshot drivers name a single pool, always resolved against the H1 role.
      if (XIV_SNAPSHOT_CLASSIFICATION.equals(controlClassification)) {

        // Obtain the pool id name which defines this driver by how it was created.
        String sourcePoolElementID = XIVSnapHelper.getPoolIDFromDriverName(driver.getDriverName());

        String sourceRole = "H1";

        HashSet<String> poolsContainingSourceVolumes = poolIDsByRole.get("H1");

        String activeSourcePoolElementID =
          determineActivePoolID(sourcePoolElementID, poolsContainingSourceVolumes, roleAndPoolIDToElement,
                                sourceRole, driver, stateMgr, true);

        newDriverName = XIVSnapHelper.computeDriverNameFromPoolID(activeSourcePoolElementID);
      } else if (XIV_MM_CLASSIFICATION.equals(controlClassification) || XIV_GM_CLASSIFICATION.equals(controlClassification)) {


        // Obtain the pool id names which defines this driver by how it was created.
        String sourcePoolElementID =
          XIVRemoteCopyHelper.getSourcePoolElementID(driver.getDriverName());
        String sourceRole = XIVRemoteCopyHelper.getSourceRole(sequenceName);

        HashSet<String> poolsContainingSourceVolumes = poolIDsByRole.get(sourceRole);
        String activeSourcePoolElementID =
          determineActivePoolID(sourcePoolElementID, poolsContainingSourceVolumes,
                                roleAndPoolIDToElement, sourceRole, driver, stateMgr, true);

        // Obtain the pool id names which defines this driver by how it was created.
        String targetPoolElementID =
          XIVRemoteCopyHelper.getTargetPoolElementID(driver.getDriverName());

        String targetRole = XIVRemoteCopyHelper.getTargetRole(sequenceName);

        HashSet<String> poolsContainingTargetVolumes = poolIDsByRole.get(targetRole);

        String activeTargetPoolElementID =
          determineActivePoolID(targetPoolElementID, poolsContainingTargetVolumes,
                                roleAndPoolIDToElement, targetRole, driver, stateMgr, false);

        newDriverName =
          XIVRemoteCopyHelper.computeDriverNameFromPoolIDs(activeSourcePoolElementID, activeTargetPoolElementID);
      } else {
        //not a known driver class, skip this driver
        Log.debug(this, METHOD,
                  "Not a known XIV Driver classification. Skipping driver: " + originalDriverName);
        continue;
      }

      //only update the driver if the old name does not match the new one
      if (!driver.getDriverName().equals(newDriverName)) {
        Log.info(this, METHOD,
                 "Driver name changed!!! Old driver name is: " + driver.getDriverName() +
                 ", new driver name is: " + newDriverName);
        // The session lock covers the database rename and the info event, and finally releases it
        // even when the update fails.
        SessionLock lock = stateMgr.getSessionLock();
        lock.lockSession();
        try {
          Repository.driver.changeDriverName(driver.getDriverName(), newDriverName, sessionName,
                                             sequenceName);
          stateMgr.throwSessionInfoEvent();
        } catch (CSMDBException csmdbe) {
          Log.error(this, METHOD,
                    "Failure to update the database on the driver name change.");
          Log.exception(this, METHOD, csmdbe);
        } finally {
          lock.unlockSession();
        }


      }

    }

    Log.exit(this, METHOD);
  }

  /**
   * Chooses the pool ID one role of a driver should carry, starting from the pool encoded in its
   * current name and returning that value when no other pool is chosen.
   */
  protected String determineActivePoolID(String sourcePoolElementID,
                                         HashSet<String> poolsContainingVolumes,
                                         HashMap<String, ArrayList<Element>> roleAndPoolIDToElement,
                                         String sourceRole, DriverLocal driver,
                                         StateMgr stateMgr, boolean isSource) {
    String METHOD = "determineActivePoolID";
    Log.entry(this, METHOD);

    String activeSourcePoolID = sourcePoolElementID;
    // Example: the name encodes P1 and every H1 volume now sits in P2, so the set holds only P2,
    // which is returned and the caller renames the driver. An empty set keeps the encoded ID.
    if (poolsContainingVolumes.size() > 1) {
      //volumes span several pools... we need to pick the right pool
      if ("Defined".equals(stateMgr.getState())) {
        Log.debug(this, METHOD, "Session is in the defined state w/ split-pool syndrome. Not updating driver names for source");

      } else {
        for (String poolID : poolsContainingVolumes) {
          String key = sourceRole + "." + poolID;
          ArrayList<Element> elementsOnPool = roleAndPoolIDToElement.get(key);
          // A pool is chosen when one of its volumes for this role is in a pair marked as part of
          // the hardware consistency group, with the pair looked up by source or target ID
          // according to isSource.
          for (Element elem : elementsOnPool) {
            //see which pool has the volume in the hardware consistency group
            PairLocal pair = null;
            if (isSource) {
              pair =
                  Repository.pair.findPairBySourceAndSequence(elem.getElementID(),
                                                              driver.getSessionName(),
                                                              driver.getSequenceName());
            } else {
              pair =
                  Repository.pair.findPairByTargetAndSequence(elem.getElementID(),
                                                              driver.getSessionName(),
                                                              driver.getSequenceName());
            }
            if (pair != null && pair.getIsInHWConsistencyGroup()) {
              activeSourcePoolID = poolID;
              // This break ends only the scan of the current pool's elements; the outer loop goes
              // on, so a later matching pool replaces an earlier one.
              break;
            }
          }
        }
      }
    } else if (poolsContainingVolumes.size() == 1) {
      String poolID = poolsContainingVolumes.iterator().next();
      // A single pool equal to the encoded one leaves the result unchanged.
      if (!(poolID.equals(sourcePoolElementID))) {
        activeSourcePoolID = poolID;
      }
    }

    Log.exit(this, METHOD, activeSourcePoolID);
    return activeSourcePoolID;
  }
}
