package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**********************************************************************/
/* ESSMMDriver - The driver class for ESS MM relations                */
/**********************************************************************/
public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{

  /**
   * Sends the terminate only to pairs that still have a relationship at the target. A pair in
   * state Defined counts as having none.
   */
  private void terminateBasicTargetRetry(Collection<PairExtended> pairs, boolean direction, String successfulMessage, String timestamp){
    String METHOD = "terminateBasicTargetRetry";
    trace(this, METHOD, pairs.size() + " pairs. Going to issue terminate to secondary.");
    //query pairs at the target and keep only those that still have a relationship
    trace(this, METHOD, "issue query pairs to target in current direction");
    Hashtable<PairExtended, Relationship> qResults = hwQueryPairs(false, direction, pairs, true);

    ArrayList<PairExtended> pairsToIssueTo = new ArrayList<PairExtended>(pairs.size());
    Iterator<PairExtended> iter = pairs.iterator();
    while (iter.hasNext()){
      PairExtended p = iter.next();
      Relationship rel = qResults.get(p);
      if (rel != null && !"Defined".equals(rel.getPairState())){
        trace(this, METHOD, p.getCopysetID() + ": adding this pair to the list because there is a relationship");
        pairsToIssueTo.add(p);
      }
    }
    if (!(pairsToIssueTo.isEmpty())){
      PPRCFlags pprcFlags = new PPRCFlags(3, new int[] {1});
      try {
        copyCmd(direction, pairsToIssueTo, "Defined", pprcFlags, successfulMessage, timestamp);
      } catch (ControlException ce){
        Log.exception(this, METHOD, ce);
      }
    }
    else
      trace (this, METHOD, "Not issuing command because the list is empty");
  }

  protected CmdResult closeHWCGroup()
  {
    return closeHWCGroup(false);
  }

  public boolean isMasterConfigShared(){
    final String METHOD = "isMasterConfigShared";
    try{
        CopyRules rules = CSM.getSessionMgr().getSessionStateMgr(sessionName).getCopyRules();
        Sequence seq = rules.getSequence(sequenceName);
        String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
        if (gmMasterSequence == null){
          //must have a master sequence
          return false;
        }
        Collection<DriverLocal> gmDriverCollection = Repository.driver.findDriversBySequence(gmMasterSequence, sessionName);
        //the collection should hold one master driver; the first one is used
        ESSGMDriver essGMDriver = (ESSGMDriver)(gmDriverCollection.iterator().next()).getCgInfo();
        if (!essGMDriver.isMasterConfigShared())
          return false;
        //we now know that the sequence has a master sequence and that master sequence is configured shared
        return true;
    } catch (Exception e){
      Log.exception(this, METHOD, e);
    }
    return false;
  }

  public CmdResult closeHWCGroup(boolean removeVols)
  {
    String METHOD = "closeHWCGroup";

    boolean masterIsShared = false;
    if (isMasterConfigShared())
      masterIsShared = true;

    CmdResult cr = closeHWGroupSingleTry(removeVols, masterIsShared);
    // IWNH1510E means the hardware could not be reached, so no retry is tried and the result goes
    // straight to the final check.
    if (cr != null && ("IWNH1510E".equals(cr.getMsgKey())))
    {
      trace(this, METHOD, "hw not connected...stopping cleanup");
    }
    else
    {
      /* BEGIN Retry Section */
      int retryCount = 10;
      // Retries only while the close reports remove-pending volumes (IWNR2034E), up to 10 more
      // tries with a wait of about 15.7 seconds before each, so 11 tries and about 157 seconds at
      // most.
      while (cr != null && (cr.getMsgKey().equals("IWNR2034E")))
      {
        if (retryCount <= 0)
          break;
        retryCloseCGDelay();
        cr = closeHWGroupSingleTry(removeVols, masterIsShared);
        --retryCount;
      }
      /* END Retry Section */

    }
    // Success yields null; a failure other than IWNR2034E is reported only when removeVols is true
    // and is dropped otherwise.
    if (cr != null &&  (cr.getMsgKey().equals("IWNR2034E")||(removeVols)))
      return cr;

    return null;
  }


  protected void retryCloseCGDelay(){
    final String METHOD = "retryCloseCGDelay";
    try {
      /*
      * delay for some seconds
      */
      Thread.sleep(15725);
    } catch (InterruptedException e) {
      
      Log.exception(e, METHOD, e);
    }
  }

  //closes the hardware session and, if that worked, updates the pairs of this driver
  public CmdResult closeHWCGroupAndUpdateDB()
  {
    String hwCGName = getHWCGName();
    CmdResult cr = null;
    // Null or empty means no hardware session exists, so null is returned and the database is not
    // touched.
    if ( !(hwCGName == null || hwCGName.equals("")) ){
      cr = closeHWCGroup(true);
      if (cr == null){ 
        // Pairs are updated only when the close fully succeeded.
        Repository.pair.updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, false); 
      }
    }
    return cr;
  }
  /**
   * Runs one close attempt. It returns null once the session is gone, and otherwise returns the
   * failure, first removing member volumes where allowed and closing again.
   */
  private CmdResult closeHWGroupSingleTry(boolean removeVolsNoMatterWhat, boolean masterIsShared)
  {
    final String METHOD = "closeHWGroupSingleTry";

    String hwCGName = getHWCGName();
    CommandResult hwCR = null;

    try {
        hwCR = hwManageSessionCmd(1, hwCGName);
    }
    catch (HWException hwe) {
      Log.exception(this, METHOD, hwe);
      return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwe.msgID});
    }
    // The session name is cleared and unregistered only when the close took effect, so a later
    // call does not try to close it again.
    if (hwCR != null && hwCR.isSuccessful()) {
      setHWCGName("");
      unregisterCGNameFromSessionMgr(hwCGName);
      return null;
    }
    else if (hwCR != null) {
      //It's possible that this driver could have gotten a 30, and now the close is being
      //sent for a second time. In this case, it will come back with a 30 with subrc 0400.
      // 0400 is invalid request which means the group could not be found and thus was already removed.
      if (hwCR.getInserts().length > 0 && ("0400".equals(hwCR.getInserts()[0]))){
        setHWCGName("");
        unregisterCGNameFromSessionMgr(hwCGName);
        return null;
      }

      if ("IWNH1510E".equals(hwCR.getMsgKey()))
      {
        trace(this, METHOD, "hw got a 1510 and couldn't connect to hardware");
        return hwCR;
      }
    }

    boolean hasVolumesFromThisDriver = false;
    boolean oneVolFromThisDriverIsRemovePending = false;
    boolean closeAgain = true;


    // Sets are used so that a CCA reported more than once is sent only once.
    Set<Integer> ccasToRemove = new HashSet<Integer>();
    Set<Integer> tgtCCAsToRemove = new HashSet<Integer>();
    CommandResult cR = null;
    QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = hwQueryAsyncSessionsAndDevices(hwCGName);
    //go through each volume that is returned in the query. 
    //compare to the volumes in this driver. 
    //if any of those volume are removal pending, we know that only remove operations will
    //work against the session now.
    if (vmi == null){
      trace(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned null. Not good!");
    }
    else if (vmi.length <= 0){
      //returned with 0 results
      trace(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned ZERO results.");
    }
    else
    {
      boolean hasRemovePendingVol = false;
      StringBuilder output = new StringBuilder();
      output.append("XDC Session and Device Query Results:\n");
      output.append("lss\t cca\t pri\t sec\t isRemovePend\n");
      trace(this, METHOD, "number of volumes still in session:" + vmi.length);
      Set<Integer> ccasInThisDriver = getCCAsInThisDriver();
      // Volumes count as this driver's only on the LSS that is the source in the current sequence
      // direction and only with a CCA from this driver's pairs.
      int srcLSS = (getSequenceDirection() ? sourceLSS : targetLSS);
      for (int i = 0; i < vmi.length; i++)
      {
        int lss = vmi[i].getDeviceNumberLSS();
        int cca = vmi[i].getDeviceNumberDevice();
        // -1 marks that no secondary CCA was reported; only the multi-target format carries one.
        int tgtcca = -1;
        boolean tgtCCAfound = false;
        if (vmi[i].isMultiTargetFormat()){
          //each volumeMemberInformation should only have one SVI
          QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation[] svi = vmi[i].getSecondaryVolumes();
          if (svi.length > 0){
            tgtCCAfound = true;
            tgtcca = svi[0].getDeviceNumberDevice();
          }
        }
        int primaryState = vmi[i].getPrimaryVolumeState();
        int secondaryState = vmi[i].getSecondaryVolumeState();
        boolean isRemovePending = vmi[i].isVolumeInRemovePendingState();
        if (isRemovePending)
          hasRemovePendingVol = true;
        output.append("0x" + Integer.toHexString(lss) + "\t ");
        output.append("0x" + Integer.toHexString(cca) + "\t ");
        if (tgtcca != -1)
          output.append("sec 0x" + Integer.toHexString(tgtcca) + "\t ");
        output.append(primaryState + "\t " + secondaryState + "\t " + isRemovePending);

        if ((lss == srcLSS) && ccasInThisDriver.contains(cca)){
          hasVolumesFromThisDriver = true;
          ccasToRemove.add(cca);
          if (tgtCCAfound){
            tgtCCAsToRemove.add(tgtcca);
          }
          if (isRemovePending)
          {
            oneVolFromThisDriverIsRemovePending = true;
          }
        }
        else {
          //if the master of this session has its full config configured to be controlled by the other storage
          //then there is no need to do anything on this cca.
          if (masterIsShared)
          {
            output.append("\t NOTE: ccal not controlled by this driver but the master is shared so ignore");
            output.append("\n");
            continue;
          }

          if (removeVolsNoMatterWhat) {
            output.append("\t NOTE: cca not controlled by this driver. But adding to remove list.");
            ccasToRemove.add(cca);
            if (tgtCCAfound)
              tgtCCAsToRemove.add(tgtcca);
          }
          else {
            output.append("\t NOTE: cca not controlled by this driver.");
          }
        }
        output.append("\n");
      }
      trace(this, METHOD, output.toString());
      trace(this, METHOD, "Does HW Session contain vols in remove pending? " + hasRemovePendingVol);
    }

    // A member-removal failure disables the second close, but a HWException here leaves closeAgain
    // true and the close is still tried.
    if (!ccasToRemove.isEmpty()){
      try {
        cR = hwManageSessionMemberCmd(1, ccasToRemove, tgtCCAsToRemove);
        if (!cR.isSuccessful()){
          closeAgain = false;
          CommandResult[] crs = cR.getTheResults();
          if (crs != null){
            for (int i = 0; i < crs.length; i++){
              if (!crs[i].isSuccessful())
                trace(this, METHOD, crs[i].toString());
            }
          }
          //if it wasn't successful, we must be not in the proper state to remove the volume
          //so closing the session again wouldn't work either
        }
      }
      catch (HWException hwe) {
        Log.exception(this, METHOD, hwe);
      }
    }
    else if (masterIsShared){
      closeAgain = false;
    }

    if ( closeAgain ){
      CommandResult closeSessionAgainResult=null;
      //do one more close of the session
      try {
        closeSessionAgainResult = hwManageSessionCmd(1, hwCGName);
        if (closeSessionAgainResult.isSuccessful()){
          setHWCGName("");
          unregisterCGNameFromSessionMgr(hwCGName);
          return null;
        }
        else if (hasVolumesFromThisDriver && closeSessionAgainResult.getInserts().length > 0 && "0fc5".equals(closeSessionAgainResult.getInserts()[0])){
          oneVolFromThisDriverIsRemovePending = true;
        }
      }
      catch (HWException hwe) {
        Log.exception(this, METHOD, hwe);
        return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwe.msgID});
      }
    }

    if (!hasVolumesFromThisDriver){
      setHWCGName("");
      //edge condition where we aren't in control of any volumes in this session
      //but we are in control of the session. Clear it and don't report fc5.
      return null;
    }
    if (oneVolFromThisDriverIsRemovePending)
      return new CmdResult("IWNR2034E", new String[]{sessionName, getHWCGNameAsHexString(hwCGName), sourceBox, Integer.toHexString(sourceLSS)});

    // hwCR is null when the first close returned no result, and the message insert is then null.
    return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwCR == null ? null : hwCR.getMsgKey()});
  }
  /**
   * Collects the source CCAs of this driver's pairs, with duplicates collapsed.
   */
  protected Set<Integer> getCCAsInThisDriver(){
    Set<Integer> ccas = new HashSet<Integer>();
    Collection<PairLocal> pairs = this.getPairs();
    for (PairLocal p : pairs){
      ccas.add(p.getSrcCCA());
    }
    return ccas;
  }
  /**
   * A decimal name is shown in hex, so "26" becomes "0x1a". Null, empty or non-numeric names are
   * returned unchanged.
   */
  public static String getHWCGNameAsHexString(String hwCGName){
    if (hwCGName == null || hwCGName.equals(""))
      return hwCGName;
    try {
      int value = Integer.parseInt(hwCGName);
      return "0x"+Integer.toHexString(value);
    }
    catch (NumberFormatException nfe)
    {
      return hwCGName;
    }
  }

  /**
   * Removes the pairs' volumes from the hardware session and then polls until the session no
   * longer holds them. The outcome for each pair is recorded as a message on that pair.
   */
  private void removePairFromHWCGroup(ArrayList<PairExtended> pairs, Date cmdTime, List<CmdResult> additionalMessages)
  {
    final String METHOD = "removePairFromHWCGroup";

    CommandResult hwCR = null;
    boolean sequenceDirection = this.getSequenceDirection();
    try {
      hwCR = manageSessionMemberCmd(1, pairs, false, sequenceDirection);
    }
    catch (HWException hwe) {
      Log.exception(this, METHOD, hwe);
      for (PairExtended pe : pairs)
        pe.setNewMsgIDWithHWReturnCode("IWNR2031E", cmdTime, hwe.msgID);
      return;
    }
    if (!hwCR.isSuccessful()){
      for (PairExtended pe : pairs)
        pe.setNewMsgIDWithHWReturnCode("IWNR2031E", cmdTime, hwCR.getMsgKey());
      additionalMessages.add(hwCR);
      return;
    }

    //At this point, we must make sure all volumes are actually removed from the session.
    //The hw could return good, but remove the last volume from the session later,
    //so query the session and check that each volume is not part of it anymore.
    SessionFlags sessionFlags = new SessionFlags();
    // Requires the hardware session name to be a decimal number.
    int sessionNumber = Integer.parseInt(getHWCGName());
    String essName = sourceBox;
    int lssNumber = sourceLSS;
    int ssid = sourceSSID;

    HashMap<Integer, PairExtended> ccaMap = new HashMap<Integer, PairExtended>();
    for (PairExtended pe : pairs)
    {
      try 
      {
        int cca = ESSHelper.parseCCA(pe.getSourceID());
        ccaMap.put(new Integer(cca), pe);
      }
      catch (VolumeBuildException e1) 
      {
        // One source ID that cannot be parsed ends the check with no message set on any pair.
        Log.exception(this, METHOD, e1);
        return;
      }
    }

    int count=0;
    // With the defaults the session is queried once at once and then up to 10 more times, 10
    // seconds apart, so 11 queries over about 100 seconds.
    int maxCount = CSMConfiguration.get("gm.sessionmember.remove.maxPoll",10);
    //ensure we get at least one query in
    if (maxCount <= 0)
      maxCount = 10;
    int sleepSecs = CSMConfiguration.get("gm.sessionmember.remove.waitSecs",10);
    //ensure that if the property is invalid, we still wait
    if (sleepSecs <= 0)
      sleepSecs = 10;
    boolean oneQueryDone = false;
    ArrayList<PairExtended> pairsStillInCG = new ArrayList<PairExtended>();
    while (count < maxCount)
    {
      if (oneQueryDone)
      {
        trace(this, METHOD, "there are still pairs in the cg, going to wait for " + sleepSecs + " seconds and re-query.");
        count++;
        try
        {
          Thread.sleep(sleepSecs*1000);
        }
        catch (InterruptedException e2)
        {
          Log.exception(this, METHOD, e2);
        }
      }
      trace(this, METHOD, " XDCQuery - try: " + count + "/" + maxCount);
      QueryXDCSessionsAndDevicesResult qxdcresult = null;
      try 
      {
        qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags, sessionNumber, essName, lssNumber, ssid);
      }
      catch (CSMException e) 
      {
        Log.exception(this, METHOD, e);
      }
      oneQueryDone = true;
      
      // A failed or inaccessible query still uses one try, and pairsStillInCG keeps the list from
      // the last good query. If no query succeeds, no pair is marked as timed out.
      if (qxdcresult == null || (! qxdcresult.isSuccessful()) )
      {
        trace(this, METHOD, "There was a problem with queryXDCSessionsAndDevices");
        continue;
      }
      if (qxdcresult.isDataNotAccessible())
      {
        trace(this, METHOD, "Data was not accessible in the query xdc sessions and devices");
        continue;
      }
      QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);
      // If the session is absent from the result, the method returns without marking any pair.
      if (si == null){
        trace(this, METHOD, "No information for this session in the query.");
        return;
      }
      pairsStillInCG = new ArrayList<PairExtended>();
      boolean anyVolumesStillInCG = false;
      for (Integer cca : ccaMap.keySet())
      {
        QueryXDCSessionsAndDevicesResult.VolumeMemberInformation vmi = si.getVolumeMember(lssNumber,cca);
        if (vmi == null){
          trace(this, METHOD, "No information for this volume in the query. Probably removed from the session.");
          continue;
        }
        trace(this, METHOD, "Volume " + cca + " on LSS " + lssNumber + " is still in the cg");
        pairsStillInCG.add(ccaMap.get(cca));
        anyVolumesStillInCG = true;
      }
      //no volume of these pairs is left in the session
      if (!anyVolumesStillInCG)
        break;
      //otherwise keep going till max or we are done.
    }
    //only keep trying for a limited number of times
    for (PairExtended pe : pairsStillInCG){
      Log.warning(this, METHOD, "Timed out on the removal of the session member: " + pe.getSourceID());
      pe.setNewMsgID("IWNR2331E",cmdTime);
    }
  }

  private void unmarkGMSequenceAsSuspended(){
    final String METHOD = "unmarkGMSequenceAsSuspended";
    try 
    {
      StateMgr sm = StateMgr.getStateMgr(this.getSessionName());  
      CopyRules rules = sm.getCopyRules();
      Sequence seq = rules.getSequence(sequenceName);
      String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
      // Each master leg is cleared only when its related sequence exists. Any failure is logged
      // and ignored.
      if (gmMasterSequence != null){
        sm.setGMLegSuspended(gmMasterSequence, false);
      }
      String gmMasterReverseSequence = seq.getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
      if (gmMasterReverseSequence != null){
        sm.setGMLegSuspended(gmMasterReverseSequence, false);
      }
    } 
    catch (Exception e) 
    {
      Log.exception(this, METHOD, e);
    }
  }

  @Override
  public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    // Starts every pair this driver owns in the repository for this session and sequence.
    Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    return start(pairs, flags, timestamp);
  }
  
}
