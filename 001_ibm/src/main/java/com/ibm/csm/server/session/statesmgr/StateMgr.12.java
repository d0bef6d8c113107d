package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedAlphaNumCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.flags.UserDefinedHexCGName;
import com.ibm.csm.common.policy.status.MultiTargetFailedOverStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the state of one session's sequences and checks, pair by pair, whether both ends of a
 * multi-target session have failed over.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {
	private String sessionName;
	private CopyRules copyRules;
	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();
	private AtomicBoolean purgingConfig = new AtomicBoolean(false);

	@SuppressWarnings("unused")
	private boolean shouldPerformFailoverCheck(String propsedInactiveSeq, boolean force){
		final String METHOD = "shouldPerformFailoverCheck";
		entry(this, METHOD, propsedInactiveSeq);
		boolean shouldPerformFailoverCheck = false;
		// The check is only considered while the session state is one of the fully active states.
		if (sessionStateIsFullyActive()) {
			Set<String> active = new HashSet<String>();
			Set<String> inactive = new HashSet<String>();
			Collection<SequenceWrapper> seqWrappers = sequences.values();
			for (SequenceWrapper seq: seqWrappers) {
				if(seq.getSequenceName().equals(propsedInactiveSeq)) {
					// The proposed sequence counts as inactive only when forced or when not all of
					// its targets are available.
					if(force || !seq.getSequenceInfo().isAllTargetAvailable()) {
						inactive.add(propsedInactiveSeq);
					}
				}
				else if(isSequenceMMorGC(seq) && isSequenceParticipating(seq.getSequenceName()) && 
						seq.getSequenceInfo().hasBeenActivated()) {
					active.add(seq.getSequenceName());
				}
			}
			trace(this,METHOD,"active = " + active.size() + " inactive = " + inactive.size() );
			// True when exactly the proposed sequence is inactive and at least two other sequences
			// are active.
			if((active.size() >= 2) && (inactive.size() == 1)) {
				shouldPerformFailoverCheck = true;
			}
		}
		exit(this,METHOD,shouldPerformFailoverCheck);
		return shouldPerformFailoverCheck;
	}
	//This is not the same as session.isActive.
	//A session is considered fully active when its state is one of CopyRules.FULLY_ACTIVE_STATES.
	//This should only be used to determine if all the sequences in a session are activated (or not).
	public boolean sessionStateIsFullyActive() {
		final String METHOD = "sessionStateIsActive";
		entry(this, METHOD);
		boolean sessionIsActive = false;
		if (CopyRules.FULLY_ACTIVE_STATES.contains(getState())){
			sessionIsActive = true;
		}
		exit(this,METHOD,sessionIsActive);
		return sessionIsActive;
	}
	@SuppressWarnings("unused")
	private boolean isSequenceMMorGC(SequenceWrapper seq) {
		boolean isMMorGC = true;
		String baseCopyType = seq.getBaseCopyType();
		// HSIB is treated like MM and GC here, so it counts toward the active sequences in both
		// failover checks.
		if(!("MM".equals(baseCopyType) || "GC".equals(baseCopyType) || "HSIB".equals(baseCopyType))) {
			isMMorGC = false;
		}
		return isMMorGC;
	}
	/**
	 * Runs a multi-target failover check for the queried sequence when two sequences are starting,
	 * when at least two other sequences are activated, or when one other sequence is activated
	 * that is not the first starting sequence. An unknown queried sequence runs the general check.
	 */
	@SuppressWarnings("unused")
	private void failedOverCheck(FailOverQueryAction query) {
		final String METHOD = "failedOverCheck";
		entry(this, METHOD, query);
		// With no known sequence to query, the general check is run instead of the targeted one.
		if(query.isSequenceToQueryUnknown()) {
			failedOverCheck();
		}
		else {
			Set<String> active = new HashSet<String>();
			for (SequenceWrapper seq : sequences.values()) {
				if(isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && isSequenceMMorGC(seq)){
					trace(this,METHOD,"sequence: " + seq.getSequenceName() + " has been activated");
					active.add(seq.getSequenceName());
				}
			}
			boolean doCheck = false;
			// The queried sequence is removed, so the counts below refer only to the other
			// activated sequences.
			active.remove(query.getSequenceToQuery());
			trace(this,METHOD,"twoSeqsStarting: " + query.areTwoSequencesStarting() + " active.size: " + active.size());
			if(query.areTwoSequencesStarting()) {
				doCheck = true;
			}
			else {
				if(active.size() >= 2) {
					doCheck = true;
				}
				else if(active.size() == 1) {
					// A single other active sequence triggers the check only when it is not the
					// first starting sequence.
					if(!active.contains(query.getFirstStartingSeq())) {
						doCheck = true;
					}
				}
			}
			if(doCheck) {
				failedOverCheck(query.getSequenceToQuery(), true, false, true);
			}
		}
		exit(this, METHOD);
	}
	/* Sets the group through the session data; if the group was modified,
	 * the session info and overview events are thrown. */
	public boolean setGroup(String group) {
		final String METHOD = "setGroup";
		RMLog.log.entry(this,METHOD,"groupName: " + group);
		boolean modified = getSessionData().setGroup(group);
		// Events are thrown only when the session data reports a change, so setting the same group
		// again sends nothing.
		if(modified){
			throwSessionInfoEvent();
			throwSessionOverviewEvent();
		}
		RMLog.log.exit(this,METHOD,"was modified: " + modified);
		return modified;
	}
	/* This method returns the proposed inactive sequence based on the active host location. */
	public String getProposedInactiveSequence(){
		final String METHOD = "getProposedInactiveSequence";
		entry(this,METHOD);
		String currentProductionSite = getActiveHostLocation();
		String proposedInactiveSequence = getCopyRules().getProposedInactiveSequence(currentProductionSite);
		exit(this,METHOD,proposedInactiveSequence);
		return proposedInactiveSequence;
	}
	//Return the correct CGname validator for this sequence of this session
	public UserDefinedCGNameValidator getCGNameValidator(String seqName) {
	    final String METHOD = "getCGNameValidator";

	    entry(this, METHOD, this.getSessionName()+" | "+seqName);

	    Sequence seq =this.copyRules.getSequence(seqName);

	    if((seq.getSequenceJob()=="GM_MASTER_RELATIONSHIP") || (seq.getSequenceJob()=="GM_MASTER_IR_RELATIONSHIP")) {
	        exit(this,METHOD,"UserDefinedHexCGName");
	        return new UserDefinedHexCGName();
	    }

	    // Alphanumeric names are allowed only for MM sequences in session types that support them,
	    // with neither HyperSwap nor Hardened Freeze set. At least one hardware type must also be
	    // ESS, DS6000 or DS8000.
	    if("MM".equals(seq.getInternalSeqType()) && isCGNameSupportedForSessionTypeAndSeq(seqName)) {
	        if(!isHSorHFSet()) {

	            String[] hwTypes = getHwTypes();
	            boolean ess=false;

	            for(int i=0; i<hwTypes.length; i++) {
	                if(hwTypes[i].equalsIgnoreCase("ESS") || hwTypes[i].equalsIgnoreCase("DS6000") || hwTypes[i].equalsIgnoreCase("DS8000")) {
	                    ess=true;
	                    break;
	                }
	            }

	            if(ess){
	                exit(this,METHOD,"UserDefinedAlphaNumCgName");
	                return new UserDefinedAlphaNumCGName();
	            }
	        }
	    }

	    //Default case is that we err on the side of caution and disallow it
	    exit(this,METHOD,"NoUserDefinedCGName");
	    return new NoUserDefinedCGName();
	}

	//Return a boolean to indicate whether the session type allows setting of CG name for ESS/DS8K.
	private boolean isCGNameSupportedForSessionTypeAndSeq(String seqName) {
		final String METHOD = "isCGNameSupportedForSessionTypeAndSeq";
		boolean isSupported = true;
		String sessType = getCopyRules().getShortName();
		// These four session types never accept a user defined CG name.
		if (sessType.equals("MT_MM_MM")  || sessType.equals("MMHyperswap") || 
				sessType.equals("MMBasic") || sessType.equals("MMPracticeOneSite")) {
				isSupported = false;
		}
		exit(this,METHOD,isSupported);
		return isSupported;
	}
	//Get if HyperSwap or Hardened Freeze are set
	private boolean isHSorHFSet() {
		Hashtable<String, Options> options = getCopyRules().getOptions();
		Options hyperOptions = options.get("HYPERSWAP");
		if (hyperOptions != null) {
			HyperswapOptions hsoptions =(HyperswapOptions) hyperOptions;
			if (hsoptions.isSet()){
				return true;
			}
		}
		Options hfOptions = options.get("Hardened Freeze");
		if (hfOptions != null) {
			// The cast through Object compiles whatever the declared relation between the two
			// types; a mismatch shows up as ClassCastException at run time.
			ZOSHardenedFreezeOption hf = (ZOSHardenedFreezeOption) (Object) hfOptions;
			if(hf.isSet()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Lists every sequence whose CG name validator allows a user defined CG name.
	 * @return pair role that has user settable CG Name 
	 */
	public Collection<String> getRolePairsWithSettableCGName(){
		Collection<String> settable= new ArrayList<String>();
		for(Sequence seq : copyRules.getSequences().values()){
			// A sequence counts as settable when its validator is anything other than
			// NoUserDefinedCGName.
			if (!(getCGNameValidator(seq.name) instanceof NoUserDefinedCGName)) {
				settable.add(seq.getName());
			}
		}
	    return settable;
	}
	
	// Determine the default direction when you declare what is the production site.
	private boolean defaultSequenceDirection(String sequence,String productionRole){
		// The copy rules take precedence; the table below applies only when they return null. An
		// unlisted role or sequence throws IllegalArgumentException.
		Boolean defaultDirection = getCopyRules().defaultSequenceDirection(sequence, productionRole);
		if (defaultDirection != null){
			return defaultDirection;
		}
		
		// Fall-backs when the copy rules give no default direction.
		
		if("H1".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return true;
			if ("H1-H3".equals(sequence))
				return true;
			if ("H2-H3".equals(sequence))
				return true;
		}
		if("H2".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return false;
			if ("H1-H3".equals(sequence))
				return true;
			if ("H2-H3".equals(sequence))
				return true;
		}
		if("H3".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return false;
			if ("H1-H3".equals(sequence))
				return false;
			if ("H2-H3".equals(sequence))
				return false;
		}

		throw new IllegalArgumentException("Don't know "+productionRole+" "+sequence);
	}

	private void handleFailedOverCheckResults(Collection<PairLocal> pairs, String inactiveSeq, 
			boolean inactiveDirection, PairRelationshipBindingMap mapAtHx, PairRelationshipBindingMap mapAtHy, boolean force, boolean skipCheck) {
		final String METHOD = "handleResults";
		String associatedSeqHx = getAssociatedSequence(inactiveSeq, inactiveDirection);
		String roleHx = getRole(inactiveSeq, inactiveDirection);
		String associatedSeqHy = getAssociatedSequence(inactiveSeq, !inactiveDirection);
		String roleHy = getRole(inactiveSeq, !inactiveDirection);
		boolean areHxHyFailedOverErrors = false;
		boolean hasLoggedQueryFailedException = false;
		trace(this,METHOD,"associatedSeqHx = " + associatedSeqHx + " roleHx = " + roleHx + " associatedSeqHy = " + associatedSeqHy + " roleHy = " + roleHy);
		// skipCheck bypasses the activity test. Otherwise the inactive sequence must be the only
		// inactive one, with at least two other MM, GC or HSIB sequences activated.
		if(skipCheck || shouldPerformFailoverCheck(inactiveSeq, force)) {
			for (PairLocal p : pairs) {
				String sourceId = p.getSourceID();
				try {
					boolean isHxFailedOver = mapAtHx.isFailedOver(sourceId);
					boolean isHyFailedOver = mapAtHy.isFailedOver(sourceId);
					//Both queries succeeded, so a query failure message left from an earlier check is cleared.
					if(p.getLastResult() != null && "IWNR2110E".equals(p.getLastResult().getMsgKey()))
					{
						p.getLastResult().setMsgKey("IWNR2071I");
						Repository.pair.updatePairLastResult(p);
					}
					// Failed over at both ends means the pair and both associated pairs lose any
					// failed-over message. The pair is then marked Target Available and is no
					// longer flagged for checking.
					if (isHxFailedOver && isHyFailedOver) {
						clearPairMsg(p);
						PairLocal associatedPairHx = findAssociatedPair(p, associatedSeqHx);
						clearPairMsg(associatedPairHx);
						PairLocal associatedPairHy = findAssociatedPair(p, associatedSeqHy);
						clearPairMsg(associatedPairHy);
						
						// Provide consistency check info into pair.
						Repository.pair.updatePairCheckForMultiTargetFailover(p,false);
						Repository.pair.updatePairStateAndConsistency(p,"Target Available",false,"");
						
					} else if (isHxFailedOver && !isHyFailedOver) {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
						String failedVol = getFailedVolumeId(p, !inactiveDirection);
						setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
						PairLocal associatedPair = findAssociatedPair(p, associatedSeqHx);
						clearPairMsg(associatedPair);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					} else if (!isHxFailedOver && isHyFailedOver) {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
						String failedVol = getFailedVolumeId(p, inactiveDirection);
						setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
						PairLocal associatedPair = findAssociatedPair(p, associatedSeqHy);
						clearPairMsg(associatedPair);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					} else {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
						setInactivePairAsFailed(p, inactiveSeq);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					}
				} catch (QueryFailedException qfe) {
					if(!hasLoggedQueryFailedException) {
						Log.exception(this, METHOD, qfe);
						hasLoggedQueryFailedException = true;
					}
					p.setState("Unknown");
					p.setLastResult(new CmdResult("IWNR2110E", 
							new String[] { getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() }));
					Repository.pair.updatePairState(p,"Unknown");
					Repository.pair.updatePairLastResult(p);
				}
			}
			// There is one status message per inactive sequence. A pair that failed over at one
			// end or at neither adds it; otherwise it is removed, because query failures alone do
			// not count.
			if (areHxHyFailedOverErrors) {
				addStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
			} else {
				removeStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
			}
		} 
	}
	private String getFailedVolumeId(PairLocal pair, boolean isAtSource) {
		if (isAtSource) {
			return pair.getSourceID();
		}
		return pair.getTargetID();
	}
	private String getRole(String inactiveSequence, boolean direction) {
		// Sequence names take the form Hx-Hy. Direction true gives the left role and false the
		// right, e.g. H1-H3 gives H1 or H3. A name without a hyphen throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = inactiveSequence.split("-");
		if (direction) {
			return parts[0];
		} else {
			return parts[1];
		}
	}
	private void clearPairMsg(PairLocal p) {
		// Only the three failed-over message keys are reset; any other last result is left as it
		// is.
		if (p != null && isFailedOverMessage(p.getLastResult())) {
			CmdResult msg = new CmdResult("IWNR2071I", new String[] {
					p.getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() });
			p.setLastResult(msg);
			Repository.pair.updatePairLastResult(p);
		}
	}	
	private boolean isFailedOverMessage(CmdResult lastResult) {
		if (lastResult == null){
			return false;
		}
		String msgKey = lastResult.getMsgKey();
		if ("IWNR2090E".equals(msgKey)){
			return true;
		}
		if ("IWNR2091E".equals(msgKey)){
			return true;
	    }
		if ("IWNR2092W".equals(msgKey)){
			return true;
	    }
		return false;
	}
	private void setInactivePairAsFailed(PairLocal p, String sequence) {
		CmdResult msgForPair = new CmdResult("IWNR2090E", new String[] { sessionName,
				p.getCopysetID(), p.getSourceID(), p.getTargetID(), sequence });
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setInactivePairAsPartFailed(PairLocal p, String sequence, String failedVolume) {
		CmdResult msgForPair = new CmdResult("IWNR2091E", new String[] { sessionName,
				p.getCopysetID(), p.getSourceID(), p.getTargetID(), sequence, failedVolume });
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setAssociatedPairAsFailed(PairLocal p, String inactiveSequence, String associatedSeq, String role) {
		PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
		if (associatedPair == null){
			return;
		}
		CmdResult currentLastResult = associatedPair.getLastResult();
		// An error already on the associated pair is kept. Only a null or non-error result is
		// replaced by the warning.
		if (currentLastResult == null || (currentLastResult != null && !currentLastResult.isError())) {
			CmdResult msg = new CmdResult("IWNR2092W", new String[]{ sessionName, associatedPair.getCopysetID(), 
			associatedPair.getSourceID(), associatedPair.getTargetID(), 
			associatedSeq, inactiveSequence, role});
			associatedPair.setLastResult(msg);
			Repository.pair.updatePairLastResult(associatedPair);
		}
	}
	private static class PairRelationshipBindingMap{
		private final Map<String, ESSContinuousRelationship> mapA = new HashMap<String, ESSContinuousRelationship>();
		
		public void put(PairLocal pair, ESSContinuousRelationship relationship) {
			mapA.put(pair.getSourceID(), relationship);
		}
		/**
		 * A source id with no bound relationship means the query gave nothing usable for that
		 * pair. The caller turns the exception into an Unknown state and a query failure message.
		 */
		public boolean isFailedOver(String sourceId) throws QueryFailedException {
			ESSContinuousRelationship rel  = mapA.get(sourceId);
			if (rel == null){
				throw new QueryFailedException();
			}
			// source state 2 marks a failed-over relationship
			return rel.getSourceState() == 2;
		}
	}
	private static class QueryFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String defaultMessage = "Query Failed.  Check the previous query result for details.";
		private QueryFailedException(){
			super(defaultMessage);
		}
		@SuppressWarnings("unused")
		private QueryFailedException(String message) {
			super(message);
		}
	}
	private PairRelationshipBindingMap checkByDirection(Collection<PairLocal> pairs, String sequence, boolean direction) {
		final String METHOD = "checkByDirection";
		PairRelationshipBindingMap bindingMap = new PairRelationshipBindingMap();
		if (pairs.isEmpty()) {
			return bindingMap;
		}		
		Map<String, PairLocal> map = new HashMap<String, PairLocal>();
		for (PairLocal p : pairs) {
			p.setDirection(direction);
			// Pairs are keyed by the volume that is the source in this direction, which is the id
			// later read from the relationship's source.
			String id = direction ? p.getSourceID() : p.getTargetID();
			map.put(id, p);
		}
		
		RelationshipResult result = RemoteCopyProgressMonitor.queryESSRelationships(pairs, direction, false);
		RelationshipResult[] results = result.getTheResults();
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		// With no relationships returned, the map stays empty, so every later isFailedOver call
		// throws QueryFailedException and each checked pair ends up Unknown.
		if (relationships == null) {
			return bindingMap;
		}
		boolean checkSubResult;
		// Sub results are read only when the overall query failed and per-relationship results
		// exist. After a successful query, every returned relationship is bound.
		if (results == null || results.length == 0 || result.isSuccessful()) {
			checkSubResult = false;
		} else {
			checkSubResult = true;
		}
		trace(this, METHOD, "relationships length = " + relationships.length);
		int index = 0;
		// index walks results in step with relationships. A null relationship still advances it,
		// so each later sub result stays matched to its relationship by position.
		for (Relationship<?, ?> r : relationships) {
			ESSContinuousRelationship rel = (ESSContinuousRelationship) r;
			if (rel == null) {
				index++;
			} else {
				if (checkSubResult && index < results.length) {
					RelationshipResult subResult = results[index++];
					if (!subResult.isSuccessful()) {
						continue;
					}
				}
				String sourceId = ((ESSVolumeIdentification) rel.getSource()).getElementID();
				PairLocal p = map.get(sourceId);
				bindingMap.put(p, rel);
			}
		}
		return bindingMap;
	}
	private String getAssociatedSequence(String inactiveSeq, boolean direction) {
		final String METHOD = "getAssociatedSequence";
		entry(this,METHOD);
		String associatedSequence = getCopyRules().getAssociatedSequence(inactiveSeq, direction);
		exit(this,METHOD,associatedSequence);
		return associatedSequence;
	}

	/**
	 * Returns the equivalent sequence if we have the two sites
	 * @param sequence HX-HY
	 * @return H(XY)-HZ if the current proposed production site is either X or Y
	 */
	public String getParallelSequence(String sequence) {
		return getParallelSequence(sequence,getActiveHostLocation());
	}
	/**
	 * If the sequence includes the production site, the result is the other sequence from that
	 * site, e.g. H1-H2 with H2 in production gives H2-H3. A sequence not touching production comes
	 * back unchanged, and unknown input throws.
	 */
	private static String getParallelSequence(String sequence,String productionRole) {
	      if("H1".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return "H1-H3";
	            if ("H1-H3".equals(sequence))
	                  return "H1-H2";
	            if ("H2-H3".equals(sequence))
	                  return sequence;
	      }
	      if("H2".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return "H2-H3";
	            if ("H1-H3".equals(sequence))
	                  return sequence;
	            if ("H2-H3".equals(sequence))
	                  return "H1-H2";
	      }
	      if("H3".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return sequence;
	            if ("H1-H3".equals(sequence))
	                  return "H2-H3";
	            if ("H2-H3".equals(sequence))
	                  return "H1-H3";
	      }
	      throw new IllegalArgumentException("Unable to handle the case.");
	}
	
	private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence) {
		return Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
	}
	private Collection<PairLocal> getPairsToCheck(String sequenceName, boolean force) {
		Collection<PairLocal> pairsToCheck = new ArrayList<PairLocal>();
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName,sessionName);
		for (PairLocal p : pairs) {
			// Unless forced, only pairs still flagged for a multi-target failover check are
			// returned. A pair found failed over at both ends has that flag cleared.
			if (force || p.getCheckForMultiTargetFailover()) {
				pairsToCheck.add(new PairLocal(p));
			}
		}
		return pairsToCheck;
	}
	private void trace(Object obj, String method, String text) {
		Log.trace(obj, method, "== "+getSessionName()+" == "+text);
	}
	private void entry(Object obj, String method) {
		Log.entry(obj, method, "== "+getSessionName()+" == ");
	}
	private void entry(Object obj, String method, String text) {
		Log.entry(obj, method, "== "+getSessionName()+" == "+text);
	}
	private void entry(Object obj, String method, Object insert) {
		Log.entry(obj, method, "== "+getSessionName()+" == "+insert);
	}
	private void exit(Object obj, String method) {
		Log.exit(obj, method, "== "+getSessionName()+" == ");
	}
	private void exit(Object obj, String method, Object text) {
		Log.exit(obj, method, "== "+getSessionName()+" == "+text);
	}
	public boolean isPurgingConfig() {
		return purgingConfig.get();
	}
	/**
	 * Compare-and-set returns false and leaves the flag unchanged when it did not hold expected,
	 * so only one of several concurrent callers can move it from false to true.
	 */
	public boolean setPurgingConfig(boolean expected, boolean update){
	    return purgingConfig.compareAndSet(expected, update);
	}
}
