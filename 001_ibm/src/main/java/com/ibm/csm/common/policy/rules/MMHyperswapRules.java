/*
 * Configures a BaseRules instance for Basic HyperSwap on the single sequence H1-H2. The
 * constructor builds the state machine by hand rather than through a helper. A shared TERMINATE op
 * comes first, then a loop runs once per mode, H1 and H2. Each pass defines that mode's start and
 * stop ops and its Defined, Preparing, Prepared, Suspending, Suspended, Target Available and
 * Terminating states, with the commands offered in each. After the loop, each Target Available
 * state is given the other mode's start command.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.State;

/**
 * The copy rules of Basic HyperSwap sessions: z/OS manages the Metro Mirror pairs (it freezes
 * them and swaps the hosts to the other site), so the session starts, stops, swaps and
 * terminates; there is no suspend or recover of its own.
 */
public class MMHyperswapRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMHyperswapRules()
	{
		super("Basic HyperSwap", "MMHyperswap", "HSIB", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_HYPERSWAP);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("HSIBCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "HSIB")).hyperswapable();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		addOption(new MMHyperswapOptions());
		String seq = "H1-H2";
		String[] seqs = { seq };
		// A single TERMINATE op serves both modes; each mode's states offer it under the label
		// Terminate.
		op("TERMINATE", TERMINATING, tryRun("terminate", seq));
		for (String mode : new String[] { "H1", "H2" })
		{
			String to = otherRole(seq, mode);
			// For mode H1, to is H2, start is "Start H1->H2", startOp is "START H1->H2" and stopOp
			// is "STOP H1". Mode H2 gives "START H2->H1" and "STOP H2".
			String start = "Start " + mode + "->" + to, startOp = start.toUpperCase(), stopOp = "STOP " + mode;
			// Starting from H1 copies FORWARDS and starting from H2 copies BACKWARDS over the same
			// H1-H2 sequence.
			op(startOp, PREPARING, role(mode), direction(seq, "H1".equals(mode) ? SequenceAction.FORWARDS : SequenceAction.BACKWARDS), run("start", seq, SYNC));
			op(stopOp, SUSPENDING, tryRun("stop", seq));
			offer(state(mode, DEFINED, seqs), start, startOp).notIfNoCopysets();
			State preparing = state(mode, PREPARING, seqs);
			offer(preparing, "Stop", stopOp);
			offer(preparing, "Terminate", "TERMINATE");
			whenAll(preparing, seqs, PREPARED, PREPARED);
			State prepared = state(mode, PREPARED, seqs);
			offer(prepared, "Stop", stopOp);
			offer(prepared, "Terminate", "TERMINATE");
			// Prepared moves to Suspended when every H1-H2 pair is suspended, but only with the
			// ifHeartbeatOn condition; the other transitions come from whenAll.
			on(prepared, "ALL " + seq + SUSPENDED, SUSPENDED).ifHeartbeatOn();
			State suspending = state(mode, SUSPENDING, seqs);
			offer(suspending, "Terminate", "TERMINATE");
			whenAll(suspending, seqs, SUSPENDED, SUSPENDED);
			State suspended = state(mode, SUSPENDED, seqs);
			offer(suspended, start, startOp);
			offer(suspended, "Terminate", "TERMINATE");
			whenAll(suspended, seqs, PREPARED, PREPARED);
			State available = state(mode, TARGET_AVAILABLE, seqs);
			offer(available, start, startOp);
			offer(available, "Terminate", "TERMINATE");
			State terminating = state(mode, TERMINATING, seqs);
			offer(terminating, "Terminate", "TERMINATE");
			whenAll(terminating, seqs, DEFINED, DEFINED);
			// The HyperSwap states for the mode are added under the IF_HS_CMD_AVAILABLE check,
			// swapping toward the other role.
			hyperswapStates(mode, seq, to, IF_HS_CMD_AVAILABLE, "HyperSwap", "hyperswap event");
		}
		// These offers reuse op names built in the loop. The H2 Target Available state offers
		// "START H1->H2", which is mode H1's startOp, and the H1 state offers mode H2's start.
		offer(getState(TARGET_AVAILABLE, "H2"), "Start H1->H2", "START H1->H2");
		offer(getState(TARGET_AVAILABLE, "H1"), "Start H2->H1", "START H2->H1");
		completeModes(seqs, "TERMINATE");
	}
}
