package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Drives XIV remote mirroring for a session: starting and stopping mirrors, role changes and
 * consistency group membership. Hardware results are written to pairs through their new-value
 * setters, and per-volume results are matched to pairs by position.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface
{

  /**
   * Makes the secondary group Slave before activating at the primary. If the role change fails,
   * its result is stored on every pair and activation is never attempted. After activation, only
   * pairs that belong to the consistency group are updated.
   */
  protected CommandResult startConsistencyGroupMirror(Collection<PairExtended> pairs, Date cmdDate)
      {

    String METHOD = "startConsistencyGroupMirror()";
    Log.entry(this, METHOD);

    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();

    IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();

    // Change Role to Slave
    CommandResult changeRoleResult = secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup
        .getCGroupName(), XIVMirrorRole.Slave);

    Log.debug(this, METHOD, "Result from changing role: " + changeRoleResult);

    if (!changeRoleResult.isSuccessful())
    {
      for (PairExtended p : pairs)
        p.setLastResult(changeRoleResult);

      Log.exit(this, METHOD, "Failed to change role");
      return changeRoleResult;
    }

    // Activate Mirror Consistency Group. State: Preparing
    CommandResult result = primaryClient.activateConsistencyGroupMirror(primaryGroup
        .getCGroupName());

    Log.debug(this, METHOD, "Result from activating consistency group mirror: " + result);

    /*
     * The mirror is already active; check the secondary mirror to decide whether the primary
     * has to be deactivated and activated again.
     */
    if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
    {
      // The primary is deactivated and re-activated when the secondary mirror is inactive or its
      // status cannot be read. An active secondary keeps the existing mirror.
      boolean deactivatePrimary = false;

      try
      {

        XIVMirror secondaryMirror = getSecondaryCGMirrorStatus();

        if (secondaryMirror.isActive())
          Log.debug(this, METHOD, "Secondary mirror is currently active, not going to deactivate");
        else
        {
          Log.debug(this, METHOD, "Secondary mirror is inactive, deactivating the primary");
          deactivatePrimary = true;
        }
      }
      catch (ControlException controlEx)
      {

        Log.exception(this, METHOD, controlEx);
        deactivatePrimary = true;
      }

      if (deactivatePrimary)
      {
        // The deactivation result is only logged, and reactivation is attempted regardless.
        CommandResult deactivatePrimaryResult = primaryClient
            .deactivateConsistencyGroupMirror(primaryGroup.getCGroupName());

        Log.debug(this, METHOD, "Result from deactivating the primary: " + deactivatePrimaryResult);

        // Try reactivating the mirror.
        result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName());

        if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
        {

          Log.debug(this, METHOD, "Still reporting already active, going to go ahead "
              + "and treat it as success.");

          // IWNH1000I makes a result that still reports SYNC_ALREADY_ACTIVE carry a success
          // message.
          result.setMsgKey("IWNH1000I");
        }

      }
      else
        // force it to be a success since the secondary mirror is active
        result.setMsgKey("IWNH1000I");
    }

    // In all of the next code, we are changing values directly on the expanded pairs.

    boolean direction = getSequenceDirection();

    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);

    // SYNC_ALREADY_ACTIVE is accepted whether or not isSuccessful() is true, since the branch
    // above only replaces the message key.
    if (result.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
    {
      for (PairExtended p : pairsInCG)
      {
        // only update state if not prepared or preparing already; don't wipe that state out.
        if (!"Preparing".equals(p.getState()) && !"Prepared".equals(p.getState()))
        {
          p.setNewState("Preparing");
          p.setNewIsConsistent(false);
        }

        // The message, shadowing, direction and timestamp are set for every group pair, including
        // those already Preparing or Prepared.
        p.setNewMsgID("IWNR2011I", cmdDate);

        p.setNewIsShadowing(true);
        p.setNewDirection(direction);
        p.setNewTimestamp("");
      }
    }
    else
      PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result.getStringReturnCode(),
          cmdDate);

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Start Volume Mirror Commands
  //
  ///////////////////////////////////////////////////////

  protected CmdResult activateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp)
    {

    String METHOD = "activateVolumeMirrors";
    Log.entry(this, METHOD, pairs.size());

    // short circuit.
    if (pairs.isEmpty())
    {

      // An empty collection returns a default CommandResult without contacting the hardware.
      Log.exit(this, METHOD, "no pairs to activate");
      return new CommandResult();
    }

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
    CommandResult result = primaryClient.activateVolumeMirrors(sourceVolumes);
    CommandResult pairResult;

    int i = 0;
    // Results are read by position, so getTheResults() must hold one entry per pair in the
    // iteration order of pairs. Fewer entries would throw ArrayIndexOutOfBoundsException.
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      // The check below reads the new state, so a Preparing or Prepared value already set on the
      // pair keeps its message. Unlike the group path, IWNR2011I is set only when the state
      // changes.
      if (pairResult.isSuccessful()
          || "SYNC_ALREADY_ACTIVE".equals(pairResult.getStringReturnCode()))
      {

        /*
         * Don't update if we're already Preparing or Prepared.
         */
        if (!"Prepared".equals(pEx.getNewState()) && !"Preparing".equals(pEx.getNewState()))
        {
          pEx.setNewState("Preparing");
          pEx.setNewIsConsistent(false);
          pEx.setNewMsgID("IWNR2011I", timestamp);
        }

        pEx.setNewIsShadowing(true);
        pEx.setDirection(direction);
        pEx.setNewTimestamp("");
      }

      else
      {
        Log.debug(this, METHOD, "Pair w/ source "
            + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
            + " failed to activate with: " + pairResult.getStringReturnCode());

        // record the hardware error on the pair
        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
            timestamp);
      }
      i++;
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Stop mirror commands.
  //
  ///////////////////////////////////////////////////////

  protected CommandResult deactivateConsistencyGroupMirror(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
  {

    String METHOD = "deactivateConsistencyGroupMirror";
    Log.entry(this, METHOD);

    // Precondition check.
    if (xivConsistencyGroup == null)
    {

      // A null group is reported as IWNR2112E without touching any pair.
      CommandResult result = new CommandResult("IWNR2112E", new String[]
      {});

      Log.exit(this, METHOD, result);
      return result;
    }

    // The client is chosen from the group itself, so this can deactivate at either site.
    IXIVHardwareClient client = getHWClient(xivConsistencyGroup);

    CommandResult result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup
        .getCGroupName());

    Log.debug(this, METHOD, "deactivate Consistency Group returned with: "
        + result.getStringReturnCode());

    // Replacing the message key makes the tolerated codes read as a success message.
    if (isDeactivationResultSuccessful(result))
      result.setMsgKey("IWNH1000I");

    if (isDeactivationResultSuccessful(result))
    {
      // Update each pair that is successfully deactivated
      for (PairExtended pEx : pairs)
      {

        // Target Available and Defined pairs keep their current state.
        if (isPairTargetAvailableOrDefined(pEx))
          continue;

        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2027I", timestamp);
      }
    }
    else
      PairCollections.setHardwareErrorMessageOnPairs(pairs, result.getStringReturnCode(), timestamp);

    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * This helper method simply tests a pair's state to see whether it is Target Available or
   * Defined. In either case, we don't want to deactivate the pair, as we can't deactivate a pair
   * that isn't set up for replication in the first place.
   */
  protected boolean isPairTargetAvailableOrDefined(PairExtended pEx)
  {
    return "Target Available".equals(pEx.getState()) || "Defined".equals(pEx.getState());
  }

  /**
   * This helper method simply checks the result code of the command. Errors related to the mirror
   * already being inactive are swallowed by this method because the desired state for all pairs
   * is inactive, and we are already inactive.
   */
  protected boolean isDeactivationResultSuccessful(CommandResult result)
  {
    // Any of these codes counts as success even when isSuccessful() is false. The codes are
    // compared without regard to case.
    return result.isSuccessful()
        || "SYNC_ALREADY_INACTIVE".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equalsIgnoreCase(result.getStringReturnCode());
  }

  /**
   * Unlike activateVolumeMirrors, this method has no empty check, so an empty collection is still
   * sent to the primary client.
   */
  protected CommandResult deactivateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp)
  {

    String METHOD = "deactivateVolumeMirrors";
    Log.entry(this, METHOD);

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
    ArrayList<PairExtended> deactivateAtSecondaryPairs = new ArrayList<PairExtended>();

    CommandResult result = primaryClient.deactivateVolumeMirrors(sourceVolumes);
    CommandResult pairResult;

    boolean allSuccessful = true;
    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (isDeactivationResultSuccessful(pairResult))
      {

        if (isPairTargetAvailableOrDefined(pEx))
        {
          // The index must advance before continue, or every later pair would read the result of
          // the pair before it.
          i++;
          continue;
        }

        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2012I", timestamp);
      }

      else
      {
        // The primary is not master for this volume, so the pair is queued for a retry at the
        // secondary instead of being marked failed. allSuccessful is cleared only if that retry
        // also fails.
        if ("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
        {

          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate with: " + pairResult.getStringReturnCode());

          deactivateAtSecondaryPairs.add(pEx);
        }
        else
        {
          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate with: " + pairResult.getStringReturnCode());

          // record the hardware error on the pair
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          allSuccessful = false;
        }
      }

      i++;
    }

    // Deactivate the pairs at secondary
    if (!deactivateAtSecondaryPairs.isEmpty())
    {

      Log.debug(this, METHOD, "Need to deactivate pairs at secondary");

      // Inverting the direction picks the volume names held by the secondary, which matches the
      // client the command is sent to.
      Collection<String> targetVolumes = PairCollections.getVolumeNames(deactivateAtSecondaryPairs,
          !direction);
      CommandResult deactivateAtSecondaryResult = getSecondaryHWClient()
          .deactivateVolumeMirrors(targetVolumes);

      i = 0;
      for (PairExtended pEx : deactivateAtSecondaryPairs)
      {
        // Secondary results are indexed separately, in the order of deactivateAtSecondaryPairs.
        pairResult = deactivateAtSecondaryResult.getTheResults()[i];

        if (isDeactivationResultSuccessful(pairResult))
        {

          if (isPairTargetAvailableOrDefined(pEx))
          {
            i++;
            continue;
          }

          pEx.setNewState("Suspended");
          pEx.setNewPendingState("");
          pEx.setNewIsShadowing(false);
          pEx.setNewMsgID("IWNR2012I", timestamp);
        }

        else
        {
          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate @ secondary with: " + pairResult.getStringReturnCode());

          // record the hardware error on the pair
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          allSuccessful = false;
        }

        i++;
      }
    }

    // Overrides the combined result. A run whose failures were all tolerated codes or were
    // recovered at the secondary is reported as success with IWNR2012I.
    if (allSuccessful)
    {
      result.setResultType(0);
      result.setMsgKey("IWNR2012I");
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Individual Volume Mirror Commands
  //
  ///////////////////////////////////////////////////////

  protected CmdResult changeTargetRoleToSlave(Collection<PairExtended> pairs, Date timestamp)
  {

    String METHOD = "changeTargetRoleToSlave";

    Log.entry(this, METHOD, pairs);

    // false runs the role change on the secondary client.
    CmdResult result = hwChangeRole(pairs, false, XIVMirrorRole.Slave, timestamp);

    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * This method is responsible for performing a change role operation at a given hardware client,
   * on a list of volumes, to the desired role.
   * 
   * @param atSource
   *          whether to change the role at the primary (true) or the secondary (false) client
   */
  protected CmdResult hwChangeRole(Collection<PairExtended> pairs, boolean atSource,
      XIVMirrorRole role, Date timestamp)
  {

    String METHOD = "changeRoleToSlave";
    Log.entry(this, METHOD, pairs, atSource, timestamp);

    IXIVHardwareClient client = atSource ? getPrimaryHWClient() : getSecondaryHWClient();

    boolean seqDir = getSequenceDirection();
    // True when atSource equals the sequence direction. For example, a change at the secondary
    // (atSource false) with direction true gives false, so target volume names are sent to the
    // secondary client.
    boolean isSrcVol = (atSource && seqDir) || (!(atSource) && !seqDir);

    Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, isSrcVol);

    CommandResult result = client.changeVolumeMirrorRoles(volumeNames, role);

    CommandResult pairResult;

    // the per-volume results are in the same order as the pairs
    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (!pairResult.isSuccessful())
      {
        Log.debug(this, METHOD, "Pair w/ source "
            + (isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to "
            + "change role with: " + pairResult.getStringReturnCode());

        // record the hardware error on the pair
        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
            timestamp);
      }

      else
        pEx.setNewMsgID("IWNR2011I", timestamp);

      i++;
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Operations on Consistency Group Volumes
  //
  ///////////////////////////////////////////////////////

  public CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs, Date timestamp)
  {

    // Uses the primary consistency group and allows one designation retry.
    return addVolumeMirrorsToCG(pairs, getPrimaryConsistencyGroup(), timestamp, true);
  }

  /**
   * Adds the volume mirrors of the pairs to the given consistency group.
   * 
   * @param recurse
   *          is an indication as to whether or not we should retry the add after attempting to fix
   *          synch status at the volume level (e.g., change designation) and retrying.
   */
  protected CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean recurse)
  {

    String METHOD = "addVolumeMirrorsToCG";

    Log.entry(this, METHOD, pairs.size());

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);

    CommandResult result = primaryClient.addVolumes(xivConsistencyGroup, sourceVolumes);
    CommandResult pairResult;

    ArrayList<PairExtended> pairsToChangeDesignation = new ArrayList<PairExtended>();
    ArrayList<PairExtended> pairsAlreadyInCG = new ArrayList<PairExtended>();
    ArrayList<PairExtended> consGroupSlave = new ArrayList<PairExtended>();

    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (pairResult.isSuccessful())
      {
        pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
        { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
            this.sequenceName }, timestamp));

        pEx.setNewIsInHWConsistencyGroup(true);
        pEx.setNewState("Prepared");
        pEx.setNewIsConsistent(true);
      }
      else if (!ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
      {
        // Reached only for errors that are not ignored. An ignored error leaves the pair untouched
        // and out of every retry list.
        if ("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
        {
          Log.debug(this, METHOD, "Going to attempt to change the designation on pair "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));

          pairsToChangeDesignation.add(pEx);
        }
        else if ("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
        {
          pairsAlreadyInCG.add(pEx);
        }
        else
        {
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          // The error is recorded first. CONS_GROUP_IS_SLAVE pairs are then retried against the
          // secondary group using the secondary-side volume names.
          if ("CONS_GROUP_IS_SLAVE".equals(pairResult.getStringReturnCode()))
            consGroupSlave.add(pEx);
        }
      }

      i++;
    }

    if (!consGroupSlave.isEmpty())
    {

      Log.debug(this, METHOD, "CONS_GROUP_IS_SLAVE errors - trying @ secondary");
      Collection<String> targetVolumes = PairCollections.getVolumeNames(consGroupSlave, !direction);

      CommandResult secondaryResult = getSecondaryHWClient().addVolumes(
          getSecondaryConsistencyGroup(), targetVolumes);

      i = 0;
      for (PairExtended pEx : consGroupSlave)
      {
        pairResult = secondaryResult.getTheResults()[i];

        if (pairResult.isSuccessful())
        {
          pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
          { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
              this.sequenceName }, timestamp));

          pEx.setNewIsInHWConsistencyGroup(true);
          pEx.setNewState("Prepared");
          pEx.setNewIsConsistent(true);
        }

        // change designation stuff, shouldn't need to do this for secondary, but could be same
        // issue.
        else if (!ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
        {
          if ("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
          {
            Log.debug(this, METHOD, "Going to attempt to change the designation on pair "
                + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));

            pairsToChangeDesignation.add(pEx);
          }
          else if ("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
          {
            pairsAlreadyInCG.add(pEx);
          }
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
                timestamp);
        }

        i++;
      }
    }

    // Pairs queued from the secondary retry are also changed at the primary first, using
    // primary-side names.
    if (!pairsToChangeDesignation.isEmpty() && recurse)
    {
      Collection<String> volumes = PairCollections.getVolumeNames(pairsToChangeDesignation,
          direction);

      CommandResult changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes);

      Log.debug(this, METHOD, "Change designation results: " + changeResults);

      Collection<PairExtended> pairsToReadd = new ArrayList<PairExtended>();
      Collection<PairExtended> pairsToChangeAtSecondary = new ArrayList<PairExtended>();

      int k = 0;
      for (PairExtended pEx : pairsToChangeDesignation)
      {
        pairResult = changeResults.getTheResults()[k];

        if (pairResult.isSuccessful())
          pairsToReadd.add(pEx);

        else if ("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
        {
          Log.debug(this, METHOD, "Local peer is not master for " + pEx.getSourceNickname()
              + ", trying secondary");

          // The error is recorded before the secondary attempt. A pair whose designation change
          // succeeds there joins the re-add list.
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          // If change volume designation on primary is failing - try on secondary
          pairsToChangeAtSecondary.add(pEx);
        }
        else
        {
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);
        }

        k++;
      }

      // Reverse the direction for this query and change the designations.
      if (!pairsToChangeAtSecondary.isEmpty())
      {
        Collection<String> secondaryVolumes = PairCollections.getVolumeNames(
            pairsToChangeAtSecondary, !direction);

        CommandResult changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(
            secondaryVolumes);

        k = 0;
        for (PairExtended pEx : pairsToChangeAtSecondary)
        {
          pairResult = changeAtSecondaryResults.getTheResults()[k];

          if (pairResult.isSuccessful())
            pairsToReadd.add(pEx);
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
                timestamp);

          k++;
        }
      }

      // Passing false allows at most one round of designation changes, so a pair that mismatches
      // again is not retried.
      CmdResult r = addVolumeMirrorsToCG(pairsToReadd, xivConsistencyGroup, timestamp, false);

      Log.debug(this, METHOD, String.valueOf(r));

      // Returns here whenever a designation retry ran. The already-in-group check below is then
      // skipped for this call, and the caller gets the re-add result rather than the first add
      // result.
      return r;
    }

    if (!pairsAlreadyInCG.isEmpty())
    {

      Log.debug(this, METHOD, "Pairs are already reporting as in the consistency group.");

      // Use the primary hardware client for this query.
      XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);

      if (volumeQuery.isSuccessful())
      {
        // Sadly, we must iterate through the result here and make sure that our pairs do actually
        // correspond to the volume element IDs we're looking for
        for (PairExtended pEx : pairsAlreadyInCG)
        {
          // The primary-side ID is used because the query ran on the primary client.
          String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();

          // Only a volume actually listed in this group counts as added. A pair not found here
          // gets VOLUME_BELONGS_TO_CG as its error.
          if (volumeQuery.getVolumeByElementID(primaryVolumeID) != null)
          {
            pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
            { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
                this.sequenceName }, timestamp));

            pEx.setNewIsInHWConsistencyGroup(true);
            pEx.setNewState("Prepared");
            pEx.setNewIsConsistent(true);
          }
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
        }
      }
      else
      {
        Log.warning(this, METHOD, "Volume query failed, going to mark all of the "
            + "pairs as already in the cg.");

        // Without the query, membership cannot be confirmed, so every such pair gets the error.
        for (PairExtended pEx : pairsAlreadyInCG)
          PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
      }
    }

    // The first add result is returned even when retries changed individual pairs.
    Log.exit(this, METHOD, result);
    return result;
  }

}
