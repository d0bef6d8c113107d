package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.progress.ProgressCalculator;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Static Class that holds helper routines used in the processing of queries
 */
public class QueryHelper
{
   private final static String CLAZZ = QueryHelper.class.getName();
   public  final static String NOT_APPLICABLE = "n/a";

	/**
	 * getSessionSequenceInfo() - returns information about a {@link Sequence} of a session
	 * <p>
	 * This method returns information on the given {@link Sequence} of the session.
	 * 
	 * @param sessionName
	 *            : Name of the Session to get information about
	 * 
	 * @param sequence
	 *            : the Sequence we want to get information on
	 * 
	 * @return SequenceInfo
	 */
	public static SequenceInfo getSessionSequenceInfo(String sessionName, Sequence sequence )
	{			
	    final String METHOD = "getSessionSequenceInfo";

	    // sequence must not be null; its name keys every lookup below.
	    String sequenceName = sequence.getName();

	    Log.entry(CLAZZ, METHOD, sessionName, sequenceName);
	    long timestamp1= System.currentTimeMillis();

	    SequenceInfo sequenceInfo = new SequenceInfo(sequenceName, sessionName);
	    StateMgr sm = CSM.getCSM().getSessionManager()
	    	.getSessionStateMgr(sessionName);
	    
	    SequenceInfo oldInfo = sm.getSequenceInfo(sequenceName);
	    // Must not be null, since it is compared with "FC" below to pick the timestamp rule.
	    String sequenceType = oldInfo.getBaseCopyTypeTrue();
	    sequenceInfo.setBaseCopyType(sequenceType);
	    
		String cgName = oldInfo.getUserDefinedCGName();
		sequenceInfo.setUserDefinedCGName(cgName);
		
		// Get the pair counts for what we are interested in
		int[] sequenceCounts = Repository.pair.findSequencePairCounts(sessionName, sequenceName);
	
		// Calculate the remaining MSGs and CNTs
		int totalNumPairs = sequenceCounts[0];
		// Count slots: 0 total, 1 shadowing, 2 recoverable, 3 exception, 4 in hardware CG, 5
		// warning; the array needs at least six entries.
		int shadowingNum  = sequenceCounts[1];
		int recoverableNum = sequenceCounts[2];
	
		int exceptionNum = sequenceCounts[3];
		int numInHWCG = sequenceCounts[4];
		int numWarning = sequenceCounts[5];
		boolean isRecoverable = false;   //assume false
		boolean isShadowing = false;    //assume false
		// Recoverable only when every pair is recoverable: 10 of 10 gives true, 9 of 10 gives
		// false, and an empty sequence (0 of 0) gives false.
		if (totalNumPairs == recoverableNum && totalNumPairs > 0)
		{
		    isRecoverable = true;
		}
		if (shadowingNum > 0 )
		{
		    isShadowing = true;
		}
		
		/**
		 *  TO DO: when defined state brought in, don't report consistency timestamp
		 *  because these pairs do not meet the criteria actively shadowing or recoverable...
		 * */
		if (sequenceType.equals("FC")) // if Flash Copy, report this time even though the pairs are not shadowing
		{
		    // For FC the timestamp depends only on recoverability, so it is reported even while
		    // pairs shadow.
		    if (isRecoverable)
		    {
		    	sequenceInfo.setTimestamp(Repository.pair.findSequenceConsistencyTimestamp(
						sessionName, sequenceName, false));
		    }
			else
			{
				sequenceInfo.setTimestamp(NOT_APPLICABLE);
			}
		}
		else
		{
			// Other copy types report a timestamp only when the sequence is recoverable and no
			// pair is shadowing.
			if ((isShadowing == false ) && isRecoverable)
			{
				sequenceInfo.setTimestamp(Repository.pair.findSequenceConsistencyTimestamp(
						sessionName, sequenceName, true));
			}
			else
			{
				sequenceInfo.setTimestamp(NOT_APPLICABLE);
			}
		}
		sequenceInfo.setTotalNumPairs(totalNumPairs );
		sequenceInfo.setNumShadowing(shadowingNum );
		sequenceInfo.setRecoverableNum(recoverableNum );
		sequenceInfo.setExceptionNum(exceptionNum);
		sequenceInfo.setIsRecoverable(isRecoverable);
		sequenceInfo.setIsShadowing(isShadowing);
		sequenceInfo.setNumInHWCG(numInHWCG);
		sequenceInfo.setNumWarning(numWarning);

		SequenceInfo info = StateMgr.getStateMgr(sessionName).getSequenceInfo(sequenceName);
		sequenceInfo.setSeqDirection(info.getSeqDirection());
		
		PairStateCount[] pairCount = Repository.pair.findSequencePairStateCount(sessionName, sequenceName);
		sequenceInfo.setPairStateCount(pairCount);
		sequenceInfo.setMsgKey("IWNR1530I");
		ProgressCalculator calculator = sm.getProgressCalculator(sequenceName);
		// Progress is left unset when the sequence has no calculator.
		if(calculator!=null){
		   Progress progress = calculator.calculateProgress();
		   sequenceInfo.setProgress(progress);
		}

	    long timestamp2 = System.currentTimeMillis();
	    // Runtime is logged in milliseconds.
	    Log.exit(CLAZZ, METHOD, "runtime= "+(timestamp2-timestamp1));
		return sequenceInfo;
	}
	
	
	/**
	 * fillInCopysetInfo(): As part of gathering 'full' information for a session, we need to convert
	 * the CopysetLocal object into a simpler(?) CopySet object so it can be returned to the client.
	 * We cannot just have the client 'reach into' our local objects because they can change as we move on.
	 * We need to pass a copy across, because the object we are creating here is not associated with a DB 
	 * session, we can then get it across to the client and (using primitive types) need to not worry about
	 * changes...
	 * 
	 * @param copysetCollection : the current set of copysets in the collection
	 * 
	 * @return Collection of Copysets
	 */
	public static CopySet[] fillInCopysetInfo(Collection<CopysetLocal> copysetCollection)
	{
		final String METHOD = "fillInCopysetInfo";
		Log.entry(CLAZZ, METHOD);
		
		// Sized from size(), so the collection must yield exactly that many entries while it is
		// iterated.
		CopySet[] copysets = new CopySet[ copysetCollection.size() ];
		
		int count = 0;
		for (CopysetLocal copyset: copysetCollection )
		{
			CopySet currCopyset = new CopySet();
			
			currCopyset.setLastResult( copyset.getLastResult() );
			currCopyset.setElements( copyset.getElements() );
			copysets[count] = currCopyset;
			count++;
		}
		Log.exit(CLAZZ, METHOD);
		return copysets;
	}


    /**
     * fillInMinimalCopysetInfo(): The goal is to reduce amount of data returned.
     * 
     * @param copysetCollection
     *            : the current set of copysets in the collection
     * @param sessionName 
     * @return Collection of Copysets
     */
	public static CopySet[] fillInMinimalCopysetInfo(
			Collection<CopysetLocal> copysetCollection, String sessionName) {
		final String METHOD = "fillInMinimalCopysetInfo";
		Log.entry(CLAZZ, METHOD);

		// Allocated before the single-role check, and unused when that branch returns.
		CopySet[] copysets = new CopySet[copysetCollection.size()];

		// For sessions with a single role, just use the version of this
		// method which gives you full info on the element 'states' for the
		// element

    SessionMgr sessMgr = CSM.getCSM().getSessionManager();
    StateMgr stateMgr = sessMgr.getSessionStateMgr(sessionName);    
		String[] roles = stateMgr.getCopyRules().getRoles();
		CopyRules rules = stateMgr.getCopyRules();
		// Single-role sessions get the full element info instead of the pair-derived elements.
		if (roles.length == 1) {
			return fillInCopysetInfo(copysetCollection);
		}

		int count = 0;
		for (CopysetLocal copyset : copysetCollection) {
			CopySet currCopyset = new CopySet();

			currCopyset.setLastResult(copyset.getLastResult());

			currCopyset.setElements(getElementsForCopySet(copyset, roles, rules));
			copysets[count] = currCopyset;
			count++;
		}
		
		Log.exit(CLAZZ, METHOD);
		return copysets;

	}

    /**
     * 
     * @param currCopyset
     * @param roles
     * @param rules
     * @return the elements in the copyset currCopyset
     */
    private static List<Element> getElementsForCopySet(
			CopysetLocal currCopyset, String[] roles, CopyRules rules) {

		final String METHOD = "getElementsForCopySet";
		// since we return soft elements, convert the pairs of the copyset
		// into soft elements.
		Collection<PairLocal> pairs = Repository.pair.findPairsByCopyset(
				currCopyset.getCopysetID(), currCopyset.getSessionName());

		String specificType = null;
		HashMap<String, Element> points = new HashMap<String, Element>();
		for (PairLocal pair : pairs) {
			String seqName = pair.getSequenceName(); // source-target
			// Sequence names are expected as "source-target", e.g. "H1-H2" gives roles H1 and H2;
			// a name with no hyphen or with two hyphens is logged and skipped.
			String[] pairRoles = seqName.split("-");
			if (pairRoles.length != 2) {
				Log.warning(CLAZZ, METHOD, "Unexpected Sequence Name:"
						+ pair.getSequenceName());
				continue;
			}

			// Taken from the first usable pair only and stamped on every element, so all pairs of
			// a copyset are treated as one device type.
			if (specificType == null) {
				specificType = figureOutSpecificType(pair);
			}

			String srcRole = pairRoles[0];
			String tgtRole = pairRoles[1];

			Element srcElement = new Element();
			srcElement.setElementID(pair.getSourceID());
			srcElement.setNickname(pair.getSourceNickname());
			srcElement.setCapacity(pair.getSourceSizeWait().getValue());
			srcElement.setCapacityType(pair.getSourceSizeWait()
					.getType().toString());
			srcElement.setSpecificType(specificType);

			Element tgtElement = new Element();
			tgtElement.setElementID(pair.getTargetID());
			tgtElement.setNickname(pair.getTargetNickname());
			tgtElement.setCapacity(pair.getTargetSizeWait().getValue());
			tgtElement.setCapacityType(pair.getTargetSizeWait()
					.getType().toString());
			tgtElement.setSpecificType(specificType);

			// With flipped roles the pair's source volume is stored under the target role and the
			// target volume under the source role.
			boolean flipped = rules.isSequenceRolesFlipped(seqName);
			if (flipped) {
				// A role shared by several sequences is overwritten, so the last pair read sets
				// its element.
				points.put(srcRole, tgtElement);
				points.put(tgtRole, srcElement);
			} else {
				points.put(srcRole, srcElement);
				points.put(tgtRole, tgtElement);
			}
		}

		/*
		 * points better have an entry in it for every role. else.. something is
		 * wrong.
		 */
		List<Element> elementsInOrder = new ArrayList<Element>(roles.length);
		// Output follows the session's role order; a missing role is logged and dropped, so the
		// list can be shorter than roles and positions then stop matching roles.
		for (String role : roles) {
			Element element = points.get(role);
			if (element == null) {
				Log.warning(CLAZZ, METHOD, "Missing role:" + role);
				continue;
			}
			elementsInOrder.add(element);
		}

		return elementsInOrder;
	}

	/**
	 * Given a pair, examine the pair elements, and return a constant used by
	 * that element type for specific device types
	 * 
	 * @param pair
	 * @return
	 */
	private static String figureOutSpecificType(PairLocal pair) {
		// SVC is checked before XIV; any other source ID gets the ESS constant.
		if (SVCUtils.isSVCEntity(pair.getSourceID())) {
			return SVCECConstants.deviceSpecificTypeConstant();
		}

		if (XIVUtils.isXIVEntity(pair.getSourceID())) {
			return XIVECConstants.deviceSpecificTypeConstant();
		}

		return ESSECConstants.deviceTypeConstant();
	}


	/**
	 * fillInPairInfo() As part of gathering 'full' information for a session,
	 * we need to convert the PairLocal object into a simpler(?) Pair object so it can be
	 * returned to the client. We cannot just have the client 'reach into' our local objects
	 * because they can change as we move on. We need to pass a copy across, because the 
	 * object we are creating here is not associated with a DB session, we can then 
	 * get it across to the client and (using primitive types) need to not worry about changes...
	 * 
	 * @param pairs
	 * @return Information pulled from the pair collection
	 */
	public static PairInfo fillInPairInfo(Collection<PairLocal> pairs, PairInfo pairInfo)
	{
		final String METHOD = "fillInPairInfo";
		Log.entry(CLAZZ, METHOD);
		
		List<Pair> pairList = new ArrayList<Pair>(pairs.size() );
		Sequence sequence = null;
		for( PairLocal pair : pairs )
		{
			// The sequence is resolved from the first pair only, so all pairs are assumed to share
			// one session and sequence.
			if( sequence == null )
			{
				StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(pair.getSessionName());
				if( sm != null )
				{
					CopyRules rules = sm.getCopyRules();
					sequence = rules.getSequences().get(pair.getSequenceName());
				}
			}
			                               
		    /*
		     *  if trace is desired... it has to be set explicitly via the
		     *  debug configuration property.
		     */
			try 
			{
				// Tracing is on only when the "<class name>.debug" property is true; it defaults
				// to false.
				if ( CSMConfiguration.get(QueryHelper.class.getName()+".debug", false ) )
				{	
					Log.trace(  CLAZZ, METHOD, "pair with source "+pair.getSourceID()
						+ "and target " + pair.getTargetID()+
						" state= "+ pair.getState() 
						+ " ,pair pending state= "+ pair.getPendingState());
				}
			}
			catch (Exception e)
			{		
				// A failure while tracing is logged and does not stop the conversion.
				Log.exception(CLAZZ, METHOD, e);
			}	
			
			Pair newPair = new Pair(pair.getSourceID(), pair.getTargetID(), pair.getState(),
							pair.getIsNew(), pair.getIsConsistent(), pair.getIsShadowing(), pair.getTimestamp(),
							pair.getLastResult(), pair.getCopysetID(), pair.getSequenceName(), pair.getSourceNickname(),
							pair.getTargetNickname(), pair.getSessionName());
			newPair.setPendingState(pair.getPendingState());
			
			// Null or empty timestamps are reported as "n/a".
			if (newPair.getTimestamp()== null || newPair.getTimestamp().equals(""))
			{
				newPair.setTimestamp(NOT_APPLICABLE);
			}
			
			newPair.setProgress(getPairProgress(pair, sequence));
			pairList.add(newPair);
		}
		// The caller's PairInfo is filled in place and also returned.
		pairInfo.setPairs( pairList.toArray( new Pair[pairList.size()] ) );		
		
		Log.exit(CLAZZ, METHOD, pairInfo.getPairs());
		return pairInfo;
	}
	
    /**
     * Returns UnknownProgress for "Unknown" pairs and null for "Defined" pairs; every other state
     * needs a non-null sequence and state. State names are matched case-insensitively.
     */
    public static Progress getPairProgress( PairLocal pair, Sequence sequence )
    {
		Progress progress = null;
		long volSize = getPairSourceCapacity(pair);  
		// Only the first out-of-sync count is used, and a negative value means the count is
		// unavailable.
		long oosCount = pair.getOutOfSyncCounts()[0];
		// Example: volSize 1000 and oosCount 250 give copied 750. This is used only when oosCount
		// >= 0.
		long copied = volSize - oosCount;
		
		if ("Unknown".equalsIgnoreCase(pair.getState()))
        {
        	return new UnknownProgress();
        }
		
		if( pair.getState().equalsIgnoreCase( "Defined" ) )
		{
			return null;
		}
		if( "FC".equals( sequence.getInternalSeqType()) )
		{
			// FC pairs that are Failed, Preparing or Prepared get no progress.
			if( !pair.getState().equalsIgnoreCase( "Defined" ) && 
                !pair.getState().equalsIgnoreCase( "Failed" ) && 
                !pair.getState().equalsIgnoreCase("Preparing") &&
                !pair.getState().equalsIgnoreCase("Prepared") )
			{
				// Sequence names containing "J" also give no progress while the pair is Target
				// Available.
				if( sequence.getName().contains( "J" ) )
				{
					if( !pair.getState().equalsIgnoreCase("Target Available")  )
					{
						// A pair that is not shadowing is reported as fully copied (volSize of
						// volSize); a negative count falls back to the two-argument form.
						if( !pair.getIsShadowing( ) )
							progress = new CopyProgress( volSize, volSize, pair.getSourceSize());
						else if( oosCount >= 0 )
							progress = new CopyProgress( copied, volSize, pair.getSourceSize());
						else
							progress = new CopyProgress( volSize, pair.getSourceSize());
					}
				}
				else
				{
					if( !pair.getIsShadowing( ) )
						progress = new CopyProgress( volSize, volSize, pair.getSourceSize());
					else if( oosCount >= 0 )
						progress = new CopyProgress( copied, volSize, pair.getSourceSize());
					else
						progress = new CopyProgress( volSize, pair.getSourceSize());
				}
			}
		}
		else if( "MM".equals( sequence.getInternalSeqType()) || 
	         "GC".equals( sequence.getInternalSeqType()) || 
	         "GMSVC".equals( sequence.getInternalSeqType()) || 
	         "GMXIV".equals( sequence.getInternalSeqType()) || 
	         "HSIB".equals( sequence.getInternalSeqType()) )
		{
			// Pairs in any of these states get no progress.
			if( !pair.getState().equalsIgnoreCase( "Defined" ) && 
                !pair.getState().equalsIgnoreCase( "Target Available" ) &&
                !pair.getState().equalsIgnoreCase("Tgt_Defined") &&
                !pair.getState().equalsIgnoreCase("Defined") &&
                !pair.getState().equalsIgnoreCase("Recovering") &&
                !pair.getState().equalsIgnoreCase("Restored") &&
                !pair.getState().equalsIgnoreCase("Restoring") &&
                !pair.getState().equalsIgnoreCase("Target Available") )
			{
				// Prepared counts as fully copied regardless of the out-of-sync count.
				if( pair.getState().equalsIgnoreCase("Prepared") )
					progress = new CopyProgress( volSize, volSize, pair.getSourceSize());
				else if( oosCount >= 0 )
					progress = new CopyProgress( copied, volSize, pair.getSourceSize());
				else
					progress = new CopyProgress( volSize, pair.getSourceSize());
			}
		}
		else if( "GM".equals( sequence.getInternalSeqType()) )
		{
	//		this has to be worked on still.
		}
		else if( "GMTurbo".equals( sequence.getInternalSeqType()) )
		{
	//		this has to be worked on still.
		}
	    // Any path that sets no progress returns null, so callers must accept null.
	    return progress;
	}
	

	private static long getPairSourceCapacity(PairLocal pair)
	{
	  long size = 0;
	
	  Capacity sourceCapacity = pair.getSourceSize();
	  // ESS DS volumes are measured in tracks, other volumes by their raw capacity value; volSize
	  // and copied in getPairProgress use this unit.
	  if (pair.isESSDS())
	  {
	    size = CapacityTools.getTracks(sourceCapacity);
	  }
	  else
	  {
	    size = sourceCapacity.getValue();
	  }
	  return size;
	}	
}
