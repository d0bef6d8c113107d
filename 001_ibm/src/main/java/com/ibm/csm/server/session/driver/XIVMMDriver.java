package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.server.session.driver.internal.xiv.MetroMirrorAssimilationLogic;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *  This class fulfills Metro Mirror commands for XIV storage systems.
 *
 *  This class performs the Metro Mirror commands requested by the client and returns a result.
 *
 *   For more information please see the XIVRemoteCopyDriver class.
 *
 */
public class XIVMMDriver extends XIVRemoteCopyDriver implements MMInterface {
    /**
     * The unique id used to define a version of this class.  Please check if it is truly necessary to
     * recompile everything depending on this class.  The rule of thumb is if a loaded instance of this
     * class can function properly with an instance of itself recompiled for a different version then this
     * ID should stay the same.  And if it cannot function properly then you must change this value.
     */
    private static final long serialVersionUID = 1L;

    public XIVMMDriver(String driverName, String sessionName, String sequenceName) {
        super(driverName, sessionName, sequenceName);
    }
    
    @Override
    protected boolean isMirrorPrepared( XIVMirror mirror ) {
    	        // A mirror counts as prepared only when its sync state is Synchronized or
    	        // Consistent and it is both active and connected; failing any one of these means
    	        // not prepared.
    	        return (mirror.getSyncState() == XIVSyncState.Synchronized || mirror.getSyncState() == XIVSyncState.Consistent) &&
                mirror.isActive() && mirror.isConnected();
    }
    
    @Override
    protected boolean isPairReadyToAddToCG( PairExtended pair, XIVContinuousRelationship relationship ) {
    	    // Either the stored state or the pending new state may be "Preparing", and the
    	    // relationship's source state must also be exactly 2.
    	    return ("Preparing".equals(pair.getState()) || "Preparing".equals(pair.getNewState())) &&
        	relationship.getSourceState() == 2;
    }
    
    /**
     * Determine if an error from adding a pair to the consistency group can be ignored.
     * This is the case when the local peer is not master or the consistency group and the mirror
     * have mismatching roles, and the pair runs in a direction other than the sequence direction.
     * 
     * @param pairResult the command result from the hardware
     * @param pEx the pair that was added
     * @return true if we can ignore this error 
     */
    @Override
    protected boolean ignoreErrorOnAddToConsistencyGroup( CommandResult pairResult, PairExtended pEx ) {
        // Both conditions must hold: one of the two return codes and a pair direction different
        // from the sequence direction. The same codes on a pair that runs in the sequence
        // direction remain errors.
        return ("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()) ||
        		"CONS_GROUP_MIRROR_ROLE_MISMATCH".equals(pairResult.getStringReturnCode())) &&
                pEx.getDirection() != getSequenceDirection();
    }
    
    @Override
    public CmdResult[] setOptions() throws ControlException {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }
    
    @Override
    public CmdResult[] start( CmdFlags flags, String timestamp ) 
    throws ControlException {
        // Order: check unknown pairs, create or update both consistency groups, create the group
        // mirror, start it, then start pairs by state. Each failure returns early and skips the
        // database update.
        final String METHOD = "start";
        Log.entry(this, METHOD);
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        Collection<PairExtended> pairs = getPairsInDriver();
        ResultPackage resultPack = new ResultPackage(cmdDate);
        
        Collection<PairExtended> unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
        
        // The state check runs only when some pair is Unknown. Pairs are then re-read so later
        // steps see the refreshed states. Pairs still Unknown get IWNR2053W, but the start
        // continues.
        if ( !unknownPairs.isEmpty() ) {
            Log.debug(this, METHOD, "There are unknown pairs, running state check");
            stateCheck();
            // now re-synch pairs and unknown pairs.
            pairs = getPairsInDriver();
            unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
            // Now set all still unknown pairs to IWNR2053W
            for (PairExtended pair : unknownPairs ) {
                pair.setNewMsgID("IWNR2053W", cmdDate);
            }
        }
        
        // The primary group is handled before the secondary. A ControlException from either fails
        // every pair with the exception's message before any mirror is created.
        try {
            createOrUpdatePrimaryCG(resultPack);
            createOrUpdateSecondaryCG(resultPack);
        } catch (ControlException controlEx) {
            Log.exception( this, METHOD, controlEx );
            Log.exit(this, METHOD);
            return returnCmdFailed( pairs, resultPack, new CmdResult(controlEx.getMessageID(), controlEx.getInserts()) );
        }
        
        // The group mirror must exist before it can be started. On failure, only pairs in the
        // consistency group receive the hardware return code.
        CommandResult createCGMirrorResult = createConsistencyGroupMirror();
        if ( !createCGMirrorResult.isSuccessful()){
            String hwReturnCode = createCGMirrorResult.getStringReturnCode();
            PairCollections.setHardwareErrorMessageOnPairs( PairCollections.getPairsInCG( pairs ), hwReturnCode, cmdDate );
            Log.exit( this, "start", "Failed to create cg mirror");
            return returnCmdFailed( pairs, resultPack, createCGMirrorResult );
        }
        
        CommandResult startCGMirrorResult = startConsistencyGroupMirror( pairs, cmdDate );
        if ( !startCGMirrorResult.isSuccessful() ) {
            String hwReturnCode = startCGMirrorResult.getStringReturnCode();
            PairCollections.setHardwareErrorMessageOnPairs( PairCollections.getPairsInCG( pairs ), hwReturnCode, cmdDate );
            Log.exit( this, "start", "Failed to start cg mirror");
            return returnCmdFailed( pairs, resultPack, startCGMirrorResult );
        }
        
        // Only pairs in the Defined, Target Available and Suspended states are started here; pairs
        // in other states are left as they are.
        Map<String, Collection<PairExtended>> pairsByState = PairCollections.getMapOfPairsByState(pairs);
        
        startDefinedPairs( pairsByState.get("Defined"), cmdDate );
        startTargetAvailableOrSuspendedPairs( pairsByState.get("Target Available"), cmdDate );
        startTargetAvailableOrSuspendedPairs( pairsByState.get("Suspended"), cmdDate );
        // Pair states are persisted only when every step above has succeeded.
        updatePairsInDB(pairs);
        CmdResult[] results = localCmdExit( pairs, resultPack );
        Log.exit(this, "start", Arrays.toString(results));
        return results;
    }
    
    /**
     * Create the consistency group mirror with the given CGs at each side.
     * 
     * @return the result of the command to the primary hardware
     */
    protected CommandResult createConsistencyGroupMirror() throws ControlException {
        final String METHOD = "createConsistencyGroupMirror";
        
        Log.entry(this, METHOD);
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
        String secondaryBoxName = getSecondaryBoxName();
        
        CommandResult result = primaryClient.createConsistencyGroupMirror(primaryGroup.getCGroupName(), secondaryGroup.getCGroupName(), secondaryBoxName);
        
        // An existing mirror is accepted: the message key is replaced with IWNH1000I and no pair
        // gets an error message.
        if ("CONS_GROUP_HAS_MIRROR".equalsIgnoreCase(result.getStringReturnCode())) {
            Log.debug(this, "createConsistencyGroupMirror", "Consistency group mirror already exists.");
            // The mirror exists but we accept this, don't set any pairs as a result.
            result.setMsgKey("IWNH1000I");
        } else if ("CONS_GROUP_NOT_EMPTY".equalsIgnoreCase(result.getStringReturnCode()) ||
        		   "REMOTE_CONS_GROUP_NOT_EMPTY".equalsIgnoreCase(result.getStringReturnCode())) {
            // we need to remove the volumes from the CGroup before the mirror can be created.
            Log.debug(this, "createConsistencyGroupMirror", "Consistency group has volumes in it. Remove the volumes.");
            // Every pair in the driver is removed, not just those in the group, first from the
            // primary group, then from the secondary, and then the secondary volumes are unlocked.
            // Creation is retried only once, and only if all three succeed. Otherwise the original
            // not-empty result is returned, not the removal failure.
            Collection<PairExtended> allPairsInDriver = getPairsInDriver();
            CmdResult r = removeVolumesFromCG(allPairsInDriver, primaryGroup, new Date());
            Log.debug(this, "createConsistencyGroupMirror", "Result of removing volumes from primary cg: " + r);
            if (r.isSuccessful()) {
                r = removeVolumesFromSecondaryCG(allPairsInDriver, secondaryGroup, new Date());
                Log.debug(this, "createConsistencyGroupMirror", "Result of removing volumes from secondary cg: " + r);
                if (r.isSuccessful()) {
                    r = unlockSecondaryVolumes(allPairsInDriver, new Date());
                    Log.debug(this, "createConsistencyGroupMirror", "Result of unlocking volumes on secondary: " + r);
                }
                // If the secondary removal failed, r still holds that failure, so the unlock and
                // the retry are both skipped.
                if (r.isSuccessful()) {
                   Log.debug(this, "createConsistencyGroupMirror", "Removing from both cgs now complete, need to re-drive creation of mirror");
                    result = primaryClient.createConsistencyGroupMirror(primaryGroup.getCGroupName(), secondaryGroup.getCGroupName(), secondaryBoxName);
                }
            }
        }
        Log.exit(this, METHOD, result);
        return result;
    }

    /**
     * For Metro Mirror freeze and stop is the same.
     */
    @Override
    public CmdResult[] stop( CmdFlags flags, String timestamp ) throws ControlException { 
        // Stop and freeze are the same operation for Metro Mirror.
        return freeze(flags, timestamp);
    }
    
    /**
     *  Does nothing and returns an empty result array.
     */
    @Override
    public CmdResult[] thaw( CmdFlags flags, String timestamp ) throws ControlException {
        return new CmdResult[0];
    }
    
    @Override
    public CommandResult hwCreatePairs( List<String> sources, List<String> targets, String targetBoxName) throws ControlException {
        final String METHOD = "hwCreatePairs";
        Log.entry(this, METHOD, getPairTraceString(sources, targets), "TargetBox=" + targetBoxName);
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        // Volume mirrors are always created through the primary client; targetBoxName names the
        // remote system.
        CommandResult result = primaryClient.createVolumeMirrors(sources, targets, targetBoxName);
        Log.exit(this, METHOD, result.getMsgKey());
        return result;
    }
    
    @Override
    protected AbstractAssimilationLogic getAssimilationLogic() {
        // A new logic instance is built on each call.
        return new MetroMirrorAssimilationLogic( this );
    }
    
    @Override
    public CmdResult[] terminate( CmdFlags flags, String timestamp ) throws ControlException {
        final String METHOD = "terminate";
        Log.entry(this, METHOD);
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        ResultPackage resultPack = new ResultPackage(cmdDate);
        
        // The superclass terminate runs first. If any of its results is unsuccessful, those
        // results are returned unchanged and the consistency groups are left in place.
        CmdResult[] results = super.terminate(flags, timestamp);
        for ( CmdResult result : results ) {
            if ( !result.isSuccessful() ) {
                return results;
            }
        }

        Collection<PairExtended> pairs = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
        XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
        XIVConsistencyGroup xivSecondaryCG =  getSecondaryConsistencyGroup();

        checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
        // Order: remove from the primary group, remove from the secondary group, delete the
        // primary group, then delete the secondary group. Any failure stops the sequence at that
        // step.
        CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup, cmdDate);
        if (!cmdResult.isSuccessful()) {
            Log.exit( this, METHOD, "Removing pairs from Consistency Group failed" );
            return returnCmdFailed( pairs, resultPack, cmdResult );
        }
        CommandResult commandResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG, cmdDate);
        if (!commandResult.isSuccessful()) {
            // If the secondary group is a slave, make it master, delete the mirror and retry the removal
            CommandResult firstPairResult = commandResult.getTheResults()[0];
            
            // Any code other than CONS_GROUP_IS_SLAVE fails the terminate immediately.
            if(!"CONS_GROUP_IS_SLAVE".equals(firstPairResult.getStringReturnCode())) {
                Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
                return returnCmdFailed(pairs, resultPack, commandResult);
            } else {
                // change role to master on secondary
                IXIVHardwareClient secondaryClient = getSecondaryHWClient();
                // Recovery: make the secondary group master, delete the group mirrors, then retry
                // the secondary removal once.
                cmdResult = secondaryClient.changeConsistencyGroupMirrorRole(xivSecondaryCG.getCGroupName(), XIVMirrorRole.Master);
                if (!cmdResult.isSuccessful()) {
                    Log.exit( this, METHOD, "Changing role on Secondary Consistency Group failed" );
                    return returnCmdFailed( pairs, resultPack, cmdResult );
                }
                
                // delete cg mirror
                cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
                if (!cmdResult.isSuccessful()) {
                    Log.exit( this, METHOD, "Deleting consistency group mirror failed" );
                    return returnCmdFailed( pairs, resultPack, cmdResult );
                }
               
                // Then re-issue
                cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG, cmdDate);
                if (!cmdResult.isSuccessful()) {
                	Log.exit( this, METHOD, "Removing pairs from Secondary Consistency Group failed" );
                	return returnCmdFailed( pairs, resultPack, cmdResult );
                }
            }
        }
        
        cmdResult = deletePrimaryConsistencyGroup( xivConsistencyGroup, cmdDate );
        if (!cmdResult.isSuccessful()) {
            Log.exit( this, METHOD, "Deleting Consistency Group on primary storage system failed" );
            return returnCmdFailed( pairs, resultPack, cmdResult );
        }
        
        cmdResult = deleteSecondaryConsistencyGroup( xivSecondaryCG, cmdDate );
        if (!cmdResult.isSuccessful()) {
            Log.exit( this, METHOD, "Deleting Consistency Group on secondary storage system failed" );
            return returnCmdFailed( pairs, resultPack, cmdResult );
        }
        
        // The returned results come from this method's own package; the superclass results are not
        // included.
        updatePairsInDB(pairs);
        
        Log.exit(this, METHOD);
        return resultPack.cmdExit();
    }

    @Override
    public Collection<CmdResult> setUserDefinedCGName( String cgName ) throws ControlException {
        // Returns null, not an empty collection.
        return null;
    }

}
