package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SoftFenceFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.driver.paths.ESSPathController;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
  /**
   * 0 means not frozen. Any positive value means a freeze is recorded and fixes the thaw
   * direction.
   */
  private int frozenState = 0;
  
  protected ESSLogicalSubSystem sourceLSSInfo, targetLSSInfo;
  /**
   * This is volatile so a change made on one thread is seen by the next path call on another.
   */
  private volatile boolean needsToResetSoftFence = false; 
  
  @Override
  public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "thaw");
    
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);    

    boolean sequenceDirection;
    try
    {
      sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
    }
    catch (CSMDBException e)
    {
      Log.exception(this, "exception", e);
      throw new ControlException("IWNR2999E", new String[0]);
    }
    
    trace(this, "thaw", "frozenstate=" + frozenState);
    
    /*
     * If any one of these sessions have the freeze and stop policy set...then we must
     * thaw in both directions. Just set bool and use to determine if multiple thaws required. 
     */
    
    boolean freeze_stop_option_set = false;
    
    StateMgr sm = getStateMgr();
    
    if (sm != null)
    {
      Hashtable<String,Options> options = sm.getCopyRules().getOptions();
    
      if (options != null)
      {
        FreezePolicyOption freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY");

        // With multi-target rules only the per-sequence key counts, even when it holds no policy
        // and a general FREEZE_POLICY exists. For sequence "H2", for example, the key is
        // "FREEZE_POLICYH2".
        if (getStateMgr().isMultiTargetMMRules())
        {
          freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY" + sequenceName);
        }
      
        if (freezepolicy != null && freezepolicy.isSet())
        {
          trace(this, "thaw", "session " + this.sessionName + " has freeze and stop policy set");
          freeze_stop_option_set = true;
        }
      }
    }
  
    // This returns before any hardware command, so frozenState is left unchanged.
    if (flags.isOptionSet(ContinuousCmdOption.THAW_ONLY_IF_FREEZE_STOP_SET) && !freeze_stop_option_set)
    {
      trace(this, "thaw", "freeze stop policy is not set and the flag is set to only do thaw if freeze stop is set...so no thaw will be issued");
      return new CmdResult[] {};
    }
    
    // A recorded freeze decides the thaw direction over the stored sequence direction: 1 means
    // true, any other positive value means false.
    if (frozenState > 0)
    {     
      trace(this, "thaw", "The session is in a frozen state so issue the thaw");
      if (frozenState == 1)
        sequenceDirection = true;
      else
        sequenceDirection = false;
    }
    
    CommandResult hwResult = null;
        
    try
    {
      FreezeThawFlags ftFlags = new FreezeThawFlags(2);
      hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);
      
      if (freeze_stop_option_set) 
      {
        trace(this, "thaw", "freeze stop policy is set so issue in the opposite direction");
        // The result of this second thaw is ignored. Only the first direction's result is
        // reported, but an HWException from either call takes the catch path.
        hwFreezeThawCmd(!sequenceDirection, ftFlags);
        /*
         * just send result from one direction back.
         */
      }
  
    }
    catch (HWException hwe)
    {
      
      Log.exception(this, "thaw", hwe);
  
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
      Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>(1);
      additionalMsgs.add(new CmdResult(hwe.msgID, (String[])null));
      
      Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
      for (PairLocal pair : pairs)
      {

        PairExtended pEx = new PairExtended(pair);
        //this state does not change from the thaw
        pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwe.msgID);
        pExList.add(pEx);
      }
      
      updatePairsInDB(pExList);
   
      exit(this, "thaw");
      return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
    }
    
    // A result type other than 0 is a failure. Pair states are kept and only the message and
    // hardware code are recorded.
    if (hwResult.getResultType() != 0)
    {
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
              
      Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
      for (PairLocal pair : pairs)
      {
        PairExtended pEx = new PairExtended(pair);
        //this state does not change from the thaw
        pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
        pExList.add(pEx);
      }
      
      updatePairsInDB(pExList);
      
      exit(this, "thaw");
      return ResultPackage.cmdExit(pExList, true, null, cmdTime);
    }

    // frozenState is cleared only when the thaw succeeded; on either failure path it keeps its
    // value so a later thaw still overrides the direction.
    frozenState = 0;

    exit(this, "thaw");
    
    return new CmdResult[] {};
  }
  
  @Override
  public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "recover");
    
    PPRCFlags pprcFlags = new PPRCFlags(1, new int[] { 41 });
    
    // The cascading option is added unless the setting is explicitly false. A missing setting
    // counts as true.
    if (CSMConfiguration.get("ess.mm.alwayssetcascading", true))
    {
      pprcFlags.addOption(43);
    }
    
    Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    
    boolean currentSequenceDirection, cmdDirection;
    
    try
    {
      currentSequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
      // Recover is issued in the direction opposite to the stored sequence direction.
      cmdDirection = !currentSequenceDirection;
    }
    catch (CSMDBException e)
    {
      Log.exception(this, "exception", e);
      throw new ControlException("IWNR2999E", new String[0]);
    }
    
    if (isHeartbeatPropOn())
    {
      hwStopHeartbeat(currentSequenceDirection);
    }
    
    /*
     * Get all of the pairs for the session.
     */
    Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    ArrayList<PairExtended> pairsToRecover = new ArrayList<PairExtended>(pairs.size());
    for (PairLocal pair : pairs)
    {
      PairExtended pEx = new PairExtended(pair);
      pairsToRecover.add(pEx);
    }
    
    copyCmd(cmdDirection, pairsToRecover, "", pprcFlags, "IWNR2026I", timestamp);
    
    for (PairExtended pEx : pairsToRecover)
    {
      if (pEx.isNewMsgIDSuccess())
      {
        pEx.setNewDirection(cmdDirection);
        pEx.setNewIsShadowing(false);
      }
      
      // Every pair is set to Target Available, even if recover failed for it. Direction and
      // shadowing change only on success.
      pEx.setNewState("Target Available");
      
      if (iszOSHyperSwap() || iszOSHF())
      {
        pEx.setNewIsInHWConsistencyGroup(false);
      }
    }
    updatePairsInDB(pairsToRecover);
    
    CmdResult[] results = ResultPackage.cmdExit(pairsToRecover, false, null, cmdDate);
    
    exit(this, "recover");
    
    return results;
  }
  
  protected Collection<PairLocal> getPairs()
  {
    return Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
  }
  
  private boolean isForceFailover(PPRCFlags flags)
  {
    return flags.hasOption(47);
  }
  
  private boolean hardwareSupportsForceFailover()
  {
    String oneBoxType = getBoxTypeCommandWillBeIssuedTo(true); 
    String twoBoxType = getBoxTypeCommandWillBeIssuedTo(false);
    
    boolean supported = oneBoxType.equals("2107") && twoBoxType.equals("2107");
    trace(this, "hardwareSupports", "does hw support force failover: " + supported);
    return supported;
  }
  
  private boolean doesPairHave6k800InTheCopyset(PairExtended pair)
  {
    Collection<PointLocal> pointCollection = SessionDBCmdHandler.findPointsByCopyset(pair.getCopysetID(), sessionName);

    for (PointLocal point : pointCollection)
    {
      // Any point whose ID lacks "2107" makes this true. An empty copyset gives false.
      if (point.getPointID().indexOf("2107") == -1)
      {
        return true;
      }
    }
    
    return false;
  }
  
  private boolean doesPairHaveESETarget(PairExtended pair)
  {
    // An unknown space-efficient type is treated the same as ESE.
    if (!pair.getTargetSEtype().equals(Element.SpaceEfficientType.ESE) && !pair.getTargetSEtype().equals(Element.SpaceEfficientType.UNK))
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * The checks run in order. A Target Available pair with FAILOVER_TGTAVAIL_PAIRS is included
   * before the CG and Prepared filters are applied. If both ONLY_PAIRS_IN_CG and
   * ONLY_PAIRS_NOT_IN_CG are set, no pair passes.
   */
  private boolean shouldPairBeFailedOver(PairLocal pair, CmdFlags flags)
  {
    /*
     * If the pair is in Defined state and the incremental resync failback force option is not set,
     * then it shouldn't be included in the failover.
     */
    if ("Defined".equals(pair.getState()) && !flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_FAILBACK_FORCE))
    {
      return false; 
    }
    
    /*
     * If we are asked to fail over pairs already in target available, then include them.
     */
    if ("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS))
    {
      return true;
    }
    /*
     * If the pair is already in Target Available, exclude it from the failover.
     */
    else if ("Target Available".equals(pair.getState()))
    {
      return false;
    }
    
    /*
     * If we are asked to not fail over pairs that are already members of hardware CGs and this pair is...then exclude it.
     */
    if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_NOT_IN_CG) && pair.getIsInHWConsistencyGroup())
    {
      return false;
    }
    
    if (!"Prepared".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.ONLY_PREPARED_PAIRS))
    {
      return false;
    }
    
    if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_IN_CG) && !pair.getIsInHWConsistencyGroup())
    {
      return false;
    }
    
    return true;
  }
  
  private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence)
  {
    return Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
  }
  
  public CmdResult[] failover(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "failover");
    
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);
    
    Vector<CmdResult> additionalMessages = new Vector<CmdResult>();
    
    // A null flags argument is treated as no options set.
    if (flags == null)
    {
      flags = new CmdFlags();
    }
    
    Boolean checkSeqXIsFrozen = flags.isOptionSet(ContinuousCmdOption.IF_SEQ_X_FROZEN);
    
    /*
     * Check if this is a gc session and set the flags used for failover to extended distance.
     */
    if (getBaseCopyType() == SequenceInfo.CopyType.GC)
    {
      flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
      flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
    }
    
    PPRCFlags pprcFlags = buildHWFlags(1, flags);
    
    pprcFlags.addOption(41);
    pprcFlags.removeOption(2);
    
    boolean sequenceDirection = getSequenceDirection();
    
    Collection<PairLocal> pairs = getPairs();
    Collection<PairExtended> pairsToFailover = new ArrayList<PairExtended>(pairs.size());
    
    // Checked before the forced failover decision, since nothing is failed over here.
    if (flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY))
    {
      String associatedSeq = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
      String consistentTime;
      
      for (PairLocal p : pairs)
      {
        if ("Target Available".equals(p.getState())) //no need to run FO on pairs in this state.
        { 
          PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
          consistentTime = ""; //initialize
          
          if (associatedPair.getIsConsistent())
          {
            consistentTime = associatedPair.getTimestamp();
          }
          
          Repository.pair.updatePairConsistency(p, consistentTime, associatedPair.getIsConsistent());
        }
      }
      
      return new CmdResult[] {};
    }
    
    /*
     * First check if this is a multi-ess unsupported forced failover, and if it is skip it.
     */
    
    if (isForceFailover(pprcFlags) && !hardwareSupportsForceFailover())
    {
      exit(this, "failover", "Forced fail over is not supported on either the source or target storage system.");
          
      return new CmdResult[] {};
    }
        
    /*
     * If this is if_seq_X_frozen 
     */
    HashSet<String> seqXFrozenCopySetIDs = new HashSet<String>();
    
    // For sequence X, only copysets with a Suspended pair there are collected. Under
    // IF_SEQ_X_FROZEN a pair is failed over only if its copyset is in this set.
    if (checkSeqXIsFrozen)
    {
      String seq = flags.getOptionParameter(ContinuousCmdOption.IF_SEQ_X_FROZEN);
      Collection<PairLocal> seqXPairs = Repository.pair.findPairsBySequence(seq, sessionName);
      
      for (PairLocal pair : seqXPairs)
      {
        if ("Suspended".equals(pair.getState()))
        {
          seqXFrozenCopySetIDs.add(pair.getCopysetID());
        }
      }
    }
    
    for (PairLocal p : pairs)
    {
      if (shouldPairBeFailedOver(p, flags))
      {
        /*
         * If this is not on the condition that seqX must be frozen, then go ahead and issue.
         */
        if (checkSeqXIsFrozen && seqXFrozenCopySetIDs.contains(p.getCopysetID()))
        {
          pairsToFailover.add(new PairExtended(p));            
        }
        //just add pair 
        else if (!checkSeqXIsFrozen)
        {
          pairsToFailover.add(new PairExtended(p));
        }
        //check sequence X is froze but the pair is not frozen anyway so skip
      }
    }
        
    if (pairsToFailover.isEmpty())
    {
      exit(this, "failover", "no pairs needed to be failed over");
      return new CmdResult[] {};
    }
    
    // The heartbeat is stopped only once some pair is known to need failover, and before the copy
    // command is issued.
    if (isHeartbeatPropOn())
    {
      hwStopHeartbeat(sequenceDirection);
    }
    
    copyCmd(!sequenceDirection, pairsToFailover, "", pprcFlags, "IWNR2021I", timestamp);
    
    String cgName = getHWCGName();
    
    boolean thereIsAHWCG =  (cgName != null) && (cgName.length() != 0);
    
    Collection<PairExtended> pairsToRemoveFromHWCG = new ArrayList<PairExtended>(pairsToFailover.size());
    boolean allSuccess = true;
    
    // This must run before the success loop below, because it can turn a 0fc1 or 0fbf error back
    // into the failover success message.
    checkFailoverErrors(pairsToFailover, timestamp);
    
    Collection<PairExtended> fc1Pairs = new ArrayList<PairExtended>(pairsToFailover.size());
    
    for (PairExtended pair : pairsToFailover)
    {
      if (pair.isNewMsgIDSuccess())
      {
        pair.setNewDirection(!sequenceDirection);
        pair.setNewState("Target Available");
        pair.setNewIsShadowing(false);
        pair.setNewPendingState("");
        
        if (thereIsAHWCG)
        {
          pairsToRemoveFromHWCG.add(pair);
        }
      }
      else
      {
        allSuccess = false;
        
        if ("0fc1".equalsIgnoreCase(pair.getHWReturnCode()))
        {
          fc1Pairs.add(pair);
        }
      }
    }

    // Pairs still failing with 0fc1 get a terminate on the original direction. If that works, they
    // are marked Target Available but not consistent, with IWNR2035E. allSuccess stays false, so
    // the HW CG is not closed.
    if (!fc1Pairs.isEmpty())
    {
      PPRCFlags termTgtFlags = buildHWFlags(3, flags);
      termTgtFlags.addOption(1);
      
      copyCmd(sequenceDirection, fc1Pairs, "", termTgtFlags, "IWNR2013I", timestamp);
      
      for (PairExtended pair : fc1Pairs)
      {
        if (pair.isNewMsgIDSuccess())
        {
          pair.setNewDirection(!sequenceDirection);
          pair.setNewState("Target Available");
          pair.setNewIsShadowing(false);
          pair.setNewPendingState("");
          pair.setNewIsConsistent(false);
          pair.setNewMsgID("IWNR2035E", RMUtil.parseFormattedDate(timestamp));
          
          if (thereIsAHWCG)
          {
            pairsToRemoveFromHWCG.add(pair);
          }
        }
      }
    }
    
    // Failing to remove pairs from the HW CG is only logged. The pair updates are still written to
    // the database.
    if (!pairsToRemoveFromHWCG.isEmpty())
    {
      Log.debug(this, "failover", "Going to remove the successful pairs from the HW CG.");
      try
      {
        manageSessionMemberCmd(1, pairsToRemoveFromHWCG, false, sequenceDirection);
      }
      catch (HWException e)
      {
        Log.exception(this, "failover", e);
        /*
         * Just log this and move on.
         */
      }
    }
    
    if (allSuccess && thereIsAHWCG)
    {
      Log.debug(this, "failover", "failover was successful on all pairs, going to close the HW Consistency Group.");
      CmdResult cr = closeHWCGroup();
      if (cr != null)
      {
        additionalMessages.add(cr);
      }
    }
    
    updatePairsInDB(pairsToFailover);
    
    exit(this, "failover");
    
    // Results are reported with the new direction, opposite to the stored sequence direction.
    return ResultPackage.cmdExit(pairsToFailover, false, additionalMessages, cmdTime, !sequenceDirection);
  }
  
  protected void checkFailoverErrors(Collection<PairExtended> pairs, String timestamp)
  {
    entry(this, "checkFailoverErrors");
    
    Collection<PairExtended> requeryPairs = new ArrayList<PairExtended>(pairs.size());
    
    // Only 0fc1 and 0fbf errors are re-queried. If no pair has them, no hardware query is issued.
    for (PairExtended pEx : pairs)
    {
      if ("0fc1".equalsIgnoreCase(pEx.getHWReturnCode()) || "0fbf".equalsIgnoreCase(pEx.getHWReturnCode()))
      {
        requeryPairs.add(pEx);
      }
    }
    
    if (requeryPairs.isEmpty())
    {
      exit(this, "checkFailoverErrors");
      return;
    }
    
    boolean loggedMessage = false;
    
    Hashtable<PairExtended, Relationship> relationships = hwQueryPairs(false, getSequenceDirection(), requeryPairs);
    
    // Pairs missing from the query result keep their error. A pair the hardware reports as Defined
    // or SUSPENDED counts as already failed over.
    for (PairExtended pEx : requeryPairs)
    {
      Relationship rel = relationships.get(pEx);
      
      if (rel != null)
      {
        if ("Defined".equalsIgnoreCase(rel.getPairState()) || "SUSPENDED".equalsIgnoreCase(rel.getPairState()))
        {
          // The trace is written once per call, however many pairs are reset.
          if (!loggedMessage)
          {
            trace(this, "checkFailoverErrors", "Going to ignore 0fbf or 0fc1 error for one or more pairs on a failover as the pair is already failed over...reset last result");
            loggedMessage = true;
          }
          pEx.setNewMsgID("IWNR2021I", RMUtil.parseFormattedDate(timestamp));
        }
      }
    }
    
    exit(this, "checkFailoverErrors");
  }
  
  /*
   * Establishes the paths for the sequence outside of a pair establish.
   * 
   * @return An empty CmdResult[].
   */
  public CmdResult[] administerPath(CmdFlags flags, String timestamp) {
    entry(this, "administerPath", "entering externalized path creation code");
    
    try
    {
      boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
      
      // Reverse paths are set up by flipping the stored direction.
      if (flags.isOptionSet(ContinuousCmdOption.ESTABLISH_REVERSE_PATHS))
      {
        if (sequenceDirection)
        {
          sequenceDirection = false;
        }
        else
        {
          sequenceDirection = true;
        }
      }
      
      /*
       * If this is an outside of a pair establish (which should be the majority)
       * then go ahead and force a check of whether related to cg is needed for
       * this hardware.  If path establish for the pair presence of this option
       * will be used to determine if related to cg is needed.
       */
      if (!flags.isOptionSet(ContinuousCmdOption.PATHS_WITH_CG))
      {
        trace(this, "administerPath", "this is path establish outside of the pair establish...set cg no to on to force check whether it's needed");
        flags.addCmdOption(ContinuousCmdOption.PATHS_NO_CG);
      }
      
      administerPath(sequenceDirection, flags, true);
    }
    catch (Exception e)
    {
      Log.exception(this, "exception", e);
    }
    
    exit(this, "administerPath", "exiting externalized path creation code");
    return new CmdResult[] {};
  }
  
  private boolean administerPath(boolean direction, CmdFlags flags, boolean reestablish) throws HWException, CSMException
  {
    entry(this, "administerPath");
    
    // With SKIP_UNFENCE the flag stays set, so the next path call still issues the reset.
    // Otherwise it is cleared after one attempt, whatever results are returned.
    if (needsToResetSoftFence && !flags.isOptionSet(ContinuousCmdOption.SKIP_UNFENCE))
    {
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
      issueResetSoftFenceIfNeeded(flags, pairs);
      clearNeedsToResetSoftFence();
    }
    
    ESSPathController controller = getPathController();
    
    boolean answer = controller.administerPath(direction, flags, reestablish);
        
    exit(this, "administerPath", Boolean.toString(answer));
    return answer;
  }
  
  private void issueResetSoftFenceIfNeeded(CmdFlags flags, Collection<PairLocal> pairs)
  {
    String METHOD = "issueResetSoftFenceIfNeeded";
        
    boolean sourceNeedsUnfence = isSoftFenceSupported(getSourceBox());
    boolean targetNeedsUnfence = isSoftFenceSupported(getTargetBox());
  
    // Each side is reset only when its box has the soft fence feature installed. The results are
    // only logged.
    if (sourceNeedsUnfence)
    {
      Log.info(this, METHOD, "" + issueResetSoftFence(true, pairs));
    }
      
    if (targetNeedsUnfence)
    {
      Log.info(this, METHOD, "" + issueResetSoftFence(false, pairs));
    }
  }
  
  private CmdResult issueResetSoftFence(boolean isSource, Collection<PairLocal> pairs)
  {
    String METHOD = "issueResetSoftFence";
    
    ESSMgrInterface proxy = hwGetProxy();
    // There is one CCA per pair, in collection order, and duplicates are kept. An empty collection
    // sends an empty array.
    int[] ccas = new int[pairs.size()];
    
    int i=0;
    for (PairLocal pair : pairs)
    {
      if (isSource)
      {
        ccas[i++] = pair.getSrcCCA();
      }
      else
      {
        ccas[i++] = pair.getTgtCCA();
      }
    }
    
    try
    {
      if (isSource)
      {
        return proxy.resetSoftFence(getSourceBox(), getSourceLSS(), ccas);
      }
      else
      {
        return proxy.resetSoftFence(getTargetBox(), getTargetLSS(), ccas);
      }
    }
    catch (CSMException e)
    {
      Log.exception(this, METHOD, e);
      return new CmdResult("IWNH1215E", new String[0]);
    }
  }
  
  private boolean isSoftFenceSupported(String essName)
  {
    return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName). isFeatureCodeInstalled(new SoftFenceFeatureCode());
  }
  
  //Created lazily on first use and reused afterwards.
  private transient ESSPathController pathController = null;
  
  /**
   * The LSS info and sequence name are captured on first creation. Later changes to sourceLSSInfo
   * or targetLSSInfo do not reach the existing controller.
   */
  private ESSPathController getPathController()
  {
    if (pathController == null)
      pathController = new ESSPathController(sourceLSSInfo, targetLSSInfo, sessionName, getSequenceName());
      
    return pathController; 
  }
}
