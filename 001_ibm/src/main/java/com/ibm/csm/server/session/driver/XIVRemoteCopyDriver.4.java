package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote copy driver for XIV storage systems. It terminates and destroys the pairs of a session,
 * restarts suspended and target available pairs, and maps pairs to the relationships the hardware
 * reports. Pairs inside the consistency group are handled through the group; pairs outside it are
 * handled one volume mirror at a time.
 */
public abstract class XIVRemoteCopyDriver
        extends XIVBaseDriver
        implements MMInterface
{

    /**
     * This method deletes the consistency group.
     *
     * @param client The hardware client
     * @param xivConsistencyGroup The XIV consistency group that will be deleted.
     * @param cmdDate The command date
     *
     * @return A CommandResult from the call to delete the consistency group
     *
     * @throws ControlException
     */
    private CommandResult deleteConsistencyGroup(IXIVHardwareClient client,
            XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
    throws ControlException
    {
        final String METHOD = "deleteConsistencyGroup";
        Log.entry(this, METHOD);

        // With no group there is nothing to delete, and the caller gets a new CommandResult
        // without any hardware call.
        if (xivConsistencyGroup == null) {
            Log.exit(this, METHOD, "null consistency group");
            return new CommandResult();
        }
        CommandResult cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);

        // A non-empty CG is emptied and deleted again. A bad CG name is reported
        // with an informational message instead of a failure.
        //
        if (!cmdResult.isSuccessful())
        {
            String returnCode = cmdResult.getStringReturnCode();

            // The local and the remote "not empty" codes take the same path. The group is queried,
            // its volumes are removed, they are unlocked, and the delete is tried exactly once
            // more.
            if ("CONS_GROUP_NOT_EMPTY".equals(returnCode) || "REMOTE_CONS_GROUP_NOT_EMPTY".equals(returnCode))
            {
                XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
                if (xivQueryVolumeResult.isSuccessful())
                {
                    Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);

                    cmdResult = removeVolumesFromCG(client, xivConsistencyGroup, volumes, cmdDate);
                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Removing volumes from CG failed");
                        return cmdResult;
                    }

                    // Unlock the secondary volumes that were removed from the consistency group.
                    unlockSecondaryVolumesByName(volumes, cmdDate);

                    // This is the only retry. A second failure, including another "not empty"
                    // code, is returned as it is.
                    cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Deleting consistency group failed");
                        return cmdResult;
                    }
                }
                else
                {
                    Log.exit(this, METHOD, "querying for list of volumes in CG failed");
                    return xivQueryVolumeResult;
                }
            }
            else if ("CONS_GROUP_BAD_NAME".equals(returnCode))
            {
                // Only the message key changes here. The same result object falls through to the
                // common exit below, and its success state is not touched here.
                cmdResult.setMsgKey("IWNH1000I");
            }
            else
            {
                Log.exit(this, METHOD, "Deleting consistency group failed");
                return cmdResult;
            }

        }

        Log.exit(this, METHOD, cmdResult);
        return cmdResult;
    }

    /**
     * Gets the volume names in the CG.
     *
     * @param xivQueryVolumeResult The result from the query on this CG.
     *
     * @return Collection<String> The collection of volume names in the CG.
     */
    protected Collection<String> getVolumesInCG(XIVQueryVolumeResult xivQueryVolumeResult)
    {
        Collection<XIVVolume> xivVolumes = xivQueryVolumeResult.getVolumes();
        Collection<String> volumes = new ArrayList<>(xivVolumes.size());

        for (XIVVolume xivVolume : xivVolumes)
        {
            // Snapshots are left out, so only regular volumes are later removed from the group and
            // unlocked.
            if (xivVolume.isSnapshot())
            {
                continue;
            }
            volumes.add(xivVolume.getName());
        }

        return volumes;
    }

    /**
     * Restarts the suspended and target available pairs that are not in the consistency group.
     * Target available pairs are terminated, re-created and started before the volume
     * mirrors are activated.
     *
     * @param pairs The pairs to start.
     * @param cmdDate The command date
     *
     * @throws ControlException
     */
    protected void startTargetAvailableOrSuspendedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException
    {
        final String METHOD = "startTargetAvailablePairs";
        Log.entry(this, METHOD);

        if ((pairs != null) && !pairs.isEmpty())
        {

            Collection<PairExtended> pairsToActivate = new ArrayList<>(pairs.size());

            // Build list of the pairs outside of the CG
            Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
            // Pairs not in CG -- need to check for "target available" pairs and re-establish them
            if (!pairsNotInCG.isEmpty())
            {
                // Suspended pairs can all be activated
                //
                pairsToActivate.addAll(PairCollections.getPairsByState("Suspended", pairsNotInCG));

                Collection<PairExtended> targetAvailablePairs =
                        PairCollections.getPairsByState("Target Available", pairsNotInCG);

                // Re-establish any target available pairs
                //
                if (!targetAvailablePairs.isEmpty())
                {
                    //  1. Change the role of the target to slave
                    //  2. Terminate pairs
                    //  3. re-create pairs

                    changeTargetRoleToSlave(targetAvailablePairs, cmdDate);

                    Collection<PairExtended> pairsToTerminateAtTarget = new ArrayList<>();
                    Collection<PairExtended> pairsToTerminateAtSource = new ArrayList<>();
                    // The hardware return code of each pair decides where it is terminated:
                    // "MIRROR_IS_INITIAL" at the target (false) and "VOLUME_NO_MIRROR" at the
                    // source (true). A pair with any other code is in neither list and is not
                    // re-created here.
                    for (PairExtended pEx : targetAvailablePairs)
                    {
                        if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode()))
                        {
                            pairsToTerminateAtTarget.add(pEx);
                        }
                        else if ("VOLUME_NO_MIRROR".equals(pEx.getHWReturnCode()))
                        {
                            pairsToTerminateAtSource.add(pEx);
                        }
                    }

                    // This collection will hold the recreated pairs. The pairs must be unlocked and started...
                    //
                    Collection<PairExtended> pairsToCreateMirrors = new ArrayList<>();

                    if (!pairsToTerminateAtTarget.isEmpty())
                    {
                        Log.debug(this, METHOD, "Terminating " + pairsToTerminateAtTarget.size() + " pairs at the target...");
                        hwTerminatePairs(pairsToTerminateAtTarget, false, cmdDate);

                        for (PairExtended pEx : pairsToTerminateAtTarget)
                        {
                            // Only pairs whose terminate call succeeded are re-created. The others
                            // are logged and left as they are.
                            if (pEx.isNewMsgIDSuccess())
                            {
                                pairsToCreateMirrors.add(pEx);
                            }
                            else
                            {
                                Log.debug(this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() +
                                        ((pEx.getDirection()) ? "-> " : "<- ") + pEx.getTargetNickname() + " due to error.");
                            }
                        }
                    }

                    if (!pairsToTerminateAtSource.isEmpty())
                    {
                        Log.debug(this, METHOD, "Terminating " + pairsToTerminateAtSource.size() + " pairs at the source...");
                        hwTerminatePairs(pairsToTerminateAtSource, true, cmdDate);

                        for (PairExtended pEx : pairsToTerminateAtSource)
                        {
                            if (pEx.isNewMsgIDSuccess())
                            {
                                pairsToCreateMirrors.add(pEx);
                            }
                            else
                            {
                                Log.debug(this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() +
                                        ((pEx.getDirection()) ? "-> " : "<- ") + pEx.getTargetNickname() + " due to error.");
                            }
                        }
                    }

                    if (!pairsToCreateMirrors.isEmpty())
                    {
                        // The secondary volumes are unlocked before the defined pairs are started.
                        unlockSecondaryVolumes(pairsToCreateMirrors, cmdDate);
                        startDefinedPairs(pairsToCreateMirrors, cmdDate);
                    }
                }
                // Activate the suspended and re-created volume mirrors
                activateVolumeMirrors(pairsNotInCG, cmdDate);
            }

            else
            {
                Log.debug(this, METHOD, "All pairs are in the consistency group");
            }

            Log.exit(this, METHOD);
        }
        else
        {
            Log.exit(this, METHOD, "No pairs");
        }
    }

    /**
     * This method exists simply to make the code more readable by allowing
     * a method invocation instead of several statements.
     * @return CmdResult[]
     */
    protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult)
    {
        // The pair states are written to the database before the message is attached and the
        // results are assembled.
        updatePairsInDB(pairs);

        resultPack.setAdditionalMsg(cmdResult);
        return localCmdExit(pairs, resultPack);
    }

    /**
     * This method exists simply to make the code more readable by allowing
     * a method invocation instead of several statements.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> returnCmdFailedCol(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult)
    {
        updatePairsInDB(pairs);

        resultPack.setAdditionalMsg(cmdResult);
        return localCmdExitCol(pairs, resultPack);
    }

    /**
     * Collects the command results before returning them to Server.
     * @return CmdResult[]
     */
    protected CmdResult[] localCmdExit(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack);
        return msgsToReturn.toArray(new CmdResult[msgsToReturn.size()]);
    }

    /**
     * Collects the command results before returning them to Server.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> localCmdExitCol(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack);
        return msgsToReturn;
    }

    /**
     * Collects the command results of the result package and of the pairs.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> cmdExit(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        ArrayList<CmdResult> msgsToReturn = new ArrayList<>();
        // The results of the package come first, followed by the results for each pair.
        Collections.addAll(msgsToReturn, resultPack.cmdExit());
        Collections.addAll(msgsToReturn, ResultPackage.cmdExit(pairs, false, new ArrayList<>(), resultPack.getCmdDate()));

        return msgsToReturn;
    }

    @Override
    public CmdResult[] terminate(CmdFlags flags, String timestamp)
    throws ControlException
    {
        final String METHOD = "terminate";
        Log.entry(this, METHOD);

        try
        {
            // Parse the command date and fetch the pairs in the driver
            Date cmdDate = RMUtil.parseFormattedDate(timestamp);
            Collection<PairExtended> pairs = getPairsInDriver();

            // resultPack collects the command results
            ResultPackage resultPack = new ResultPackage(cmdDate);

            // Get a list of pairs in CG and pair by target state
            Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
            // The target available set is taken from the pair states as they are before any
            // hardware call in this command.
            Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available", pairsInCG);

            XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
            XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();

            // Pick up a changed consistency group name
            checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);

            // Terminate the pairs not in CG
            Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
            if (!pairsNotInCG.isEmpty())
            {
                // Do not deactivate non-existent pairs.
                // Non-existent pairs have "Defined" so for this
                // collection select all that are NOT in Defined state

                Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined", pairsNotInCG);

                if (!activePairs.isEmpty())
                {
                    CmdResult cmdResult = deactivateVolumeMirrors(activePairs, cmdDate);

                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Deactivating pairs not in Consistency Group failed");
                        // Every failure path stops at the first failed step. The pairs are still
                        // written to the database, and the failed result is added to the returned
                        // messages.
                        return returnCmdFailed(pairs, resultPack, cmdResult);
                    }
                }
            }
            else
            {
                Log.debug(this, METHOD, "All pairs are in the consistency group");
            }

            // Deactivate the consistency group mirror on the primary.
            //
            CommandResult deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!deactivateCGMirrorResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deactivating consistency group failed");
                return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
            }

            // Deactivate the secondary consistency group as well when pairs in the CG
            // are target available.
            //
            if (!targetAvailablePairsInCG.isEmpty())
            {
                // All pairs in the group are passed for the secondary group, not only the target
                // available ones.
                deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivSecondaryCG, cmdDate);
                if (!deactivateCGMirrorResult.isSuccessful())
                {
                    Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
                    return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
                }
            }

            // Delete the consistency group mirrors
            //
            CmdResult cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deleting the consistency group mirror failed");
                return returnCmdFailed(pairs, resultPack, cmdResult);
            }

            // This call reports only true or false. On failure the pairs are saved and their own
            // results are returned, with no extra message added.
            if (!deleteVolumeMirrors(pairsNotInCG, cmdDate))
            {
                updatePairsInDB(pairs);
                Log.exit(this, METHOD, "Attempt to delete the volume mirrors failed");
                return cmdExit(pairs, resultPack).toArray(new CmdResult[0]);
            }

            // The "Defined" filter is applied after the deletions, so it uses the pair states as
            // they stand at this point.
            Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined", pairs);
            unlockSecondaryVolumes(activePairs, cmdDate);
            updatePairsInDB(pairs);
            Log.exit(this, METHOD);
            // On success only the package results are returned; per-pair results are not added,
            // unlike on the failure paths.
            return resultPack.cmdExit();

        }
        catch (ControlException ce)
        {
            Log.exception(this, METHOD, ce);
            // A ControlException becomes a single result made from its message ID and inserts. The
            // pairs are not written to the database on this path.
            CmdResult[] cmdResults = new CmdResult[]
                    {
                        new CmdResult(ce.getMessageID(), ce.getInserts())
                    };
            return cmdResults;
        }
    }

    /**
     * Compares the XIVConsistencyGroup passed in against the one on the XIV.  If the
     * name has changed on the XIV then set the new name to the XIVConsistencyGroup object.
     *
     * @param xivConsistencyGroup The XIVConsistencyGroup object.
     * @param xivSecondaryCG The secondary XIVConsistencyGroup object.
     *
     * @throws ControlException
     */
    protected void checkCGNameChange(XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG)
    throws ControlException
    {
        String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
        // The secondary name is looked up again only when the primary name changed. This method
        // expects a non-null name for the primary group.
        if (!primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
        {
            xivConsistencyGroup.setCGroupName(primaryGroup);
            String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
            xivSecondaryCG.setCGroupName(secondaryGroup);
        }
    }

    @Override
    public SequenceSpecifics getSequenceSpecifics()
    throws ControlException
    {
        final String METHOD = "getSequenceSpecifics";
        Log.entry(this, METHOD);

        try
        {
            // The finally block logs the exit even when one of the getters throws.
            return new XIVSequenceSpecifics(getRole1BoxID(), getRole2BoxID(), getRole1Pool(), getRole2Pool());
        }
        finally
        {
            Log.exit(this, METHOD);
        }
    }

    /**
     * Ask the hardware for a snapshot of the states of the provided set of pairs
     * in the direction of the current sequence.
     * Only the pairs in the provided set will be returned.
     * @param pairs The pairs to query.
     * @return The pairs mapped to their relationship info.
     */
    public <P extends PairLocal> Map<P, XIVContinuousRelationship> hwQueryPairs(Collection<P> pairs)
    {
        // The direction of the current sequence decides which side is queried as the source.
        return hwQueryPairsByDirection(pairs, getSequenceDirection());
    }

    /**
     * Ask the hardware for a snapshot of the states of the provided set of pairs
     * by particular direction. Only the pairs in the provided set will be
     * returned!
     * @param pairs The pairs to query.
     * @param direction The pair direction by which to query (true = S->T, false = T->S)
     * @return The pairs mapped to their relationship info.
     */
    public <P extends PairLocal> Map<P, XIVContinuousRelationship> hwQueryPairsByDirection(Collection<P> pairs, boolean direction)
    {
        final String METHOD = "hwQueryPairsByDirection";
        Log.entry(this, METHOD, direction);

        // Build lists for RC query
        List<XIVVolumeIdentification> sources = new ArrayList<>(pairs.size());
        List<XIVVolumeIdentification> targets = new ArrayList<>(pairs.size());

        // Build pairs by concatenated IDs for trivial retrieval from result.
        Map<String, P> pairsByKey = new HashMap<>();

        for (P p : pairs)
        {
            XIVVolumeIdentification source = null;
            XIVVolumeIdentification target = null;
            try
            {
                // A pair whose volume identification cannot be built is logged and skipped. It
                // gets no entry in the lists or the key map, so it never appears in the result.
                source = new XIVVolumeIdentification(p.getSourceID(), p.getSourceNickname()) ;
                target = new XIVVolumeIdentification(p.getTargetID(), p.getTargetNickname());

                if (direction)
                {
                    sources.add(source);
                    targets.add(target);
                    // The key is the source ID followed directly by the target ID, in query order.
                    // With direction false the target ID comes first, so the key matches the
                    // source and target the hardware reports back. For example, source "A" and
                    // target "B" give key "AB" when direction is true and "BA" when it is false.
                    pairsByKey.put(p.getSourceID() + p.getTargetID(), p);
                    Log.debug(this, METHOD, "Querying with source = " + source + " and target = " + target);
                }
                else
                {
                    sources.add(target);
                    targets.add(source);
                    pairsByKey.put(p.getTargetID() + p.getSourceID(), p);
                    Log.debug(this, METHOD, "Querying with source = " + target + " and target = " + source);
                }
            }
            catch (VolumeBuildException e)
            {
                Log.exception(this, METHOD, e);
            }
        }

        // Role 1 is queried for direction true and role 2 for direction false.
        String boxSerial = (direction) ? XIVMMHelper.getRole1Serial(getDriverName()) : XIVMMHelper.getRole2Serial(getDriverName());
        Log.debug(this, METHOD, "Box serial is: "+boxSerial);

        IXIVHardwareClient client = getHWClientBySerial(boxSerial);

        RelationshipResult relationshipResult = client.queryRemoteCopyRelationships(
                sources.toArray(new XIVVolumeIdentification[pairs.size()]), targets.toArray(new XIVVolumeIdentification[pairs.size()]));

        Map<P, XIVContinuousRelationship> relationshipMap = new HashMap<>(pairs.size());

        Log.debug(this, METHOD, relationshipResult.getMsgKey());

        // A failed query returns an empty map, not an exception.
        if (relationshipResult.isSuccessful())
        {
            Relationship[] relationships = relationshipResult.getTheRelationships();
            for (Relationship r : relationships)
            {
                String source = r.getSource().getElementID().toString();
                String target = r.getTarget().getElementID().toString();

                // lookup pair
                P pEx = pairsByKey.get(source + target);
                // Relationships that match no requested key are ignored. A pair with no returned
                // relationship is absent from the map.
                if (pEx != null)
                {
                    // Every relationship from this client is cast to XIVContinuousRelationship.
                    relationshipMap.put(pEx, (XIVContinuousRelationship) r);
                }
            }
        }

        Log.exit(this, METHOD);
        return relationshipMap;

    }

    @Override
    public Collection<CmdResult> destroy()
    {
        final String METHOD = "destroy";
        Log.entry(this, METHOD);

        // Set the command date
        Date cmdDate = new Date();

        // Get the pairs in the driver and the consistency groups
        ResultPackage resultPack = new ResultPackage(cmdDate);
        Collection<PairExtended> pairs = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
        Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available", pairsInCG);

        XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
        XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
        // With no primary group the method returns an empty list at once. No pair is removed and
        // nothing is written to the database.
        if (xivConsistencyGroup == null)
        {
            Log.exit(this, METHOD, "CG does not exist.");
            return new ArrayList<>();
        }
        try
        {
            // Compare the names
            String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
            // A null name from the storage system leaves both group names as they are.
            if ((primaryGroup != null) && !primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
            {
                xivConsistencyGroup.setCGroupName(primaryGroup);
                String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
                xivSecondaryCG.setCGroupName(secondaryGroup);
            }

            // Remove the pairs from the CG on the primary, then on the secondary.
            CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Removing volumes on primary storage system failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // The primary group object is also passed for the removal on the secondary side.
            cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Removing volumes on secondary storage system failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Deactivate the consistency groups
            cmdResult = deactivateConsistencyGroupMirrors(pairsInCG, targetAvailablePairsInCG, xivConsistencyGroup, xivSecondaryCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD);
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Delete the consistency group mirrors
            //
            cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deleting consistency group mirror failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Delete the consistency groups from the storage systems.
            if (xivConsistencyGroup != null)
            {
                CommandResult commandResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
                if (!commandResult.isSuccessful())
                {
                   Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
                   return returnCmdFailedCol(pairs, resultPack, commandResult);
                }
            }

            if (xivSecondaryCG != null)
            {
                cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
                if (!cmdResult.isSuccessful())
                {
                   Log.exit(this, METHOD, "Deleting Consistency Group on seconday storage system failed");
                   return returnCmdFailedCol(pairs, resultPack, cmdResult);
                }
            }
        }
        catch (ControlException e)
        {
            Log.exception(this, METHOD, e);
            // Unlike terminate, a ControlException here is reported with message IWNH9999E, using
            // the exception text and "destroy" as inserts. The pairs are still written to the
            // database.
            CmdResult cmdResult = new CmdResult();
            cmdResult.setMsgKey("IWNH9999E");
            cmdResult.setInserts(new String[]
                    {
                        e.getMessage(), "destroy"
                    });
            return returnCmdFailedCol(pairs, resultPack, cmdResult);
        }
        // A full success returns an empty list, and the package results are not used.
        return new ArrayList<CmdResult>();
    }

    /**
     * Deactivates the consistency group for both the primary and secondary
     * sides.
     *
     * @return A CmdResult
     * @throws ControlException
     */
    private CmdResult deactivateConsistencyGroupMirrors(Collection<PairExtended> pairsInCG, Collection<PairExtended> targetAvailablePairsInCG,
            XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG, Date cmdDate)
    throws ControlException
    {
        final String METHOD = "deactivateConsistencyGroupMirrors";
        Log.entry(this, METHOD);

        CmdResult cmdResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate);
        if (!cmdResult.isSuccessful())
        {
            Log.exit(this, METHOD, "Deactivating consistency group on primary storage system failed");
            return cmdResult;
        }

        // The secondary group is deactivated only when some grouped pairs are target available,
        // and only those pairs are passed. Otherwise the primary result is returned.
        if (!targetAvailablePairsInCG.isEmpty())
        {
            cmdResult = deactivateConsistencyGroupMirror(targetAvailablePairsInCG, xivSecondaryCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deactivating consistency group on secondary storage system failed");
                return cmdResult;
            }
        }
        return cmdResult;
    }

}
