package com.ibm.csm.server.session;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implementation of the IZOSHyperswapManager interface.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * HyperSwap handlers keyed by z/OS id.
	 */
	private Map<ZOSID,ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID,ZOSHyperswapHandler>();




    /**
     * Returns the sequence to the third site that matches the direction of the given sequence
     * for MGM-type sessions, or null if none applies.
     */
    private String getXdSequence(String sessionName, String sequenceName){
        String METHOD = "getXdSequence" ;

        SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);

        // A missing or failed session query is treated as no third-site sequence.
        if(sessionInfo == null || !sessionInfo.isSuccessful()){
            Log.error(this, METHOD, "Unable to get the sessionInfo for: " + sessionName);
            return null;
        }

        SequenceInfo h1h2Sequence = null;
        String xdSequence = null;

        // There is no break, so if several sequences share the name, the last one wins.
        for(SequenceInfo sequenceInfo : sessionInfo.getSequences()){
            if(sequenceInfo.getSequenceName().equals(sequenceName)){
                h1h2Sequence = sequenceInfo;
            }
        }

        if(h1h2Sequence != null){
            // MGMRules is tested before MGMPracticeOneSiteRules. A true direction means the H2
            // side, so the third-site leg starts at H2; otherwise it starts at H1. Any other rules
            // type leaves the result null.
            if(sessionInfo.getCopyRules() instanceof MGMRules && h1h2Sequence.getSeqDirection()){
                xdSequence = "H2-H3";
            }else if(sessionInfo.getCopyRules() instanceof MGMRules){
                xdSequence = "H1-H3";
            }else if (sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules && h1h2Sequence.getSeqDirection()){
                xdSequence = "H2-I3";
            }else if (sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules){
                xdSequence = "H1-I3";
            }
        }else{
            // An unknown sequence name is logged and yields null, the same result as a non-MGM
            // session.
            Log.error(this, METHOD, "Unable to find h1h2Sequence. Session Name: " + sessionName + " Sequence Name: " + sequenceName );
        }

        return xdSequence;
    }

    /**
     * Used to determine if the session is a MGM or a MGMPracticeOneSite with HyperSwap set
     * @param sessionName name of session to check
     * @return true if session is of type MGM or MGMPracticeOneSite and has the HyperSwap option set, false otherwise
     */
    private boolean isMGMType(String sessionName){
        SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
        if(sessionInfo == null || !sessionInfo.isSuccessful()){
            return false;
        }
        CopyRules rules = sessionInfo.getCopyRules();
        if(rules instanceof MGMRules || rules instanceof MGMPracticeOneSiteRules){
            Options opt = (Options) rules.getOptions().get("HYPERSWAP");
            // The option is checked to be HyperswapOptions before the cast; any other type, or no
            // entry, counts as not set.
            if(opt!=null && opt instanceof HyperswapOptions){
                return opt!=null && ((HyperswapOptions)opt).isSet();
            }
        }
        return false;
    }

    /**
     * Determines whether to invoke incremental flash on z/OS or set up full copies based on CSMConfig parameter
     * @return true if support enabled, false if it is to be disabled
     */
    private boolean isAvoidFullCopySupportEnabled() {

        // If the configuration key is absent, support is enabled.
        return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.enableAvoidFullCopySupport",true);
    }

	/**
	 * Returns the ZOSHyperswapHandler for the associated state mgr if item exists, otherwise NULL
	 *
	 * @param sessionName the name of session to get state mgr for
	 * @param sequenceName the sequence name
	 *
	 * @return The ZOSHyperswapHandler
	 */
	protected ZOSHyperswapHandler getHyperswapHandler(String sessionName, String sequenceName) {
	    ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
	    return getHyperswapHandler(context.getZOSID());
	}

	/**
	 * Returns the ZOSHyperswapHandler for the associated state mgr if item exists, otherwise NULL
	 *
	 * @param stateMgr The state manager to use if one is provided, null otherwise
	 * @param sessionName the name of session to get state mgr for
	 * @param sequenceName the sequence name
	 *
	 * @return The ZOSHyperswapHandler
	 */
	private ZOSHyperswapHandler getHyperswapHandler(StateMgr stateMgr, String sessionName, String sequenceName) {
        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        return getHyperswapHandler(context.getZOSID(stateMgr));
    }

	/**
	 * Returns the ZOSHyperswapHandler for the given z/OS id, creating it if needed, or NULL if the id is NULL
	 *
	 * @param zosid the z/OS id
	 *
	 * @return The ZOSHyperswapHandler
	 */
	private ZOSHyperswapHandler getHyperswapHandler(ZOSID zosid) {
        if(zosid == null){
            return null;
        }

        ZOSHyperswapHandler hyperswapHandler = null;
        // The lookup and the create run under one lock on the map, so two threads asking for the
        // same z/OS id end up sharing one handler instead of each creating its own.
        synchronized( hyperswapHandlers ) {
            hyperswapHandler = hyperswapHandlers.get(zosid);
            if ( hyperswapHandler == null ) {
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.put(zosid, hyperswapHandler);
            }
        }
        return hyperswapHandler;
	}

	public void shutdownHyperSwapHandler(ZOSID zosid) {
        // Shutdown and removal share the same lock as creation, so no caller can fetch this
        // handler between its shutdown and its removal; the next lookup for this id creates a
        // fresh handler.
        synchronized( hyperswapHandlers ) {
            ZOSHyperswapHandler handler = hyperswapHandlers.get(zosid);
            if (handler != null)
                handler.shutdown();
            hyperswapHandlers.remove(zosid);
        }
    }

    private HSIBCmdResult buildHSIBCmdFailedResult(String sessionName, HSIBCommandResult result) {
        // The message arguments are, in order, the session name, the return code string and the
        // reason code string.
        return new HSIBCmdResult("IWNR5425E",
            new String[] {sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr()});
    }

    /**
     * Pings the session's hyperswap handler to check whether the session is loaded without errors.
     *
     * @param sessionName the session name to look for
     */
    public boolean isSessionLoadedNoErrors(StateMgr stateMgr, String sessionName, String sequenceName) {
        String METHOD = "isSessionLoadedNoErrors";
        Log.entry(this, METHOD);

        // Get handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(stateMgr, sessionName, sequenceName);
        if (hyperswapHandler == null) {
            Log.error(this, "isSessionLoadedNoErrors", "Hyperswap Handler is null");
            return false;
        }

        // Send command
        HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);

        // If successful then session is loaded and has no errors
        return res.getReturnCode() == 0 && (res.getResults() != null && (res.getResults().getSessionStatusFlags() == 0));
    }

    /**
     * Retrieves the {@link HyperswapOptions} applied to the session.
     *
     * @param stateMgr state manager for the session.
     * @param sequenceName name of sequence (H1-H2/H2-H1)
     * @return The {@link HyperswapOptions} applied to the session.
     *         This value is <code>null</code> if the stateMgr is <code>null</code>
     */
    public HyperswapOptions getHyperswapOptions(StateMgr stateMgr, String sequenceName) {
        if (null == stateMgr) return null;
        // For multi-target rules, the key has the sequence name appended, so "H1-H2" looks up
        // "HYPERSWAPH1-H2". Other rules use the plain "HYPERSWAP" key.
        if (stateMgr.isMultiTargetMMRules()) {
            return (HyperswapOptions) stateMgr.getCopyRules().getOptions().get("HYPERSWAP" + sequenceName);
        } else {
            return (HyperswapOptions) stateMgr.getCopyRules().getOptions().get("HYPERSWAP");
        }
    }

    /**
     * Retrieves the {@link ZOSHardenedFreezeOption} applied to the session.
     *
     * @param stateMgr state manager for the session.
     * @param sequenceName name of sequence (H1-H2/H2-H1)
     * @return The {@link ZOSHardenedFreezeOption} applied to the session.
     *         This value is <code>null</code> if the stateMgr is <code>null</code>
     */
    public ZOSHardenedFreezeOption getHardenedFreezeOptions(StateMgr stateMgr, String sequenceName) {
        if (null == stateMgr) return null;
        if (stateMgr.isMultiTargetMMRules()) {
            // Same keying as HyperSwap: "H1-H2" looks up "Hardened FreezeH1-H2".
            return (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze" + sequenceName);
        } else {
            // The hardened freeze option is not sequence specific here
            Log.debug(this, "getHFOptions", "HF option isset? " + (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze"));
            return (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze");
        }
    }

    /**
     *
     * @param sessionName name of the session
     * @return list of sequence IDs for the specified session, empty array if session not found
     */
    public String[] getSequencesForSessions(String sessionName) {
        // MM HyperSwap sessions report only H1-H2.
    	// Otherwise return all participating sequences that have HyperSwap specified.
    	StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        // An unknown session yields an empty array, never null.
        if (stateMgr == null) return new String[0];
    	// MM HyperSwap sessions report H1-H2 whatever their participating sequences are.
    	if (stateMgr.getCopyRules() instanceof MMHyperswapRules){
            return new String[] {"H1-H2"};
        }else{
    		ArrayList<String> sequences = new ArrayList<String>(3);
            for (String sequenceName : stateMgr.getParticipatingSequences()) {
                // Participating sequences whose definition is not hyperswapable are left out, so
                // the result can be empty.
                if (stateMgr.getCopyRules().getSequence(sequenceName).isHyperswapable()) {
                    sequences.add(sequenceName);
                }
            }
            return sequences.toArray(new String[sequences.size()]);
    	}
    }


    /**
     * Determines if the thread is the Async Loader and the load with the session name and sequence is currently in process
     *
     * @return true if thread is Async loader and a load of the same session name and sequence is in progress
     */
    public boolean checkForRecursiveLoad(String sessionName, String seqName) {

        // Only an AsyncLoadHelper thread can be running a load, so any other thread never counts
        // as a recursive load.
        if(!(Thread.currentThread() instanceof AsyncLoadHelper)){
            return false;
        }

        AsyncLoadHelper helper = (AsyncLoadHelper)Thread.currentThread();

        // A match needs both the session and the sequence name of the load in progress. A null
        // argument never matches.
        if(helper.sequenceName.equals(seqName) && helper.sessionName.equals(sessionName)){
            return  true;
        }

        return false;
    }
}
