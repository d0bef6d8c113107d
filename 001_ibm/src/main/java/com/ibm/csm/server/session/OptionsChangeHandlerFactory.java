/*
 * Picks the OptionsChangedHandler that will apply a session's changed options, choosing by the
 * options' name. A sequence name is passed to the MMHYPER, Hardened Freeze and sometimes HYPERSWAP
 * handlers. That name comes from the options when set; otherwise findHSSequence supplies it.
 * findHSSequence searches a practice-one-site session's participating sequences for the first
 * hyperswappable one and defaults to H1-H2. Each choice is logged before the handler is built.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.options.GenericOptionChangedHandler;
import com.ibm.csm.server.session.options.HyperswapOptionsChangeHandler;
import com.ibm.csm.server.session.options.MMHyperswapOptionsChangeHandler;
import com.ibm.csm.server.session.options.OpenSwapOptionsHandler;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.options.ZOSHyperSwapPriorityOptionChangedHandler;
import com.ibm.csm.server.session.options.ZOSSysplexOrSystemNameChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

public class OptionsChangeHandlerFactory{
	/**
	 * Never returns null. Each recognised options name maps to its own handler, and any other
	 * name, including null, falls to the generic handler, because the constant is on the left of
	 * equals.
	 */
	public static OptionsChangedHandler getOptionsChangeHandler(StateMgr session, Options options, Map<String, Options> originalOptions){
		final String METHOD = "getOptionsChangeHandler";
		String sequenceName = options.getSequenceName();
		
		// The fallback is computed even for option types whose handler takes no sequence name.
		if( sequenceName == null ){
			sequenceName = findHSSequence(session);
		}
		
		//MM-Hyperswap options
		if("MMHYPER".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: MMHyperSwapOptionsChangeHandler");
			return new MMHyperswapOptionsChangeHandler(session, originalOptions, sequenceName);
		}
		
		//Hyperswap options
		else if("HYPERSWAP".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: HyperswapOptionsChangeHandler");
			// HYPERSWAP checks the options' own sequence name, not the fallback. When none is set,
			// the two-argument constructor is used and findHSSequence's result is ignored.
			if( options.getSequenceName() == null )
				return new HyperswapOptionsChangeHandler(session, originalOptions);
			else
				return new HyperswapOptionsChangeHandler(session, originalOptions, options.getSequenceName());
		}
		
		//Openswap options
		else if( "OPENSWAP".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: OpenSwapOptionsHandler");
			// The OPENSWAP, sysplex or system name, and priority handlers below receive no
			// sequence name.
			return new OpenSwapOptionsHandler(session, originalOptions);
		}
		
		//Z/OS Hardened Freeze options
		else if( "Hardened Freeze".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: ZOSHardenedFreezeOptionsChangeHandler");
			return new ZOSHardenedFreezeOptionsChangeHandler(session, originalOptions, sequenceName);
		}
		
		//Z/OS SysplexName/SystemName options
		else if( "ZOSSysplexOrSystemName".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: ZOSSysplexOrSystemNameChangeHandler");
			return new ZOSSysplexOrSystemNameChangeHandler(session, originalOptions);
		}
		
		//Z/OS HyperSwapPriorityOption
		else if( "HyperSwapPriorityOption".equals(options.getOptionsName())){
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: ZOSHyperSwapPriorityOptionChangedHandler");
			return new ZOSHyperSwapPriorityOptionChangedHandler(session, originalOptions);
		}

		//all others
		else{
			Log.exit(OptionsChangedHandler.class, METHOD, "returning change handler: GenericOptionChangedHandler");
			return new GenericOptionChangedHandler(session, originalOptions);
		}
	}
	
	private static String findHSSequence(StateMgr session){
	
		// Only sessions with MMPracticeOneSiteRules are searched. Any other rules go straight to
		// the H1-H2 default.
		if(session.getCopyRules() instanceof MMPracticeOneSiteRules ){
			
			// Returns the first participating sequence whose copy-rules entry is hyperswappable,
			// in the order getParticipatingSequences iterates.
			for( String s : session.getParticipatingSequences()){
				Sequence seq = session.getCopyRules().getSequences().get(s);
				if(seq.isHyperswapable()){
					return s;
				}
			}
			
		}
		
		
		//Default to "H1-H2" if no hyperswappable sequence is found
		return "H1-H2";
	}
}
