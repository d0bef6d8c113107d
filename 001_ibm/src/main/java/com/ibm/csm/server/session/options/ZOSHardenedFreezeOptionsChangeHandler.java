/*
 * Applies a change of the Hardened Freeze option for one sequence of a session in two steps.
 * changeOptions validates the change and records the new load state. changesSaved runs after the
 * options are stored; it resets the session's last processed event and may forward the options to
 * the HyperSwap manager. Under multi-target MM rules the option is looked up under a key specific
 * to the sequence.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * Handles a change of the z/OS Hardened Freeze option of a sequence: turning it on needs a z/OS
 * HyperSwap manager on this server and marks the sequence as not yet loaded, turning it off marks
 * it as turned off (unless HyperSwap manages it); an active session forwards the change to the
 * z/OS HyperSwap manager once it is saved.
 */
public class ZOSHardenedFreezeOptionsChangeHandler extends OptionsChangedHandler {

	private final String sequenceName;

	public ZOSHardenedFreezeOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
		super(session, originalOptions);
		this.sequenceName = sequenceName;
	}

	/**
	 * True for the messages the HyperSwap and Hardened Freeze management put on pairs (IWNR54xx),
	 * which a new HyperSwap result may replace.
	 */
	public static boolean isHSorHFMessage(String msgKey) {
		// A null key answers false.
		return msgKey != null && msgKey.startsWith("IWNR54");
	}

	private String optionKey() {
		// For example, with multi-target rules and sequence S the key is NAME followed by S,
		// otherwise NAME alone, so the original options must be stored under the same key.
		return getSession().isMultiTargetMMRules() ? ZOSHardenedFreezeOption.NAME + sequenceName : ZOSHardenedFreezeOption.NAME;
	}

	private static boolean isSet(Options option) {
		// Options of another type, and null, count as not set.
		return option instanceof ZOSHardenedFreezeOption && ((ZOSHardenedFreezeOption) option).isSet();
	}

	@Override
	public CmdResult changeOptions(Options newOptions) {
		final String METHOD = "changeOptions";
		StateMgr session = getSession();
		String[] inserts = new String[] { session.getSessionName() };
		boolean wasSet = isSet(getOriginalOptions().get(optionKey()));
		boolean nowSet = isSet(newOptions);
		Log.debug(this, METHOD, "Hardened Freeze " + wasSet + " -> " + nowSet);
		// Turning the option on is refused when this server has no HyperSwap manager, unless the
		// session is in Defined. Turning it off or leaving it unchanged is never refused here.
		if (nowSet && !wasSet && CSM.getZoshm() == null && !"Defined".equals(session.getState()))
			return new CmdResult("IWNR1824E", inserts);
		SequenceInfo seq = session.getSequenceInfo(sequenceName);
		// When HyperSwap is set for the sequence, the load state is left alone. A missing sequence
		// counts as not HyperSwap-managed, so its state is still set.
		boolean hsManaged = seq != null && session.isZOSHyperSwapSet(sequenceName);
		if (!hsManaged) {
			if (nowSet && !wasSet)
				session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
			else if (!nowSet && wasSet)
				session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
		}
		// An unchanged value, either both set or both off, also reaches this result without
		// touching the state.
		return new CmdResult("IWNR1228I", inserts);
	}

	@Override
	public CmdResult changesSaved() {
		StateMgr session = getSession();
		session.resetLastProcessedEvent();
		// The change is forwarded only for a shadowing session whose sequence participates;
		// otherwise null is returned.
		if (session.isShadowing() && session.isSequenceParticipating(sequenceName))
			return ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(),
					session.getCopyRules().getOptions(), false, sequenceName);
		return null;
	}
}
