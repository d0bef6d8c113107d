/*
 * Polls storage boxes on a timer to track, for each registered session, which volumes the hardware
 * reports as members and whether each is join pending or remove pending, and raises events when
 * that changes. startAsyncDevicePolling and stopAsyncDevicePolling keep csmSessionList and create
 * or drop one volume map per session number in essBitmap. executeTask, while holding the task
 * lock, reads the source volumes of all registered sessions from the database and groups their
 * distinct LSS/SSID pairs by box name. It then gives each box to a QueryThreadWorker on a shared
 * pool and waits for all of them. Each worker queries its box once, updates the per-LSS volume
 * lists of every registered session the box reports, and posts the new, changed and vanished
 * volumes as one bulk event.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.ess.ESSSessionMember;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ess.ESSSessionMemberEvent;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.AsyncSourceInfo;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a timer task, which will fire off periodically to do the
 * async devices polling to check if session volumes are individually
 * joined to the associated sessions.
 */
final class EssAsyncDevicesPollingTask extends PollingTask
{
  // Set the default timer period
  private static final int DEAFULT_POLLING_TIMER_SECS = 60;

  // Set the property name for this task
  private static final String PROPERTY_NAME = "async.devices";
  
  // The sessions whose volumes are being monitored
  private final List csmSessionList = new ArrayList(8);
  
  // Per session number, a map of LssInfo to the list of known volumes
  private final Map essBitmap = new Hashtable(8);
  
  /**
   * Hands the task name, the 60-second default period and the property key to the base polling
   * task.
   */
  public EssAsyncDevicesPollingTask()
  {
    // Set the task name and run interval
    super("PollEssAsync", DEAFULT_POLLING_TIMER_SECS, PROPERTY_NAME);
  }
  
  /**
   * Joins the two names with a colon, so "S1" and "H1" give "S1:H1".
   */
  private static final String buildSessionNumberKey(final String csmSessionName, final String csmSequenceName)
  {
    return new StringBuffer(csmSessionName).append(":").append(csmSequenceName).toString();
  }
  
  /**
   * Registers a session triple; equality covers both names and the number, so repeating the same
   * triple changes nothing and does not wake anyone.
   */
  public final synchronized void startAsyncDevicePolling(final String csmSessionName, final String csmSequenceName, final int sessionNumber)
  {
    final CSMSessionInfo sessionInfo = new CSMSessionInfo(csmSessionName, csmSequenceName, sessionNumber);
    RMLog.log.entry(this, "startAsyncDevicePolling", "sessionName: " + csmSessionName + " sequenceName: " + csmSequenceName + " sessionNumber: " + sessionNumber);   
      
    // Put the entry on the list if we haven't already
    if (!csmSessionList.contains(sessionInfo))
    {
      csmSessionList.add(sessionInfo);
      // The new map starts empty, so the next pass treats every volume of this number as new. A
      // different triple that reuses an existing number replaces that number's map, and its
      // volumes get fresh events.
      essBitmap.put(new Integer(sessionNumber), new Hashtable(128));
      // Wakes any thread waiting on this task's monitor once a new registration exists.
      notifyAll();
    }
  }
  
  /**
   * Unregisters a session. This does nothing if it was never started. The volume map for its
   * number is dropped once no registration uses that number, so a later start begins with no
   * known volumes.
   */
  public final synchronized void stopAsyncDevicePolling(final String csmSessionName, final String csmSequenceName, final int sessionNumber)
  {
    RMLog.log.entry(this, "stopAsyncDevicePolling", "sessionName: " + csmSessionName + " sequenceName: " + csmSequenceName + " sessionNumber: " + sessionNumber);
    
    // Rebuilt from the same three values so equals can find the registered entry; a triple that
    // was never registered leaves the list as it was.
    final CSMSessionInfo sessionInfo = new CSMSessionInfo(csmSessionName, csmSequenceName, sessionNumber);

    csmSessionList.remove(sessionInfo);
    // Example: A and B both registered with number 5; stopping A keeps map 5 because B still uses
    // it, and stopping B then drops it.
    if (!isSessionNumberInUse(sessionNumber))
      essBitmap.remove(new Integer(sessionNumber));
  }
  
  /**
   * Linear scan of the registrations; both callers are synchronized, so the list cannot change
   * during the scan.
   */
  private boolean isSessionNumberInUse(final int sessionNumber)
  {
    for (int i = 0; i < csmSessionList.size(); i++)
      if (((CSMSessionInfo) csmSessionList.get(i)).sessionNumber == sessionNumber)
        return true;
    return false;
  }
  
  /**
   * This is the actual task method that is run periodically.
   */
  protected final void executeTask()
  {
    // Maps box name to its distinct LssInfo list; it is rebuilt on every pass and only read by the
    // workers afterwards.
    final Map essMap  = new HashMap(16);

    // The lock covers copying the registrations and the database read so start/stop cannot change
    // the list midway; it is released before the hardware queries, so registration calls are not
    // blocked while boxes are queried.
    synchronized (this)
    {
      int arrLen = csmSessionList.size();
      // With no registrations the pass ends without touching the database or hardware.
      if (arrLen == 0)
        return;      
        
      // Parallel arrays: index i of both holds the names of registration i, in list order.
      String[] csmSessionName = new String[arrLen];
      String[] csmSequenceName = new String[arrLen];
    
      for (int i = 0; i < arrLen; i++)
      {
        CSMSessionInfo info = (CSMSessionInfo) csmSessionList.get(i);
        csmSessionName[i] = info.csmSessionName;
        csmSequenceName[i] = info.csmSequenceName;
      }
        
      // A single database call for all registered sessions; every element is cast to
      // AsyncSourceInfo.
      List vols = SessionDBCmdHandler.findSourceVolumes(csmSessionName, csmSequenceName);
        
      int volArrLen = vols.size();
      for (int i = 0; i < volArrLen; i++)
      {
        AsyncSourceInfo source = (AsyncSourceInfo) vols.get(i);
        ESSVolumeIdentification volume = source.getVolume();
        String essName = volume.getBoxName();
          
        List lssList;

        // Example: volumes on box X at (lss 0x10, ssid 0x1000) twice and (0x11, 0x1001) once give
        // X -> [X:0x10:0x1000, X:0x11:0x1001].
        if (essMap.containsKey(essName))
          lssList = (List) essMap.get(essName);
        else
          essMap.put(essName, lssList = new ArrayList(16));

        LssInfo lss = new LssInfo(essName, volume.getLss(), volume.getSsid());
        // LssInfo equality keeps each pair once, so a box is asked about each LSS/SSID pair once
        // no matter how many volumes sit on it.
        if (!lssList.contains(lss))
          lssList.add(lss);
      }
    }
    
    final ThreadService threadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
    int arrLen = essMap.size();
    // One worker per box, so boxes are queried in parallel.
    QueryThreadWorker[] threads = new QueryThreadWorker[arrLen];   
  
    if (RMLog.log.isDebug() && arrLen > 0)
      RMLog.log.debug(this, "executeTask()", new StringBuffer("Starting ").append(arrLen).append(" threads").toString());

    int i = 0;
    for (final Iterator iter = essMap.keySet().iterator(); iter.hasNext(); )
    {
      final String essName = (String) iter.next();
        
      final List lssList = (List) essMap.get(essName);
      threads[i] = new QueryThreadWorker(essName, lssList);
      threadPool.addWork(threads[i]);
      i++;
    }
    
    // executeTask returns only after every box has been queried and its events posted.
    for (i = 0; i < arrLen; i++)
      threads[i].waitForComplete();
  }
  
  /**
   * Builds the payload for one volume event. The box WWNN is looked up by box name, and the volume
   * array holds just this one volume. The event type is passed again as memberState, and 64 is
   * passed unchanged as the first argument.
   */
  private final ESSSessionMember buildSessionMember(final int sessionNumber, final String essName, final int lssNumber, final int ssid, final int volumeNumber, final int memberState)
  {
    final long wwnn = CSM.getEssHwMgr().findEssWwnn(essName);

    return new ESSSessionMember
      (
       64, 
       sessionNumber,
       essName, 
       wwnn,
       lssNumber,
       ssid,
       new ESSVolumeIdentification[]{new ESSVolumeIdentification(essName, ssid, lssNumber, volumeNumber)},
       memberState
      );
  }
  
  /**
   * Queries one box for all its LSS/SSID pairs and turns differences from the stored volume lists
   * into events. Position idx in lssList, in the lssNumber/ssid arrays and in the result array
   * must refer to the same pair.
   */
  private final class QueryThreadWorker extends WorkerThread
  {
    private final String essName; 
    private final List lssList;
    
    QueryThreadWorker(final String essName, final List lssList)
    {
      this.essName = essName;
      this.lssList = lssList;
    }
    
    public final void performWork()
    {
      int lssArrLen = lssList.size();
      
      new StringBuffer("essName=").append(essName).toString();
      
      // Unpacks lssList into parallel arrays in list order. The hardware call receives them in
      // this order, and the loop below reads result idx as the answer for the pair at idx.
      int[] lssNumber = new int[lssArrLen];
      int[] ssid = new int[lssArrLen];
      for (int i = 0; i < lssArrLen; i++)
      {
        final LssInfo lss = (LssInfo) lssList.get(i);
        lssNumber[i] = lss.lss;
        ssid[i] = lss.ssid;
      }
      
      RMLog.log.trace(this, "performWork()", "quering xdc sessions and devices for ess " + essName + " lss " + Arrays.toString(lssNumber) + " and ssid " + Arrays.toString(ssid));
      // One hardware call per box, made with default SessionFlags.
      final QueryXDCSessionsAndDevicesResult mainResult = CSM.getEssHwMgr().queryXDCSessionsAndDevices(new SessionFlags(), essName, lssNumber, ssid);

      final QueryXDCSessionsAndDevicesResult resultArr[] = (QueryXDCSessionsAndDevicesResult[]) mainResult.getTheResults(); 
      
      // With no result array nothing is updated or posted for this box this pass, so stored lists
      // and marks keep their earlier state.
      if (resultArr == null)
      {
        RMLog.log.fatal(this, "performWork()", new StringBuffer("[essName=").append(essName).append("] The result array is null from the sessions and devices command: ").append(mainResult.toString()).toString());
        return;
      }
      
      final int resultArrLen = resultArr.length;
      
      RMLog.log.trace(this, "performWork()", "result length: " + resultArrLen);
      List sessionMemberEvents = new ArrayList(1024);
      
      // Each index is handled on its own; a null result, a message key other than IWNH1000I, or a
      // null or empty session array logs and skips only that index.
      for (int idx = 0; idx < resultArrLen; idx++)
      { 
        if (resultArr[idx] == null)
        {
            RMLog.log.fatal(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] The result for index ").append(idx).append(" is null from the sessions and devices command: ").append(resultArr[idx]).toString());
        }
        else if (!resultArr[idx].getMsgKey().equals("IWNH1000I"))
        {
            RMLog.log.warning(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] The result for index ").append(idx).append(" has failed: ").append(resultArr[idx].toString()).toString());
        }
        else
        {
          // One LSS can report several sessions, and each is matched against essBitmap by its
          // session ID.
          final QueryXDCSessionsAndDevicesResult.SessionInformation sessions[] = resultArr[idx].getTheSessions();

          if (sessions == null)
          {
              RMLog.log.fatal(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] The result for index ").append(idx).append(" contained a null sessions array: ").append(resultArr[idx].toString()).toString());
          }
          else
          {
            final int sessionArrLen = sessions.length;

            if (sessionArrLen <= 0)
            {
                RMLog.log.warning(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] The result for index ").append(idx).append(" didn't contain any session information: ").append(resultArr[idx].toString()).toString());
            }
            else
            {
              RMLog.log.trace(this, "performWork()", "number of sessions:" + sessionArrLen);

              for (int s = 0; s < sessionArrLen; s++)
              {
                RMLog.log.trace(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] Index ").append(idx).append(" contains session ").append(sessions[s].getSessionID()).toString());
                // Sessions the box reports that no registration uses have no map here and are
                // skipped.
                Map lssMap = (Map) essBitmap.get(new Integer(sessions[s].getSessionID()));
                
                if (lssMap == null)
                {
                  RMLog.log.trace(this, "performWork()", "session " + sessions[s].getSessionID() + " is not one of the sessions we are currently polling.");
                  continue;
                }
                
                List volList;
                
                // Workers for different boxes can reach the same session map at once, so finding
                // or creating the list is done under the map's lock.
                synchronized (lssMap)
                {
                  // Volumes are stored per session and per box LSS/SSID pair, keyed by the LssInfo
                  // at idx.
                  LssInfo lss = (LssInfo) lssList.get(idx);
                  if (lssMap.containsKey(lss))
                  {
                    RMLog.log.trace(this, "performWork()", "session " + sessions[s].getSessionID() + " is already in the lssMap");
                    volList = (List) lssMap.get(lss);
                  }
                  else
                  {
                    RMLog.log.trace(this, "performWork()", "session " + sessions[s].getSessionID() + " is not in the lssMap and new Map will be created");
                      
                    // A new list starts empty, so every volume found on the first pass for this
                    // pair raises an event.
                    volList = new ArrayList(256);
                    lssMap.put(lss, volList);
                  }
                }
                
                // The whole compare, update and sweep for this list runs under its lock.
                synchronized (volList)
                {
                  // Clears every mark first. Volumes reported now get marked again below, and any
                  // left unmarked afterwards are no longer on the hardware.
                  for (int v = 0, volListLen = volList.size(); v < volListLen; v++)
                    ((SessionVolumeInfo)volList.get(v)).unMarkVolume();
                  
                  RMLog.log.trace(this, "performWork()", "Loop through volumes for session " + sessions[s].getSessionID());
                  
                  final QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] volumeMembers = sessions[s].getVolumeMembers();

                  // With a null or empty volume array no volume is re-marked, so the sweep below
                  // raises remove events for every known volume of this session and pair.
                  if (volumeMembers == null)
                  {
                      RMLog.log.warning(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] Index ").append(idx).append(" contained a null volume list for the session ").append(sessions[s].getSessionID()).toString());
                  }
                  else
                  {
                    final int arrLen = volumeMembers.length;

                    if (arrLen <= 0)
                        if (RMLog.log.isDebug())
                          RMLog.log.debug(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] Index ").append(idx).append(" did not contain any volumes for the session ").append(sessions[s].getSessionID()).toString());

                    for (int v = 0; v < arrLen; v++)
                    {
                      boolean sendEvent;
                      // Equality covers session, LSS number and device number; ssid is not part of
                      // it.
                      SessionVolumeInfo volInfo = new SessionVolumeInfo(sessions[s].getSessionID(), lssNumber[idx], volumeMembers[v].getDeviceNumberDevice());
                      
                      // indexOf uses SessionVolumeInfo.equals, so a hit returns the stored record
                      // with last pass's states.
                      int indexOf = volList.indexOf(volInfo);
                      // A volume not yet in the list always raises an event. Its stored flags
                      // start false, and those become its old values below.
                      if (indexOf < 0)
                      {
                        // Set sendEvent to true since this volume doesn't exist on the list
                        sendEvent = true;
                        volList.add(volInfo);
                      }
                      else
                      {
                        // Get the old value
                        volInfo = (SessionVolumeInfo)volList.get(indexOf);
                        
                        RMLog.log.trace(this, "performWork()", "volume " + volumeMembers[v].getDeviceNumberDevice() + "old join pending:"+volInfo.joinPending+" old removePending:"+volInfo.removePending);
                        
                        // See if the join pending state has changed
                        boolean volChanged = false;
                        // A known volume raises an event only if either pending flag differs from
                        // the stored one; an unchanged volume is only re-marked.
                        if (volInfo.joinPending != volumeMembers[v].isVolumeInJoinPendingState())
                          volChanged = true;

                        // See if the remove pending state has changed
                        if (volInfo.removePending != volumeMembers[v].isVolumeInRemovePendingState())
                          volChanged = true;
                        
                        sendEvent = volChanged;
                      }
                      
                      // Update the old join pending value
                      volInfo.oldJoinPending = volInfo.joinPending;
                    
                      // Update the old remove pending value
                      volInfo.oldRemovePending = volInfo.removePending;
                    
                      // Save the current join pending and remove pending values
                      volInfo.joinPending = volumeMembers[v].isVolumeInJoinPendingState();
                      // The shift runs for new and known volumes alike, so the old flags now hold
                      // the previous pass's values (false for a new volume) and the current flags
                      // hold the hardware's.
                      volInfo.removePending = volumeMembers[v].isVolumeInRemovePendingState();
                    
                      volInfo.markVolume();
                      
                      RMLog.log.trace(this, "performWork()", "volume " + volumeMembers[v].getDeviceNumberDevice() + "join pending:"+volInfo.joinPending+" removePending:"+volInfo.removePending);
                      //send state change event if necessary
                      if (sendEvent)
                      {
                        // The type follows the new flags. If removePending has changed, true gives
                        // 74, else joinPending true gives 72, else 73. If it has not changed,
                        // joinPending true gives 72, else 73. Example: remove pending true→false
                        // with join pending true gives 72; a new volume with both flags false
                        // gives 73.
                        final int eventType;
                        if (volInfo.oldRemovePending != volInfo.removePending)
                        {
                          //need to send Remove Pending State Event
                          if (volInfo.removePending)
                            eventType = 74;
                          else
                          {
                          	if (volInfo.joinPending)
                          	  eventType = 72;
                          	else
                          	{
                          	  RMLog.log.trace(this, "performWork()", " event type is joined (remove pending)");
                          	  eventType = 73;
                          	}
                          }
                        }
                        else
                        {
                          if (volInfo.joinPending)
                            eventType = 72;
                          else
                          {
                          	RMLog.log.trace(this, "performWork()", " event type is joined");
                          	eventType = 73;
                          }
                        }

                        ESSSessionMember sessionMember = buildSessionMember(sessions[s].getSessionID(), essName, lssNumber[idx], ssid[idx], volInfo.volumeNumber, eventType);
                        ESSSessionMemberEvent event = new ESSSessionMemberEvent(eventType, sessionMember);
                        // Events are collected here and posted together after every index has been
                        // handled.
                        sessionMemberEvents.add(event);

                          RMLog.log.info(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] Index ").append(idx).append(" with volume ").append(volInfo.toString()).append(" raised a change event: ").append(event.toString()).toString());
                      }
                    }
                  }
                  
                  // Now that we've finished checking all of the volumes, see if any
                  // were removed since we looked for them.
                  for (int v = volList.size() - 1; v >= 0; v--)       
                  {
                    // Walks backwards so remove(v) does not shift entries not yet visited.
                    SessionVolumeInfo volInfo = (SessionVolumeInfo)volList.get(v);
                    // An unmarked record was listed before but not reported in this pass. It
                    // raises event 75 and is dropped, so if it reappears later it counts as new
                    // again.
                    if (!volInfo.wasMarkedOnHw())
                    {
                      // raise a remove event
                      ESSSessionMember sessionMember = buildSessionMember(sessions[s].getSessionID(), essName, lssNumber[idx], ssid[idx], volInfo.volumeNumber, 75);
                      ESSSessionMemberEvent event = new ESSSessionMemberEvent(75, sessionMember);

                      sessionMemberEvents.add(event);
                      volList.remove(v);

                        RMLog.log.info(this, "performWork()", new StringBuffer("[essName=").append(essName).append(",lss=0x").append(Integer.toHexString(lssNumber[idx])).append(",ssid=0x").append(Integer.toHexString(ssid[idx])).append("] Index ").append(idx).append(" with volume ").append(volInfo.toString()).append(" raised a remove event: ").append(event.toString()).toString());
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      // At most one bulk event per box per pass, and none when nothing changed.
      if (!sessionMemberEvents.isEmpty())
      {
        // toArray with a sized ESSSessionMemberEvent array yields the typed array that the bulk
        // event constructor takes.
        final ConsistencyGroupBulkEvent bulkEvent = new ConsistencyGroupBulkEvent((ESSSessionMemberEvent[])sessionMemberEvents.toArray(new ESSSessionMemberEvent[sessionMemberEvents.size()]));
        
        RMLog.log.debug(this, "performWork():event", bulkEvent.toString());
        EventService.postEvent(bulkEvent);
      }
    }
  }
  
  /**
   * Identity of a registered session; equality covers both names and the session number.
   */
  private final class CSMSessionInfo
  {
    private final String csmSessionName;
    private final String csmSequenceName;
    private final int sessionNumber;
    
    CSMSessionInfo(final String csmSessionName, final String csmSequenceName, final int sessionNumber)
    {
      this.csmSessionName = csmSessionName;
      this.csmSequenceName = csmSequenceName;
      this.sessionNumber = sessionNumber;
    }
    
    public final int hashCode()
    {
      // The sum of both name hashes and the number agrees with equals. Both names must be
      // non-null, since hashCode and equals call methods on them.
      return csmSessionName.hashCode() + csmSequenceName.hashCode() + sessionNumber;
    }
    
    public final boolean equals(final Object obj)
    {
      if (!(obj instanceof CSMSessionInfo))
        return false;
      
      final CSMSessionInfo o = (CSMSessionInfo) obj;
      
      return csmSessionName.equals(o.csmSessionName) && csmSequenceName.equals(o.csmSequenceName) && sessionNumber == o.sessionNumber;
    }
    
    public final String toString()
    {
      return new StringBuffer(csmSessionName).append("-").append(csmSequenceName).append("-0x").append(Integer.toHexString(sessionNumber)).toString();
    }
  }
  
  /**
   * Identifies one box's LSS/SSID pair. It groups pairs in executeTask and keys each session's
   * volume map, where the box name keeps the same LSS on two boxes apart.
   */
  private final class LssInfo
  {
    private final String essName;
    private final int lss;
    private final int ssid;
    
    LssInfo(final String essName, final int lss, final int ssid)
    {
      this.essName = essName;
      this.lss = lss;
      this.ssid = ssid;
    }
    
    public final int hashCode()
    {
      // A plain sum lets lss 1/ssid 2 and lss 2/ssid 1 collide; that only shares a bucket, since
      // equals compares each field.
      return essName.hashCode() + lss + ssid;
    }
    
    public final boolean equals(final Object obj)
    {
      if (!(obj instanceof LssInfo))
        return false;
      
      final LssInfo o = (LssInfo) obj;
      
      return essName.equals(o.essName) && lss == o.lss && ssid == o.ssid;
    }
    
    public final String toString()
    {
      // Example: box X, lss 0x10, ssid 0x1000 gives "X:0x10:0x1000".
      return new StringBuffer().append(essName).append(":0x").append(Integer.toHexString(lss)).append(":0x").append(Integer.toHexString(ssid)).toString();
    }
  }
  
  /**
   * Per-volume record in a session's list. The identity fields are fixed, the pending flags and
   * their previous values change every pass, and existsOnHw marks volumes seen in the current
   * pass.
   */
  private final class SessionVolumeInfo
  {
    private final int sessionNumber;
    private final int lssNumber;
    private final int volumeNumber;
    private boolean joinPending = false;
    private boolean removePending = false;
    private boolean oldJoinPending= false;
    private boolean oldRemovePending = false;
    /**
     * Cleared at the start of each pass for the list and set when the hardware reports the volume;
     * it is read by the removal sweep.
     */
    private boolean existsOnHw = false;
    
    SessionVolumeInfo(final int sessionNumber, final int lssNumber, final int volumeNumber)
    {
      this.sessionNumber = sessionNumber;
      this.lssNumber = lssNumber;
      this.volumeNumber = volumeNumber;
    }
    
    public synchronized final boolean wasMarkedOnHw()
    {
      return existsOnHw;
    }
    
    public synchronized final void unMarkVolume()
    {
      existsOnHw = false;
    }
    
    public synchronized final void markVolume()
    {
      existsOnHw = true;
    }
    
    public final int hashCode()
    {
      // The sum of the three fields agrees with equals, which compares each of them.
      return sessionNumber + lssNumber + volumeNumber;
    }
    
    public final boolean equals(final Object obj)
    {
      if (!(obj instanceof SessionVolumeInfo))
        return false;
      
      final SessionVolumeInfo o = (SessionVolumeInfo) obj;
      
      return sessionNumber == o.sessionNumber && lssNumber == o.lssNumber && volumeNumber == o.volumeNumber;
    }
    
    public final String toString()
    {
      // Example: session 5, lss 0x10, volume 3 gives "session=0x5,lss=0x10,vol=0x3".
      return new StringBuffer("session=0x").append(Integer.toHexString(sessionNumber)).append(",lss=0x").append(Integer.toHexString(lssNumber)).append(",vol=0x").append(Integer.toHexString(volumeNumber)).toString();
    }
  }
}
