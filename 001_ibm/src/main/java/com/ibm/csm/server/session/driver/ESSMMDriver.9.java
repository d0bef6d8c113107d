package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSSuspendedPairAssimilationResult;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The <code>ESSMMDriver</code> drives the PPRC copy relationships of the ESS hardware.
 */
public class ESSMMDriver extends ESSBaseDriver
implements MMInterface {
    private static final String NEWLINE = System.getProperty("line.separator");

	
    /**
     * This <code>assimilatePairs</code> method will attempt to take pairs that already exist at the hardware into the session.
     * <p>
     * The pairs are queried at the source and at the target.
     * <ol>
     * <li>pairs in a "Defined" state at the source can not be assumed (they are force terminated if the force terminate option is set)</li>
     * <li>pairs in a "SUSPENDED" state at the source are handed to <code>assumeSuspendedPairs</code></li>
     * <li>pairs that are not "DUPLEX" or "SYNCHRONIZING" at the source can not be assumed (they are force terminated if the force terminate option is set)</li>
     * <li>pairs that are "DUPLEX" or "SYNCHRONIZING" at the source but do not exist at the target are stopped and then handled as suspended pairs</li>
     * <li>all other pairs are assumed</li>
     * </ol>
     * <p><b>POST-Conditions:</b>
     * <ol>
     * <li>Assumed pairs will have a new state of either "Preparing" or "Prepared"</li>
     * </ol>
     * @see <code>assumeSuspendedPairs</code> for details on processing SUSPENDED pairs that might exist at the hardware already
     */
    private boolean assimilatePairs(Collection<PairExtended> pairsInExistingHWRel, boolean sequenceDirection, Date cmdTime, CmdFlags flags, String successMsg) {
        final String METHOD = "assimilatePairs";
        entry(this,METHOD);

        // build up a collection of pairs that can be assimilated into the continuous solution
        boolean didOnePairEstablish = false;
        // The command time is formatted once and passed as the timestamp to every hardware command
        // below.
        String strTime = RMUtil.getFormattedDate(cmdTime);

        // query the hardware to see what we think we can assume
        Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(true, sequenceDirection, pairsInExistingHWRel, true);
        Hashtable<PairExtended, Relationship> queryTargetResults = hwQueryPairs(false, sequenceDirection, pairsInExistingHWRel, true);
        
        // This option governs source "Defined" pairs, pairs not DUPLEX or SYNCHRONIZING, and the
        // pairs the suspended step returns for force termination.
        boolean forceTerminatePairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.FORCE_TERM_F12_PAIRS)){
        	trace(this,METHOD,"Force terminate pairs flag was passed in...terminate the pairs if we can not assimilate them");
        	forceTerminatePairs = true;
        }
        ArrayList<PairExtended> pairstoForceTerm = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> pairstoTurnOnIR = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> pairstoStop = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>();
        
        // go through the pairs and see what can be assumed
        for (PairExtended pEx : pairsInExistingHWRel){
        	Relationship rel = queryResults.get(pEx);
        	// A pair without a source result is skipped entirely. It is not force terminated even
        	// if the option is set.
        	if (rel == null){
        		trace(this,METHOD,"No results for this pair "+pEx.getSourceID());
        		continue;
        	}
        	Relationship tgtrel = queryTargetResults.get(pEx);
        	String hwPairState = rel.getPairState();
        	
        	// can not assume it means there are existing relationships....
        	if (hwPairState.equals("Defined")){
            	if (forceTerminatePairs){
            		pairstoForceTerm.add(pEx);
            	}else{
            		trace(this,METHOD,"Cannot assume this pair because it must be in a different relationship. "+pEx.getSourceID());
            	}
            	
        		
        	// can be considered for assimilation	
        	}else if (hwPairState.equals("SUSPENDED")){
            	trace(this,METHOD,"Pair is suspended, will attempt to assimilate suspended pair. "+pEx.getSourceID());
            	suspendedPairs.add(pEx);
            	// The out-of-sync count reported at the source is recorded with the current time
            	// before the suspended pair is processed.
            	PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID() , pEx.getSessionName());
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System.currentTimeMillis());
            	
        	}else if (!(hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) || ((tgtrel != null) && (!"Defined".equals(tgtrel.getPairState())))){
        		// not DUPLEX or SYNCHRONIZING, so the pair can not be assumed
        		if (!(hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING"))){
            		if (forceTerminatePairs){
                		pairstoForceTerm.add(pEx);
                	}else{
                		trace(this, "assumePairs","Cannot assume this pair because its not SYNC or DUP. "+pEx.getSourceID());
                	}
        			
        		// can assume this pair
        		}else {
        			didOnePairEstablish = true;
        			PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID() , pEx.getSessionName());
					pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System.currentTimeMillis());

					// Pairs assumed with this option are re-established with incremental resync
					// after all pairs are sorted.
					if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT)){
						pairstoTurnOnIR.add(pEx);
					}
					// DUPLEX is assumed as consistent "Prepared". SYNCHRONIZING becomes
					// "Preparing" with a pending state of DUPLEX and is not yet consistent.
					if (hwPairState.equals("DUPLEX")){
						trace(this,METHOD,"This pair is being assumed as Prepared. "+pEx.getSourceID());
						pEx.setNewState("Prepared");
						pEx.setNewPendingState("");
						pEx.setNewDirection(sequenceDirection);
			    		pEx.setNewIsConsistent(true);
			    		pEx.setNewIsShadowing(true);
			    		pEx.setNewIsNew(false);
			    		pEx.setNewMsgID(successMsg, cmdTime);

					}else{
						trace(this,METHOD,"This pair is being assumed as Preparing. "+pEx.getSourceID());
						pEx.setNewState("Preparing");
						pEx.setNewPendingState("DUPLEX");
						pEx.setNewDirection(sequenceDirection);
						pEx.setNewIsConsistent(false);
			    		pEx.setNewIsShadowing(true);
			    		pEx.setNewIsNew(false);
			    		pEx.setNewMsgID(successMsg, cmdTime);
					}
        		}
        		
        	// active at the source but not at the target
        	}else {
        		trace(this,METHOD,"Pair is preparing/prepared at the source but does not appear to exist at the target...so might be failed over");
        		pairstoStop.add(pEx);
        	}
        }
        
        if (!pairstoStop.isEmpty()){
        	trace(this,METHOD,"stop pairs that may be failed over at tgt but still active at source");
        	try {
				stop(pairstoStop, ContinuousCmdOption.getCmdFlagsWithNoOptions(), strTime);
				// Only pairs whose stop succeeded go on as suspended. A pair whose stop failed
				// drops out of assimilation and is not force terminated.
				for(PairExtended pEx:pairstoStop){
					if (pEx.isNewMsgIDSuccess()){
						suspendedPairs.add(pEx);
					}
				}
			} catch (ControlException e) {
				Log.exception(this,METHOD, e);
			}
        }
        
        // process all the suspended pairs...
        ESSSuspendedPairAssimilationResult eSSSuspendedPairAssimilationResult = assumeSuspendedPairs(suspendedPairs, sequenceDirection, flags, cmdTime, queryTargetResults);
        
        // get all the pairs from the suspended jawn that are able to be assumed...
        didOnePairEstablish |= eSSSuspendedPairAssimilationResult.didOnePairEstablish();
        pairstoTurnOnIR.addAll(eSSSuspendedPairAssimilationResult.getPairsForIncrementalResync());
        // Force terminate candidates from the suspended step are taken only when the option is
        // set.
        if (forceTerminatePairs){
        	pairstoForceTerm.addAll(eSSSuspendedPairAssimilationResult.getPairsToForceTerminate());
        }
        
        // re-establish the assimilated pairs with incremental resync...
        if (!pairstoTurnOnIR.isEmpty()) {
        	trace(this,METHOD,"some pairs are getting assimilated but the IR bit is set...so we'll reestablish with IR to be safe");
            try {
                PPRCFlags hwFlags = buildHWFlags(1, flags);
                if (hwFlags.hasOption(7)){
                	hwFlags.removeOption(7);
            	}
                // Directly assumed pairs and suspended pairs marked for resync are re-established
                // together. A ControlException is only logged, and the assumed states already set
                // stay in place.
                copyCmd(sequenceDirection,pairstoTurnOnIR,"DUPLEX",hwFlags, "IWNR2011I",strTime);

            } catch (ControlException e) {
            	Log.exception(this,"exception", e);
            }
        }
        
        // now if there are pairs that need to be forced to go away, we'll do it here...
    	if (!pairstoForceTerm.isEmpty()){
    		trace(this,METHOD,"there are pairs to force terminate because assimilation failed and force terminate option was set");
    		terminateAndRestartNormalPair(sequenceDirection, pairstoForceTerm, flags,strTime);
    	}
    	
        exit(this,METHOD,didOnePairEstablish);
        return didOnePairEstablish;
    }
    
    // terminates the pairs in both directions and then starts them again
    private boolean terminateAndRestartNormalPair(boolean sequenceDirection, Collection<PairExtended> pairs, CmdFlags flags, String timestamp){
        final String METHOD = "terminateAndRestartNormalPair";
        entry(this,METHOD);

        boolean didAtLeastOnEstablish = false;

        try {
			
			// The pairs are terminated in the reverse direction and then the forward one, so any
			// relationship they hold either way is cleared before the restart. A ControlException
			// from either terminate skips the restart, and false is returned.
			terminateBasic(!sequenceDirection,pairs,"IWNR2013I", timestamp, new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));
			terminateBasic(sequenceDirection, pairs, "IWNR2013I", timestamp, new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));
			trace(this, METHOD, "now try to restart the pairs again");
			// The option is added to the flags passed in and stays set after this method returns.
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			didAtLeastOnEstablish =  startNormalPairs(sequenceDirection, pairs, timestamp, flags);
			
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
		}

        
        exit(this,METHOD,didAtLeastOnEstablish);
        return didAtLeastOnEstablish;
        
    }
    
    /**
     * This <code>assumeSuspendedPairs</code> method will attempt to take pairs which are suspended at the source into the session.
     * The state of the pairs at the secondary is queried first.
     * <p>
     * The way we can assume these pairs is to decide if the pair needs to be "failed back" or just "resync'd".
     * <ol>
     * <li>if the secondary has a state other than "Defined" => pair goes to Suspended so it can be resynchronized</li>
     * <li>if the secondary has no result or is "Defined", the former secondary is queried as a primary:
     * if it has a state other than "Defined" => pair goes to Target Available so we can do a failback, otherwise the pair is not touched</li>
     * </ol>
     * <p><b>Prereq's:</b>
     * <ol>
     * <li>assume that all pairs in the collection have source and targets LSS's which are correct IDs & exist</li>
     * <li>assume that the LSS and SSID is correct for all pairs</li>
     * </ol>
     */
    protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(Collection<PairExtended> suspendedPairs, boolean sequenceDirection, CmdFlags flags, Date cmdTime) {
        final String METHOD = "assumeSuspendedPairs(doTgtquery)";
        entry(this,METHOD);
        // An empty collection returns an empty result without querying the hardware.
        if (suspendedPairs.isEmpty()){
        	exit(this,METHOD,"No suspended pairs");
        	return new ESSSuspendedPairAssimilationResult();
        }
        // This overload does the target query itself. The five-argument form accepts results
        // already fetched.
        Map<PairExtended, Relationship> secondaryState = hwQueryPairs(false, sequenceDirection, suspendedPairs); // query the hardware target side for these pairs...
        return assumeSuspendedPairs(suspendedPairs,sequenceDirection,flags,cmdTime,secondaryState);
    }
    
    protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(Collection<PairExtended> suspendedPairs, boolean sequenceDirection, CmdFlags flags, Date cmdTime, Map<PairExtended, Relationship> secondaryState) {
        final String METHOD = "assumeSuspendedPairs";
        entry(this,METHOD);
        ESSSuspendedPairAssimilationResult result = new ESSSuspendedPairAssimilationResult();
        
        // An empty collection returns an empty result with no hardware command issued.
        if (suspendedPairs.isEmpty()){
        	exit(this,METHOD,"No suspended pairs");
        	return result;
        }
        
        ArrayList<PairExtended> checkFailedoverPairs = new ArrayList<PairExtended>();
        ArrayList<PairExtended> pairsToResume = new ArrayList<PairExtended>();
        ArrayList<PairExtended> pairsToFailback = new ArrayList<PairExtended>();
        
        for (PairExtended pEx : suspendedPairs){
            // Entries in secondaryState must be ESSContinuousRelationship, or this cast throws.
            ESSContinuousRelationship rel = (ESSContinuousRelationship)secondaryState.get(pEx);
        	if (rel == null){
        		trace(this,METHOD,"Adding "+pEx.getSourceID()+" to check failed over pairs list.");
        		checkFailedoverPairs.add(pEx);
        	}else {
            	// get state at secondary
        		String secondaryHwState = rel.getPairState();
	        	if ("Defined".equals(secondaryHwState)){
	        		trace(this,METHOD,pEx.getSourceID()+" has a secondary state of none. Adding to failed over list");
	        		checkFailedoverPairs.add(pEx);
	        	}else{
	        		trace(this,METHOD,"Will attempt to assume this pair as SUSPENDED. "+pEx.getSourceID());
	        		pEx.setNewState("Suspended");
	        		pEx.setNewPendingState("");
	        		pEx.setNewIsShadowing(false);
	        		pEx.setNewIsConsistent(false);
	        		pEx.setNewDirection(sequenceDirection);
	        		pEx.setNewIsNew(false);
	        		
	        		pairsToResume.add(pEx);
	        	}
        	}
        }
        if (!checkFailedoverPairs.isEmpty()){
        	// query other hardware side.
        	Map <PairExtended, Relationship> secondariesPrimaryState = hwQueryPairs(true, !sequenceDirection, checkFailedoverPairs);
	        for (PairExtended pEx : checkFailedoverPairs){
	        	// get the state of the former secondary as a primary
	        	ESSContinuousRelationship rel = (ESSContinuousRelationship)secondariesPrimaryState.get(pEx);
	        	// A null result or "Defined" leaves the pair in no list. It is neither resumed,
	        	// failed back nor marked for force terminate here.
	        	if ((rel != null) && (!"Defined".equals(rel.getPairState()))){
	        		// failbackable odds...
	        		trace(this,METHOD,"Will attempt to assume this pair as TARGET_AVAILABLE. "+pEx.getSourceID());
	        		pEx.setNewState("Target Available");
	        		pEx.setNewPendingState("");
	        		pEx.setNewIsShadowing(false);
	        		pEx.setNewIsConsistent(false);
	        		pEx.setNewDirection(sequenceDirection);
	        		pEx.setNewIsNew(false);
	        		pairsToFailback.add(pEx);
	        	
	        	}else{
	        		trace(this,METHOD,"Cannot assume this pair because the source is SUSPENDED but the secondary is DEFINED. "+pEx.getSourceID());
	        	}
	        }
        }
        
        trace(this,METHOD,"Going to attempt to resynchronize "+pairsToResume.size()+" pairs and failback "+pairsToFailback.size()+" pairs");
        
        // process the pairs...
        try {
			// This option is added to the caller's flags object, not a copy. In assimilatePairs it
			// stays set for the later buildHWFlags and force terminate steps.
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			// Only resume and failback lists are passed. The other categories are empty for
			// suspended pairs.
			boolean didOnePairEstablish = processStartNoPaths(sequenceDirection, Collections.emptyList(), pairsToResume, pairsToFailback, flags, cmdTime, Collections.emptyList());
	        result.setOnePairEstablished(didOnePairEstablish);
	        // and now go through all the pairs and see what youre able to add in
	        if (didOnePairEstablish && flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT)){
	        	ArrayList<PairExtended> allSuspendedModifiedPairs = new ArrayList<PairExtended>();
	        	allSuspendedModifiedPairs.addAll(pairsToResume);
	        	allSuspendedModifiedPairs.addAll(pairsToFailback);
	        	for (PairExtended pEx : allSuspendedModifiedPairs){
					// don't turn on IR if establish failed
					if (pEx.isNewMsgIDSuccess()){
						result.markForIncrementalResync(pEx);
					}
				}
	        }
			
			
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
		}
        
		exit(this,METHOD);
		return result;
    }
    
    /**
     * Basic query for the PPRC for this ESS, issued to the source.
     * 
     * @see PairLocal
     * @see Relationship
     * @param direction   True = forward ; False = reverse
     * @param pairs       PairLocal objects for which to query
     * @return a Hashtable that maps from PairLocal to Relationship
     */
    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean direction, Collection<P> pairs) {
    	// This defaults to issuing the query to the source and expecting relationships not to be
    	// "Defined".
    	return hwQueryPairs(true, direction, pairs);
    }
    
    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean issueToSource, boolean direction, Collection<P> pairs) {
    	return hwQueryPairs(issueToSource, direction, pairs, false);
    }

    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean issueToSource, boolean direction, Collection<P> pairs, boolean expectedToBeDefined){
        final String METHOD = "hwQueryPairs";
        Hashtable<P, Relationship> resultTable = new Hashtable<P, Relationship>(pairs.size());
        Hashtable<String, P> pairTable = new Hashtable<String, P>();

        // The source and target may be on different ESS systems.
        // Depending on the direction, the order of the ESS systems
        // is either normal or reversed. Define source and target box, lss
        // and ssid to either be normal or reversed.
        String sBox;
        int sLSS;
        int sSSID;
        String tBox;
        int tLSS;
        int tSSID;
        // A reversed direction swaps box, LSS and SSID, and the loop below swaps the pair's IDs to
        // match. The query then treats the pair's target as the source.
        if (direction) {
            sBox = this.sourceBox;
            sLSS = this.sourceLSS;
            sSSID = this.sourceSSID;
            tBox = this.targetBox;
            tLSS = this.targetLSS;
            tSSID = this.targetSSID;
        } else {
            sBox = this.targetBox;
            sLSS = this.targetLSS;
            sSSID = this.targetSSID;
            tBox = this.sourceBox;
            tLSS = this.sourceLSS;
            tSSID = this.sourceSSID;
        }
        
        int increment = 0;
        int[] srcCCAs = new int[pairs.size()];
        int[] tgtCCAs = new int[pairs.size()];
        ESSVolumeIdentification[] srcVolIdents = new ESSVolumeIdentification[pairs.size()];
        ESSVolumeIdentification[] tgtVolIdents = new ESSVolumeIdentification[pairs.size()];
        for (P p : pairs) {
            String sID;
            String tID;
            if (direction) {
                sID = p.getSourceID();
                tID = p.getTargetID();
            } else {
                sID = p.getTargetID();
                tID = p.getSourceID();
            }
            try {
                // we create the VolIdents here because maybe it throws...
                int srcCCA = (new ESSVolumeIdentification(sID)).getVolumeID();
                int tgtCCA = (new ESSVolumeIdentification(tID)).getVolumeID();

                srcCCAs[increment] = srcCCA;
                tgtCCAs[increment] = tgtCCA;

                srcVolIdents[increment] = new ESSVolumeIdentification(sBox, sLSS, srcCCA);
                tgtVolIdents[increment] = new ESSVolumeIdentification(tBox, tLSS, tgtCCA);

                String mdmIDsource = ESSVolumeIdentification.buildElementIDFromKey(sID);
                String mdmIDtarget = ESSVolumeIdentification.buildElementIDFromKey(tID);
                // The key is the source element ID followed by the target element ID, so the
                // lookup below only matches a relationship whose source and target print the same
                // way. With a reversed direction the key is built from the swapped IDs as well.
                pairTable.put(mdmIDsource+mdmIDtarget, p);

                // This advances only after every step for the pair succeeds, so the slot of a
                // rejected pair is reused by the next one.
                increment++;

            } catch (VolumeBuildException vbe) {
                // a bogus volume, move on to next ID ... we're not adding in anything to the array table
                trace(this,METHOD,vbe.getMessage());
            }
        }  
        
        RelationshipResult relationshipResult;
        ESSManager essHardwareProxy = (ESSManager)hwGetProxy();
        // Queries not issued to the source use the LSS, SSID and CCA arrays, while source queries
        // use the volume identification arrays. Both pass the inverse of expectedToBeDefined.
        if (!issueToSource){
            relationshipResult = essHardwareProxy.queryPPRCRelationships(issueToSource, sBox, sLSS, sSSID, srcCCAs, 
                    tBox, tLSS, tSSID, tgtCCAs, !expectedToBeDefined);
        } else {
            trace(this,METHOD,"Query using ESSVolumeIdent arrays");
            relationshipResult = essHardwareProxy.queryPPRCRelationships(sBox, srcVolIdents, tgtVolIdents, !expectedToBeDefined);
        }        

        // NOW we can look at the answers
        if ((relationshipResult == null) || (relationshipResult.getTheRelationships() == null) || (relationshipResult.getTheRelationships().length == 0)){
            trace(this,METHOD,"Results from HW query was null or contained nothing.");
        }else {
            final Relationship[] relationships = relationshipResult.getTheRelationships();
            final RelationshipResult[] relResults = relationshipResult.getTheResults();
            // A size mismatch is only traced. Matching still goes by key, so surplus or missing
            // relationships just leave pairs without a result.
            if (relationships.length != pairTable.size()) {
                trace(this,METHOD,"size of relationship and pairTable is not equal.");
            }

              StringBuilder queryTrace = new StringBuilder();
              queryTrace.append("Results of query:"+NEWLINE);

              //
              // NOTE
              // the SRC and TGT id in the Volume Idents may have gone swapped from the
              // previous query.  You need to compare them to the source and target id at the top of the method
              // and not confuse yourself
              //
              for (int i = 0; i < relationships.length; i++) {
                  if (relationships[i] == null) {
                      queryTrace.append(i + ": null at relationships[i]"+NEWLINE);
                  } else {
                      String sourceID = relationships[i].getSource().toString();
                      String targetID = relationships[i].getTarget().toString();
                      
                      queryTrace.append(i + ": " + relationships[i].toString()+NEWLINE);
                      // relResults is indexed in step with relationships, and any nonzero result
                      // type excludes that relationship.
                      if ((relResults != null) && (relResults[i] != null) && (relResults[i].getResultType() != 0)){
                          queryTrace.append("\t" + sourceID + "got a " + relResults[i].toString() + " when querying the hardware. Not going to use the information.");
                      } else {
                        // A pair gets an entry only if its key matches and the hardware reported
                        // no error for that relationship. Callers therefore treat a missing entry,
                        // whether from a bad volume ID, an error or no match, as "no result".
                        P pEx = (P) pairTable.get(sourceID + targetID);
                        if (pEx != null) {
                            resultTable.put(pEx, relationships[i]);
                        }
                      }
                  }
              }
              trace(this,METHOD,queryTrace.toString());
        }
        return resultTable;
    }
}
