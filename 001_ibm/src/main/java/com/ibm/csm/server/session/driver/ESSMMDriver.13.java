package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
	/**
	 * Checks the pairs of this driver that are believed to be consistent against the state
	 * reported by the target hardware.
	 * <p>
	 * A suspended pair that is marked consistent but whose target is not DUPLEX is marked
	 * not consistent and gets an IWNR2120E result; if any pair was changed, the pairs are
	 * written back to the DB.
	 * @return an empty array, or null if the sequence direction could not be read
	 */
	public CmdResult[] checkConsistency(final CmdFlags flags,final String timestamp)
	{
		entry(this,"checkConsistency","Going to check target consistency for "+sessionName+" "+driverName);
		boolean error = false;
		final Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName,sessionName,sequenceName);
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName,sequenceName);
	    } catch (final CSMDBException e) {
	    	Log.exception(this,"exception",e);
	    	// A DB failure here returns null, not an empty array, so callers can tell "check not
	    	// done" from "check done". No pair is queried or changed in that case.
	    	return null;
	    }
	    final ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
	    for (final PairLocal pair : pairs)
		{
			final PairExtended pEx = new PairExtended(pair);
			pExList.add(pEx);
   		}
	    Log.debug(this,"checkConsistency","Going to query targets");
	    final Hashtable revTable = this.hwQueryPairs(false,direction,pExList);
	    for(final PairExtended pEx : pExList)
	    {
	    	// revTable is keyed by the PairExtended objects in pExList, so lookups must use those
	    	// same instances. A pair with no entry keeps its stored consistency and is only
	    	// logged.
	    	final Relationship reverseRel = (Relationship) revTable.get(pEx); //query target copyset state
	    	String targetHWState = null;
	    	if(reverseRel != null)
	    	{
	    		targetHWState = reverseRel.getPairState();
	    		// A pair is flagged only when it is Suspended, currently marked consistent, and
	    		// its target does not report DUPLEX. A null pair state also counts as not DUPLEX.
	    		// Each flagged pair gets an IWNR2120E result and its consistency set to false.
	    		if ("Suspended".equals(pEx.getState()) && pEx.getIsConsistent() && !"DUPLEX".equals(targetHWState))
	    		{
    				Log.debug(this,"checkConsistency","Error: We thought this pair was consistent but the target is not duplex for Copyset "+pEx.getCopysetID());
    				error = true; // to write the updates to the DB later
    				pEx.setNewIsConsistent(false); 
    				final RMCmdResult notConsistentMsg =
    	   					new RMCmdResult("IWNR2120E", new String[] {sessionName,pEx.getCopysetID(),pEx.getSourceID(),pEx.getTargetID(),pEx.getSequenceName()});
    				notConsistentMsg.setSession(sessionName);
    				pEx.setLastResult(notConsistentMsg);
    			}
	    	}
	    	else
			{
				Log.debug(this,"checkConsistency","Unable to get target state for copysetID "+pEx.getCopysetID());
			}
		}
		// The DB is written only when at least one pair was flagged, so a clean check leaves
		// stored consistency untouched.
		if (error)
    	{
    		trace(this,"checkConsistency","There was a mismatch while doing the consistency check. Updating the DB.");
    		updatePairsInDB(pExList);
    	}
		else // do not touch the consistency in the db if no error was found.
       		trace(this,"checkConsistency","Consistency for pairs on this driver does not need to be updated.");
		exit(this,"checkConsistency");
		// The results are carried on each pair as its last result, so the returned array is always
		// empty when the check runs.
		return new CmdResult[0];
	}

	/**
	 * Handle a HyperSwap Event.
	 * <p>
	 * Marks the soft fence for reset and sets the pairs of the driver's cg to "Target Available",
	 * or to "Suspended" for MGM sessions.
	 * <p>
	 *  @param direction determines which box the event occured on   true source false target
	 *
	 *  @param cmdTime the time this event occurred
	 *
	 *  @param timestamp string timestamp identifying this particular hyperSwap request
	 */
	public void processHyperswapEvent(final boolean direction, final Date cmdTime, final String timestamp)
	{
		Log.info(this,"processHyperswapEvent","entry:" + getSequenceName() + ":" + getDriverName());
		// The soft fence is marked for reset before the pair states change. The field is volatile,
		// so other threads see the flag.
		setNeedsToResetSoftFence();
		CopyRules cr = getStateMgr().getCopyRules();
		// MGM sessions, including practice one-site, go to Suspended after a HyperSwap; every
		// other session goes to Target Available.
		if ((cr instanceof MGMRules) || (cr instanceof MGMPracticeOneSiteRules) )
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended", "IWNR5404I",new String[]{sessionName}, cmdTime, sequenceName, false, direction,true,false);
		else
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Target Available", "IWNR5404I",new String[]{sessionName}, cmdTime, sequenceName, false, direction,true,false);
		Log.info(this,"processHyperswapEvent","exit");
	}

	/** this routine checks whether heartbeat check is necessary or not
	 * @return true if the sequence is shadowing without HyperSwap and is an MM sequence
	 *         (or HSIB outside MM HyperSwap rules)
	 */
	private boolean isHeartbeatNecessary()
	{
		boolean heartbeatNecessary = false;
		StateMgr sm = getStateMgr();
		try
		{
			// With no state manager, the heartbeat is reported as not necessary.
			if (sm==null)
			{
				exit(this,"isHeartbeatNecessary","heartbeat necessary?: "+heartbeatNecessary);
				return heartbeatNecessary;
			}
			Options option = CSM.getZoshm().getHyperswapOptions(sm, getSequenceName());
			if(option != null)
			{
				HyperswapOptions hyperoption = (HyperswapOptions)option;
				// While HyperSwap is set, the heartbeat is never necessary, whatever the sequence
				// type.
				if (hyperoption.isSet())
				{
					exit(this,"isHeartbeatNecessary","Hyperswap mode is on - heartbeat necessary?: "+heartbeatNecessary);
					return false;
				}
			}
			int numshadowing = Repository.pair.findNumPairsInSequenceByShadowing(sessionName,  sequenceName,  true);
			if (numshadowing == 0)
			{
				exit(this,"isHeartbeatNecessary","no pairs are shadowing in this sequence - heartbeat necessary?: "+heartbeatNecessary);
				return false;
			}
			CopyRules cr = sm.getCopyRules();
			Sequence seq = cr.getSequence(sequenceName);
			SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
			// The sequence option for the current production role is preferred; if none exists,
			// the "default" option is used.
			if (so==null)
			{
				so = seq.getSequenceOption("default");
			}
			String seqType = so.getSequenceType();
			trace(this,"isHeartbeatNecessary","copy type of sequence " + sequenceName + " is " + seqType);
			// HSIB needs a heartbeat only outside MM HyperSwap rules. For example, HSIB under
			// MMHyperswapRules gives false.
			if ( (seqType.equals("MM")) || (seqType.equals("HSIB") && !( cr instanceof MMHyperswapRules) ) )
				heartbeatNecessary = true;
		}
		catch (Exception e)
		{
			// Any failure while finding the copy type is logged and reported as no heartbeat
			// needed, never thrown.
			Log.exception(this,"exception trying to determine role pair copy type",e);
		}
		exit(this,"isHeartbeatNecessary","heartbeat necessary?: "+heartbeatNecessary);
		return heartbeatNecessary;
	}

	protected void unregisterCGNameFromSessionMgr(final String hwCGName) {
		entry(this, "unregisterCGNameFromSessionMgr", hwCGName);

		if (hwCGName != null) {
			String boxName = sourceBox;
			// a reversed sequence uses the target box
			if(! getSequenceDirection()) {
				boxName = targetBox;
			}
			// hwCGName must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException. A null name is skipped.
			getSessionMgr().unregisterGMSessionID(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}
	
	/**
	 * Registers the given hardware cg name as a session id in use with the session manager.
	 * @param hwCGName
	 */
	
	public void registerCGNameWithSessionMgr(String hwCGName)
	{
		entry(this, "registerCGNameWithSessionMgr", hwCGName);
		if (hwCGName != null) {
			String boxName = sourceBox;
			// a reversed sequence uses the target box
			if(! getSequenceDirection()) {
				boxName = targetBox;
			}
			// This uses the same box choice and integer parsing rule as
			// unregisterCGNameFromSessionMgr, so registration and release act on the same box.
			getSessionMgr().registerGMSessionIDInUse(sessionName,boxName,Integer.valueOf(hwCGName));
		}
	}


	protected static class PairChangedDuringHWQueryException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	private static class RequeryMapHolder
	{
		HashMap<PairExtended,PairEvent> pairsWithNullRelationship = new HashMap<PairExtended,PairEvent>();
   		HashMap<PairExtended,PairEvent> pairsToQueryAtTarget   = new HashMap<PairExtended,PairEvent>();
   		
   		/**
   		 * The constructor replaces the maps created by the field initializers, so the holder
   		 * shares the caller's maps rather than copies.
   		 */
   		public RequeryMapHolder(HashMap<PairExtended,PairEvent> pairsWithNullRelationship, HashMap<PairExtended,PairEvent> pairsToQueryAtTarget)
   		{
   			this.pairsWithNullRelationship = pairsWithNullRelationship;
   			this.pairsToQueryAtTarget      = pairsToQueryAtTarget;
		}

		private HashMap<PairExtended,PairEvent> getPairsWithNullRelationship()
		{
			return pairsWithNullRelationship;
		}

		private HashMap<PairExtended,PairEvent> getpairsToQueryAtTarget()
		{
			return pairsToQueryAtTarget;
		}

		@SuppressWarnings("unused")
		private void setPairsWithNullRelationship(HashMap<PairExtended,PairEvent> mapOfPairsWithNullRelationship)
		{
			this.pairsWithNullRelationship = mapOfPairsWithNullRelationship;
		}

		@SuppressWarnings("unused")
		private void setpairsToQueryAtTarget(HashMap<PairExtended,PairEvent> mapOfPairsToQueryAtTarget)
		{
			this.pairsToQueryAtTarget = mapOfPairsToQueryAtTarget;
		}
	}
	
	public void setNeedsToResetSoftFence()
	{
		this.needsToResetSoftFence = true;
	}


	protected void clearNeedsToResetSoftFence()
	{
		this.needsToResetSoftFence = false;
	}


	protected boolean getNeedsToResetSoftFence()
	{
		return this.needsToResetSoftFence;
	}

	// instance variables

	private volatile boolean needsToResetSoftFence = false;

	private boolean sessionMemberUsesMTformat = false;

	private void trace(final Object obj, final String method, final String text) {
		Log.trace(obj,method, "== "+getSessionName()+" == " + text);
	}

	private void trace(final Object obj, final String method, final String text, final String [] inserts) {
		Log.trace(obj,method, "== "+getSessionName()+" == " + text, inserts);
	}

	private void entry(final Object obj, final String method) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+"");
	}

	private void entry(final Object obj, final String method, final Object[] inserts) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+inserts );
	}

	private void entry(final Object obj, final String method,final String text) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+text );
	}

	private void exit(final Object obj, final String method) {
		Log.exit(obj,method, "== "+getSessionName()+" == ");
	}

	private void exit(final Object obj, final String method,final Object text) {
		Log.exit(obj,method, "== "+getSessionName()+" == "+text);
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException
	{
		return null;
	}

	/**
	 *  Returns whether the session member should use the multi-target format.
	 *  The un-documented property #gm.sessionmember.multitarget.format overrides the decision when set;
	 *  otherwise the stored flag is used, and failing that whether the multi-target feature code is installed.
	 *   
	 * @return boolean true if the multi-target format should be used
	 */
	
	protected boolean shouldSessionMemberUseMTformat(){
		final String METHOD = "shouldSessionMemberUseMTformat";
		boolean ret = false;
		
		// When set, the property decides alone, with true as the fallback value.
		if (CSMConfiguration.isSet(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT)){
			trace(this,METHOD,"gm.sessionmember.multitarget.format was set so override with property setting");
			ret = CSMConfiguration.get(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT,true);
		} else {
			// Only a stored true is final. A stored false falls through to a feature code lookup
			// on every call.
			if (sessionMemberUsesMTformat){
				ret = sessionMemberUsesMTformat;
			} else {
				if (isMultiTargetFeatureCodeInstalledOnSource()){
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		
		return ret;
	}

	private void setSessionMemberUsesMTformat(boolean originalMTFormat) {
		sessionMemberUsesMTformat = originalMTFormat;
		
	}

	private boolean isMultiTargetFeatureCodeInstalledOnSource() {
		System.out.println("state mgr " + getStateMgr().getSessionName());
		System.out.println(" seq name " + sequenceName + " getSequenceInfo(sequenceName) " + getStateMgr().getSequenceInfo(sequenceName));
   	   	// When the sequence direction is false, the target box is checked instead of the source
   	   	// box, despite the method name. getSequenceInfo must not return null here.
   	   	boolean direction = getStateMgr().getSequenceInfo(sequenceName).getSeqDirection() ;
   	   	if(direction)
		{
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(getSourceBox()).isFeatureCodeInstalled(new MultiTargetFeatureCode());	
		}
		else
		{
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(getTargetBox()).isFeatureCodeInstalled(new MultiTargetFeatureCode());
		}


	}
}
