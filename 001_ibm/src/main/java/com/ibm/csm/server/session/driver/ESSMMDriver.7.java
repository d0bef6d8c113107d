package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs start and heartbeat commands for the pairs of one driver, session and sequence, and
 * remembers whether this driver turned heartbeat on.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {
  /**
   * Set true only when a heartbeat start succeeds and false only when a stop succeeds. It decides
   * whether an extended-distance start stops the heartbeat.
   */
  private boolean isHeartbeatOnForDriver = false;
  /***
   * Starts or resyncs the given pairs on the hardware, optionally adding them to a hardware consistency group.
   * @param pairs The pairs to start.
   * @param flags The command flags; default options are used when null.
   * @param timestamp The formatted time of the command.
   * @return The results for the pairs and any additional messages.
   * @throws ControlException
   */
  protected CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "start(Collection,CmdFlags,String)");
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);
    if (flags == null) flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions(); //use the default options when no flags are given
    final Collection<PairLocal> unknownPairs = getPairsWithSpecifiedState("Unknown");
    final boolean sequenceDirection = getSequenceDirection();
    trace(this, "start", "sequenceDirection:" + sequenceDirection);
    if (!unknownPairs.isEmpty()) {
      trace(this, "start", "There are pairs in an UNKNOWN state");
      // Pairs in Unknown state trigger a state refresh. The caller's collection is then replaced
      // by every pair of this driver, session and sequence.
      stateCheck(); // update this class's state before beginning processing
      pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    }
    String cgName = getHWCGName();
    trace(this, "start", "driver cgname is set to " + cgName);
    unmarkGMSequenceAsSuspended();
    Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
    Collection<PairExtended> pairsToStart = new ArrayList<PairExtended>();
    Collection<PairExtended> pairsToResync = new ArrayList<PairExtended>();
    Collection<PairExtended> additionalPairsToAddToHWCG = new ArrayList<PairExtended>();
    Collection<PairExtended> pairsInTgtAvailable = new ArrayList<PairExtended>();
    Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
    boolean checkCopysetVolumes = false;
    boolean onlyIf6k800InCopySet = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_6K_800_IN_COPYSET)) {
      trace(this, "start", "IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
      onlyIf6k800InCopySet = true;
      checkCopysetVolumes = true;
    }
    boolean onlyIf8000InCopySet = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_8000_ONLY_IN_COPYSET)) {
      trace(this, "start", "IF_8000_ONLY_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
      onlyIf8000InCopySet = true;
      checkCopysetVolumes = true;
    }
    boolean skipDefinedPairs = false;
    if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_NO_INIT)) {
      trace(this, "start", "INCREMENTAL_RESYNC_NO_INIT is set...so do not issue the command to any defined pairs");
      skipDefinedPairs = true;
    }
    boolean onlyESETgtpairs = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_TGT_ESE)) {
      trace(this, "start", "IF_TGT_ESE is set...so only issue to pairs that have the tgt as an ESE volume");
      onlyESETgtpairs = true;
    }
    for (PairLocal pLocal : pairs) {
      PairExtended pair = new PairExtended(pLocal);
      String state = pair.getState();
      String pendState = pair.getPendingState();
      if (onlyESETgtpairs && !doesPairHaveESETarget(pair)) {
        trace(
            this,
            "start",
            "flag passed in to only start pairs with ESE targets and pair with source " + pair.getSourceID()
                + " does not have an ESE target");
        continue;
      } 
      // When both device-type options are set, every pair is skipped, because one option needs a
      // 6k800 in the copyset and the other needs none. Pairs skipped for device type still go into
      // allPairs, so they are saved and reported without a command. Pairs skipped by the ESE check
      // or by INCREMENTAL_RESYNC_NO_INIT are dropped entirely.
      boolean pairHas6k800InTheCopyset = false;
      if (checkCopysetVolumes) {
        pairHas6k800InTheCopyset = doesPairHave6k800InTheCopyset(pair);
      } 
      if (onlyIf6k800InCopySet && !pairHas6k800InTheCopyset) {
        allPairs.add(pair);
        continue;
      } 
      if (onlyIf8000InCopySet && pairHas6k800InTheCopyset) {
        allPairs.add(pair);
        continue;
      } 
      // Branch order matters. Target Available wins over every other test, and the
      // INCREMENTAL_RESYNC_NO_INIT skip must come before the plain Defined test. A Defined pair
      // with a pending state falls through to the already-started checks.
      if (state.equals("Target Available")) {
        pairsInTgtAvailable.add(pair);
        allPairs.add(pair);
      } else if (skipDefinedPairs && state.equals("Defined")) {
        trace(this, "start", "pair is Defined but INCREMENTAL_RESYNC_NO_INIT set so skip this pair");
        continue;
      } else if (state.equals("Defined")
          && (pendState == null || pendState.equals(""))) {
        pairsToStart.add(pair);
        allPairs.add(pair);
      } else if (state.equals("Suspended")
          && (!pendState.equals("Preparing"))
          && !pendState.equals("Prepared")) {
        // A resync invalidates the previous consistency time, so the timestamp is cleared and
        // consistency is reset.
        pairsToResync.add(pair);
        allPairs.add(pair);
        pair.setNewTimestamp("");
        pair.setNewIsConsistent(false);
      } else if (state.equals("Unknown")) {
        trace(this, "start", "Pair in UNKNOWN state");
        pair.setNewMsgID("IWNR2053W", cmdTime);
        allPairs.add(pair);
      } else if (((pair.getIsInHWConsistencyGroup()) && cgName != null)
          || flags.getConsistencyGroupName() == null || (flags.getConsistencyGroupName().length() == 0)
          || (!state.equals("Preparing") && !(state.equals("Defined") && pendState.equals("DUPLEX")))) {
        if (flags.isOptionSet(ContinuousCmdOption.REESTABLISH_PAIRS)) {
          trace(this, "start", "pair " + pair.getSourceID() + " Reestablishing pair with new flags (XD->Synch.)");
          pairsToStart.add(pair);
          allPairs.add(pair);
        } else {
          trace(this, "start(DriverLocal,Collection)",
              "pair " + pair.getSourceID() + " Already started.  State = " + pair.getState() + "  Pending State = "
                  + pair.getPendingState());
          // Do not override an existing HS/HF message
          if (pair.getLastResult() != null && !pair.getLastResult().isSuccessful()
              && !ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey())) {
            pair.setNewMsgID("IWNR2011I", cmdTime);
            allPairs.add(pair);
          } 
        } 
      } else {
        trace(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID()
            + " Already started, but not in HWCG.  State = " + pair.getState() + "  Pending State = "
            + pair.getPendingState());
        pair.setNewMsgID("IWNR2011I", cmdTime);
        additionalPairsToAddToHWCG.add(pair);
        allPairs.add(pair);
      } 
    } 
    if (flags.isUseConsistencyGroup()) {
      Log.debug(this, "start", "doing start with HW consistency group.");
      // A CG is created only when the driver has no stored CG name. An existing name is reused
      // without any hardware call.
      if (cgName == null || cgName.length() == 0) {
        String hwCGErrorMsg = null;
        CommandResult result = null;
        try {
          result = hwManageSessionCmd(0, flags
              .getConsistencyGroupName());
          trace(this, "start", result.toString());
        } catch (HWException hwe) {
          Log.exception(this, "start", hwe);
          hwCGErrorMsg = "IWNR2103E";
        } 
        String hexStrCode = null;
        String byteNine = null;
        if (result != null && (result.getResultType() != 0)) {
          byte[] sense = result.getByteArrayReturnInfo();
          if (sense != null) {
            String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
            Log.debug(this, "start", "Sense data was returned for this pair." + completeSenseStr);
            try {
              ControlUnitSense sd = new ControlUnitSense(sense);
              int code = sd.getReasonCode();
              hexStrCode = Integer.toHexString(code);
              byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
              // The reason code is zero-filled to four hex digits, so a code of 0xfc9 becomes
              // "fc9" and then "0fc9", which is the form compared just below.
              hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
            } catch (UnknownSenseFormatException e) {
              trace(this, "start", "UnknownSenseFormatException occurred.");
              // If the sense format is not recognised, the whole sense string stands in for the
              // code. An IllegalArgumentException falls back to the return code parsed from that
              // string.
              hexStrCode = completeSenseStr;
            } catch (IllegalArgumentException iae) {
              hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
            } 
          } 
          // A 0fc9 code is not an error by itself. With a shared master config it is accepted
          // outright. Otherwise the query decides: any member volume not in this session gives
          // IWNR2327E, and no member information gives IWNR2326E. If every member belongs to this
          // session, there is no error and the CG name is saved.
          if (hexStrCode != null && hexStrCode.equals("0fc9")) {
            if (!isMasterConfigShared()) {
              trace(this, "start",
                  "The hardware subordinate session already exists or we've reached the max sessions. Doing queryasyncsessionsanddevices.");
              QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = hwQueryAsyncSessionsAndDevices(flags
                  .getConsistencyGroupName());
              if (vmi != null) { // query returned some info
                for (int i = 0; i < vmi.length; i++) {
                  int lss = vmi[i].getDeviceNumberLSS();
                  int cca = vmi[i].getDeviceNumberDevice();
                  // Member volumes are looked up as source volumes on sourceBox, by LSS and device
                  // number.
                  ESSVolumeIdentification essVolID = new ESSVolumeIdentification(sourceBox, lss, cca);
                  String srcID = essVolID.getElementID();
                  PairLocal p = Repository.pair.findPairBySourceAndSequence(srcID, sessionName, sequenceName);
                  if (p == null) {
                    trace(
                        this,
                        "start",
                        "One of the pairs returned in the Query is NOT in our session: CCA = "
                            + cca);
                    hwCGErrorMsg = "IWNR2327E";
                    additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                    break;
                  }//if we didn't find pair in our session
                }//loop through all volume member information and verify we are the ones in the session
              }//if query returned some info
              else {// query returned no info
                /*
                 * query returned no information because there is max amount of
                 * hardware sessions on the LSS
                 */
                trace(this, "start",
                    "The Ofc9 return code must be due to meeting the max number of hardware sessions on the LSS because query to the hardware returned no information about the hardware session.");
                hwCGErrorMsg = "IWNR2326E";
                additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
              }
            }//if isMasterConfigShared
            else {
              trace(
                  this,
                  "start",
                  "LSS session was already open but Master Config is shared so skip query checks");
            }
          }//if return code is 0fc9
          else {
            // Message choice: with no decoded code the hardware's own key is used; with a byte
            // nine IWNR2114E is used; otherwise IWNR2108E is used.
            if (hexStrCode == null) hwCGErrorMsg = result.getMsgKey();
            else if (byteNine != null) hwCGErrorMsg = "IWNR2114E";
            else hwCGErrorMsg = "IWNR2108E";
            additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
          }
        } //if result not success
        // On a CG error every collected pair gets the error and is written to the DB. The method
        // returns before any pair command is sent and before the CG name is stored.
        if (hwCGErrorMsg != null) {/* An error occurred */
          trace(this, "start", 
            "Could not continue the start command because there was an error with the CGGroup: " 
              + hwCGErrorMsg);
          for (PairExtended pEx : allPairs) {
            // The message inserts follow the same split as the message choice. On the 0fc9 path
            // the hex code is set, so it is inserted too.
            if (hexStrCode == null) pEx.setNewMsgID(hwCGErrorMsg, cmdTime);
            else if (byteNine != null) pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode, byteNine);
            else pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode);
          } // for each pair
          updatePairsInDB(allPairs);
          CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
          exit(this, "start - error with HW CG create");
          return results;
        }
        // CG created successfully
        setHWCGName(flags.getConsistencyGroupName());
      } // if no hwcgname
      processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
      // start the pairs...set messageState.
      // loop through all pairs to determine which need to be added to HWCG
      ArrayList<PairExtended> allPairsToAddToHWCG = new ArrayList<PairExtended>();
      // Pairs to start are added to the HW CG even when DO_NOT_ADD_TO_GROUP is set. Target
      // Available and resynced pairs respect that option. The additional pairs are added without
      // any success check.
      for (PairExtended thePair : pairsToStart) {
        trace(this, "start", "pair " + thePair.getCopysetID()
            + " getIsInHWConsistencyGroup: " + thePair.getIsInHWConsistencyGroup()
            + " isNewMsgIDSuccess: " + thePair.isNewMsgIDSuccess() + " msgID: " + thePair.getNewMsgID());
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess())
          allPairsToAddToHWCG.add(thePair);
      } 
      for (PairExtended thePair : pairsInTgtAvailable) {
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()
            && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP))
          allPairsToAddToHWCG.add(thePair);
      } 
      for (PairExtended thePair : pairsToResync) {
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()
            && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP))
          allPairsToAddToHWCG.add(thePair);
      } 
      allPairsToAddToHWCG.addAll(additionalPairsToAddToHWCG);
      // now we have the list of pairs we can add to the HWCG
      if (allPairsToAddToHWCG.size() > 0) {
        // Only pairs whose copyset has a pair in Target Available in the named sequence are kept
        // for the CG add.
        if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
          trace(this, "start", "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
          String seqToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
          trace(this, "start", "seqToQuery = " + seqToQuery);
          String[] currentCSIDs = getCopySetIDsFromPairs(allPairsToAddToHWCG);

          Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(
              sessionName, seqToQuery, currentCSIDs, "Target Available");

          trace(this, "start",
            "There were " + allPairsToAddToHWCG.size() + " possible pairs to add to Hardware CG;  There are "
                + peerIDs.size() + " that appear to be in Target Available.");
          Iterator<PairExtended> iter = allPairsToAddToHWCG.iterator();
          while (iter.hasNext()) {
            PairExtended p = iter.next();
            if (peerIDs.contains(p.getCopysetID()) == false) {
              iter.remove();
            } // remove this pair from the allPairsToAddToHWCG
          } // end loop thru allPairsToAddToHWCG collection
        }//if SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag set
        if (!allPairsToAddToHWCG.isEmpty()) {
          try {
            // A failed CG add is only logged. Pair states and returned results do not reflect it.
            CmdResult cr = manageSessionMemberCmd(0, allPairsToAddToHWCG,
                false, sequenceDirection);
            if (!cr.isSuccessful()) Log.message(this, "start", cr);
            // NOT setting any state information in the pairs as a result here
          } catch (HWException hwe) {
            Log.exception(this, "start", hwe);
          } 
        }//if allPairsToAddToHWCG is not empty
      } // if we have some pairs to add to the HWCG
    } // if adding pairs to a hwcg
    else {
      // Heartbeat is started only on this path. It needs at least one established pair, a
      // non-extended-distance command, the heartbeat property on, and DISABLE_HEARTBEAT unset.
      boolean oneEstPair = processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
      //for extended distance pairs, we do not want to turn on heartbeat 
      if (oneEstPair) { //if at least 1 pair got established, start heartbeat
        if(!flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) && isHeartbeatPropOn() 
            && !flags.isOptionSet(ContinuousCmdOption.DISABLE_HEARTBEAT)) {
        CmdResult r = hwStartHeartbeat(sequenceDirection);
        if (r != null) {
          // A failed heartbeat adds IWNR1207E plus the hardware sub-results. When there are no
          // sub-results, the result itself is added.
          if (r.getResultType() != 0) additionalMsgs.add(new CmdResult("IWNR1207E", new String[0]));
          if (r instanceof CommandResult) {
            CommandResult hwResult = (CommandResult) r;
            if ((hwResult.getTheResults() != null) && (hwResult.getTheResults().length > 0)) {
              for (int i = 0; i < hwResult.getTheResults().length; i++) {
                additionalMsgs.add(hwResult.getTheResults()[i]);
              } // loop thru hw results and add to additionalMsgs collection
            } //if theResults inside CmdResult is set
            else additionalMsgs.add(r);
          } // if CmdResult is a HWManage CommandResult
          else additionalMsgs.add(r);
        } // if r != null
      }
      }
    } //if not using consistency group
    // This runs for both paths. Heartbeat is stopped only when the command is extended distance
    // and this driver turned heartbeat on.
    if ( heartbeatShouldBeDisabled(flags))
    {
      CmdResult r = hwStopHeartbeat(sequenceDirection);
      additionalMsgs = addResultsToCollection(r, additionalMsgs);
    }
    // Only pairs in allPairs are saved and reported.
    updatePairsInDB(allPairs);
    CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
    exit(this, "start(*)");
    return results;
  }
  
  /**
   * Get all the pairs for this driver which have the specified PairState.
   */
  protected Collection<PairLocal> getPairsWithSpecifiedState(String state) {
    return Repository.pair.findPairsByDriverAndState(sessionName, driverName, state, sequenceName);
  }
  
  /**
   * True only for an extended-distance command while this driver has heartbeat on.
   */
  private boolean heartbeatShouldBeDisabled(CmdFlags flags) {
    return flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) && isHeartbeatOnForDriver;
  }
  
  /**
   * A null result leaves the collection unchanged. Otherwise the result itself and each non-null
   * sub-result are added to the same collection, which is returned.
   */
  private Collection<CmdResult> addResultsToCollection(CmdResult result, Collection<CmdResult> messages) {
    if (result == null) return messages; 
    messages.add(result);
    if ((result instanceof CommandResult)) {
      CommandResult hwResult = (CommandResult) result;
      if (hwResult.getTheResults() != null) {
        CommandResult[] resultsArr = hwResult.getTheResults();
        for (CommandResult subResult : resultsArr) {
          if (subResult != null) messages.add(subResult);
        }
      }
    } // if result is a HWManage CommandResult
    return messages;
  } //addResultsToCollection
  
  /** 
   * gets array of copysetIDs from the PairExtended objects passed in
   * @param pairs The PairExtended objects to get the copysetIDs from
   * @return Array of Strings with each copysetID from the PairExtended objects passed in
   */
  private String[] getCopySetIDsFromPairs(Collection<PairExtended> pairs) {
    // The IDs keep the iteration order of the given collection.
    String[] copysetIDs = new String[pairs.size()];
    PairLocal[] pArray = new PairLocal[pairs.size()]; 
    pArray = (PairLocal[]) pairs.toArray(pArray);
    for (int i=0; i < pArray.length; i++)
      copysetIDs[i] = pArray[i].getCopysetID();
    return copysetIDs;
  }//getCopySetIDsFromPairs
  
  /**
   * DB failures are only logged, so the caller carries on as if the name were stored. The handler
   * is closed in every case.
   */
  protected void setHWCGName(String cgName) {
    SessionDBCmdHandler db = new SessionDBCmdHandler();
    try {
      Repository.driver.updateDriverHWCGName(driverName, sessionName, cgName, sequenceName, db);
    } catch (CSMDBException e) {
      Log.exception(this, "setHWCG", e);
    } finally {
      try {
        db.close();
      } catch (CSMDBException e) {
        Log.exception(this, "setHWCG", e);
      }
    }
  } // setHWCG
  
  protected String getHWCGName() {
    return Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
  } // getHWCGName
  
  /**
   * A true direction sends from source to target; false swaps the two sides. Returns null on
   * success, including a null hardware result; returns the hardware result when its type is
   * nonzero; returns IWNR2103E on any exception. The driver flag changes only on success.
   */
  private CmdResult hwStartHeartbeat(boolean direction) {
    String sBox;
    int sSSID;
    int sLSS;
    String tBox;
    int tSSID;
    int tLSS;
    if (direction) {
      sBox = sourceBox;
      sSSID = sourceSSID;
      sLSS = sourceLSS;
      tBox = targetBox;
      tSSID = targetSSID;
      tLSS = targetLSS;
    }
    else {
      sBox = targetBox;
      sSSID = targetSSID;
      sLSS = targetLSS;
      tBox = sourceBox;
      tSSID = sourceSSID;
      tLSS = sourceLSS;
    }
    ESSMgrInterface proxy = hwGetProxy();
    FreezeThawFlags ftFlags = new FreezeThawFlags(1);
    CommandResult hwResult = null;
    try {
      trace(
          this,
          "hwStartHeartbeat",
          "Sending Heartbeat command with the following parameters:",
          new String[] { "Source box:        " + sBox,
              "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
              "Target box:        " + tBox,
              "Target LSS:\t\t0x" + Integer.toHexString(tLSS), "Flags:             " + ftFlags });
      hwResult = proxy.startFreezeHeartbeat(ftFlags, sessionName, sBox, sLSS, sSSID, tBox, tLSS, tSSID);
      if (hwResult == null) trace(this, "hwStartHeartbeat", "Command result: was null");
      else trace(this, "hwStartHeartbeat", "Command result: " + hwResult.getMsgKey());
    } catch (Exception e) {
      Log.exception(this, "hwStartHeartbeat", e);
      return new CmdResult("IWNR2103E", (String[])null);
    }//catch
    if ((hwResult != null) && (hwResult.getResultType() != 0)) return hwResult;
    setIsHeartbeatOnForDriver(true);
    return null;
  } // hwStartHeartbeat

  /**
   * Uses the same side swap as the start method, but no SSIDs are sent. Returns null on success,
   * the hardware result on a nonzero type, or IWNR2103E on any exception.
   */
  private CmdResult hwStopHeartbeat(boolean direction) {
    String sBox;
    int sLSS;
    String tBox;
    int tLSS;
    if (direction) {
      sBox = sourceBox;
      sLSS = sourceLSS;
      tBox = targetBox;
      tLSS = targetLSS;
    } else {
      sBox = targetBox;
      sLSS = targetLSS;
      tBox = sourceBox;
      tLSS = sourceLSS;
    }
    ESSMgrInterface proxy = hwGetProxy();
    FreezeThawFlags ftFlags = new FreezeThawFlags(1);
    CommandResult hwResult = null;
    try {
      trace(this, "hwStopHeartbeat", "Sending Heartbeat command with the following parameters:",
          new String[] { "Source box:        " + sBox,
              "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
              "Target box:        " + tBox,
              "Target LSS:\t\t0x" + Integer.toHexString(tLSS), "Flags:             " + ftFlags });
      hwResult = proxy.stopFreezeHeartbeat(sessionName, sBox, sLSS, tBox, tLSS);
      if (hwResult == null) trace(this, "hwStopHeartbeat", "Command result: was null");
      else trace(this, "hwStopHeartbeat", "Command result: " + hwResult.getMsgKey());
    } catch (Exception e) {
      Log.exception(this, "hwStopHeartbeat", e);
      return new CmdResult("IWNR2103E", (String[]) null);
    }//catch
    if ((hwResult != null) && (hwResult.getResultType() != 0)) return hwResult;
    setIsHeartbeatOnForDriver(false);
    return null;
  }//stopHeartbeat

}
