/*
 * Builds the state machine of a session by registering named operations, states, user commands and
 * events in the tables inherited from CopyRules. failoverFailback and practiceStates call
 * continuousStates once per mode, then cross-offer the starts with offerStart and finish with
 * completeModes; multiTargetStates and flashCopyStates build on the same helpers. The sequences
 * must already be defined, because whenAll, seqBetween, copyMode and terminationOrder read them.
 * Later builders also find earlier operations and states by name (for example "RECOVER" or
 * "SUSPEND H1"), so the order of calls matters. Operation names are derived from command texts and
 * modes, so renaming a command renames its operation.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CheckBinarySessionOptionAction;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.policy.status.ClearStatusMessageAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The state tables the session types are built from. A user command runs an operation that moves
 * the session to a transitional state (Preparing, Suspending, Recovering, Terminating) and runs the
 * hardware commands of its steps on the drivers of a sequence; the state check of the session then
 * raises "ALL &lt;sequence&gt;&lt;pair state&gt;" events (or "Sequences A/B &lt;pair state&gt;" for
 * two sequences) that move it on to Prepared, Suspended, Target Available or Defined. The states
 * of a mode are those of its production role; a recover to the other site changes the role.
 */
abstract class BaseRules extends CopyRules
{
	private static final long serialVersionUID = 1L;

	/**
	 * These texts are the keys getState uses, and they also end the event names: "ALL H1-H2" +
	 * PREPARED gives "ALL H1-H2Prepared". Changing one therefore changes which events match.
	 */
	static final String DEFINED = "Defined";
	static final String PREPARING = "Preparing";
	static final String PREPARED = "Prepared";
	static final String SUSPENDING = "Suspending";
	static final String SUSPENDED = "Suspended";
	static final String RECOVERING = "Recovering";
	static final String TARGET_AVAILABLE = "Target Available";
	static final String TERMINATING = "Terminating";

	/** The checks StateMgr.getAvailableCommands makes before it offers a command. */
	static final int SVC_ONLY = 1;
	static final int ESS_ONLY = 2;
	static final int IF_FREEZE_POLICY_SET = 3;
	static final int NOT_IF_HYPERSWAP = 4;
	static final int IF_RECOVERABLE = 6;
	static final int IF_HS_CMD_AVAILABLE = 7;
	static final int IF_HS_CMD_AVAILABLE_H1H2 = 8;
	static final int IF_HS_CMD_AVAILABLE_H1H3 = 9;
	static final int IF_HS_CMD_AVAILABLE_H2H3 = 10;

	/**
	 * multiTargetStates compares leg options with these arrays by identity (==), so legs must pass
	 * these very arrays, not equal copies, for the sync and GC tests to hold.
	 */
	static final CmdFlagOption[] SYNC = { ContinuousCmdOption.SYNCHRONOUS };
	static final CmdFlagOption[] ASYNC = { ContinuousCmdOption.ASYNCHRONOUS };
	static final CmdFlagOption[] GC = { ContinuousCmdOption.EXTENDED_DISTANCE };

	/**
	 * completeModes walks this list, so a state left out here is never filled in.
	 */
	private static final String[] ALL_STATES = { DEFINED, PREPARING, PREPARED, SUSPENDING, SUSPENDED, RECOVERING, TARGET_AVAILABLE, TERMINATING };

	BaseRules(String name, String shortName, String type, String[] roles, FeatureLicense license)
	{
		super(name, shortName, type, roles, license, 1);
	}

	//------------------------------------------------------------------
	// steps and operations
	//------------------------------------------------------------------

	/** A step that runs a hardware command on a sequence; the operation ends when it fails. */
	static Step run(String cmd, String seq, CmdFlagOption... options)
	{
		// The step name is the command followed by the sequence: run("start", "H1-H2") gives
		// "start H1-H2". OperationBreakOnErrorAction follows the command.
		return new Step(cmd + " " + seq, new CommandAction(cmd, seq, options), new OperationBreakOnErrorAction());
	}

	/** A step that runs a hardware command on a sequence and goes on whatever its result. */
	static Step tryRun(String cmd, String seq, CmdFlagOption... options)
	{
		// Without the break action, a failing command lets the later steps run. Suspends, freezes,
		// stops, thaws and terminates use this, so one failing sequence does not leave the others
		// untouched.
		return new Step(cmd + " " + seq, new CommandAction(cmd, seq, options));
	}

	/** A step that runs a hardware command only when a session option is (or is not) set. */
	static Step runIf(String optionKey, boolean set, String cmd, String seq, CmdFlagOption... options)
	{
		// The option check comes before the command in the same step; continuousStates passes
		// set=false so that a thaw follows a freeze only when the freeze policy option is not set.
		return new Step(cmd + " " + seq, new CheckBinarySessionOptionAction(optionKey, set), new CommandAction(cmd, seq, options));
	}

	static Step role(String role)
	{
		return new Step("role " + role, new SessionProdRoleChangeAction(role));
	}

	static Step direction(String seq, int action)
	{
		// action is a SequenceAction constant such as FORWARDS, BACKWARDS, REVERSE, or a copy type
		// or GC-only setting.
		return new Step("direction " + seq, new SequenceAction(seq, action));
	}

	static Step hyperswap(String name, String seq)
	{
		return new Step(name + " " + seq, new HyperswapAction(name, seq));
	}

	static Step step(String name, Action... actions)
	{
		return new Step(name, actions);
	}

	/** An operation that moves the session to the given state (null keeps it) and runs the steps. */
	Operation op(String name, String toState, Step... steps)
	{
		// The transition starts from ANY_STATE, so the operation moves the session to toState from
		// whatever state it runs in.
		Operation op = addOperation(new Operation(name, steps));
		if (toState != null)
			op.transition(Operation.ANY_STATE, toState);
		return op;
	}

	/** An operation made of steps collected in a list. */
	Operation op(String name, String toState, List<Step> steps)
	{
		// The list is copied into an array here, so changing or reusing the list afterwards does
		// not change this operation.
		return op(name, toState, steps.toArray(new Step[steps.size()]));
	}

	//------------------------------------------------------------------
	// states, commands and events
	//------------------------------------------------------------------

	/** @return the state of a mode, made (taking part the given sequences) when it is missing */
	State state(String mode, String name, String... seqs)
	{
		// getState takes the state name first and the mode second, the reverse of addState.
		State state = getState(name, mode);
		if (state == null)
		{
			state = addState(mode, new State(name, describe(name), seqs));
			// Preparing is where a copy runs (a Global Copy stays there); the others pass
			if (SUSPENDING.equals(name) || RECOVERING.equals(name) || TERMINATING.equals(name))
				state.transitioning();
		}
		// An existing state is returned as it is, and the seqs of a later call are ignored.
		return state;
	}

	private static String describe(String state)
	{
		if (DEFINED.equals(state))
			return "The session is defined; no copy is active";
		if (PREPARING.equals(state))
			return "The copy is being established";
		if (PREPARED.equals(state))
			return "Every pair is copying and consistent";
		if (SUSPENDING.equals(state))
			return "The copy is being suspended";
		if (SUSPENDED.equals(state))
			return "The copy is suspended and the targets are consistent";
		if (RECOVERING.equals(state))
			return "The targets are being made available";
		if (TARGET_AVAILABLE.equals(state))
			return "The targets are available to hosts";
		// Any name not matched above, TERMINATING included, gets this text.
		return "The copy is being removed";
	}

	/** Offers a user command in a state. */
	static UserCommand offer(State state, String command, String operation, int... checks)
	{
		// With no checks an empty array is passed. The command is returned so callers can chain
		// notIfNoCopysets, when or further checks.
		UserCommand cmd = new UserCommand(command, operation).checks(checks);
		state.add(cmd);
		return cmd;
	}

	/** The session moves to a new state when the event arrives. */
	static SessionStateChangeEvent on(State state, String event, String newState)
	{
		SessionStateChangeEvent sce = new SessionStateChangeEvent(event, newState);
		state.add(sce);
		return sce;
	}

	/** The session runs an operation when the event arrives. */
	static Event react(State state, String event, String operation)
	{
		// operation may be null, as multiTargetStates passes when only a conditional event should
		// act.
		Event e = new Event(event, operation);
		state.add(e);
		return e;
	}

	/**
	 * The session moves to a new state when all the pairs of the followed sequences reach a pair
	 * state: one sequence raises "ALL &lt;seq&gt;&lt;pair state&gt;"; more raise "Sequences A/B
	 * &lt;pair state&gt;", which names every sequence of the session in that state (hidden ones
	 * too) in the order the session processes its sequences (job, source role, name), so each
	 * such set that holds the followed sequences is known, in that order and in the given one.
	 *
	 * @return the events
	 */
	List<SessionStateChangeEvent> whenAll(State state, String[] follow, String pairState, String newState)
	{
		List<SessionStateChangeEvent> events = new ArrayList<SessionStateChangeEvent>();
		// One sequence gives one event: follow {"H1-H2"} with PREPARED gives "ALL H1-H2Prepared",
		// with no space between the two parts.
		if (follow.length == 1)
		{
			events.add(on(state, "ALL " + follow[0] + pairState, newState));
			return events;
		}
		List<String> followed = Arrays.asList(follow);
		// Every sequence of the session that is not followed, hidden ones included, may or may not
		// share the pair state, so each subset of them is tried.
		List<Sequence> others = new ArrayList<Sequence>();
		for (Sequence seq : getSequences().values())
			if (!followed.contains(seq.getName()))
				others.add(seq);
		Set<String> names = new LinkedHashSet<String>();
		// The followed sequences alone, in the given and in the reversed order, are always among
		// the names. The LinkedHashSet drops repeats and keeps this order.
		names.add(join(followed));
		List<String> reversed = new ArrayList<String>(followed);
		Collections.reverse(reversed);
		names.add(join(reversed));
		// Bit i of mask adds others.get(i), so k others give 2^k sets. For example, with follow
		// {H1-H2, H2-H3} and other H1-H3, mask 0 gives the sorted pair and mask 1 the sorted
		// three, for up to four event names in all.
		for (int mask = 0; mask < (1 << others.size()); mask++)
		{
			List<Sequence> set = new ArrayList<Sequence>();
			// getSequence must find every followed name, or the comparator below fails on null.
			for (String name : follow)
				set.add(getSequence(name));
			for (int i = 0; i < others.size(); i++)
				if ((mask & (1 << i)) != 0)
					set.add(others.get(i));
			Collections.sort(set, new Comparator<Sequence>()
			{
				public int compare(Sequence a, Sequence b)
				{
					if (a.getJobNumber() != b.getJobNumber())
						return a.getJobNumber() < b.getJobNumber() ? -1 : 1;
					if (a.getSource() != b.getSource())
						return a.getSource() < b.getSource() ? -1 : 1;
					return a.getName().compareTo(b.getName());
				}
			});
			List<String> setNames = new ArrayList<String>();
			for (Sequence seq : set)
				setNames.add(seq.getName());
			names.add(join(setNames));
		}
		for (String name : names)
			events.add(on(state, "Sequences " + name + " " + pairState, newState));
		return events;
	}

	private static String join(List<String> seqs)
	{
		StringBuffer sb = new StringBuffer();
		for (String seq : seqs)
			sb.append(sb.length() == 0 ? "" : "/").append(seq);
		return sb.toString();
	}

	/**
	 * Gives every mode every state some mode has, taking part the given sequences, so that an
	 * operation that changes the role after it changed the state, or the state check that makes a
	 * session Defined, always finds the state; a state made here only offers Terminate and follows
	 * its sequences to Defined.
	 */
	void completeModes(String[] seqs, String terminateOp)
	{
		Hashtable<String, Hashtable<String, State>> all = getStates();
		// The mode keys are copied first, so adding states inside the loop cannot disturb the
		// iteration. Only modes already in the table are filled.
		for (String mode : new ArrayList<String>(all.keySet()))
		{
			for (String name : ALL_STATES)
			{
				if (getState(name, mode) == null)
				{
					State state = state(mode, name, seqs);
					// Defined gets no Terminate. Terminating alone also gets the events to
					// Defined, since the other filled states offer no way out but Terminate.
					if (!DEFINED.equals(name))
						offer(state, "Terminate", terminateOp);
					if (TERMINATING.equals(name))
						whenAll(state, seqs, DEFINED, DEFINED);
				}
			}
		}
	}

	//------------------------------------------------------------------
	// point in time copies
	//------------------------------------------------------------------

	/**
	 * FlashCopy: Start prepares the copy (an incremental relationship that does not copy yet),
	 * Flash makes the targets available, Terminate withdraws. ESS/DS8000 pairs can also copy in the
	 * background and be restored from the target when the copy is persistent.
	 */
	void flashCopyStates(String mode, String seq)
	{
		String[] seqs = { seq };
		// Operation names here carry no mode, unlike those of continuousStates.
		op("START", PREPARING, run("start", seq));
		op("FLASH", TARGET_AVAILABLE, run("flash", seq));
		// A terminate command with INITIATE_BACKGROUND_COPY starts the background copy, and a
		// polling thread is started next; the state stays Target Available.
		op("INITIATE BACKGROUND COPY", null, run("terminate", seq, ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY),
				step("poll " + seq, new ThreadAction(seq, "FCCopyCompletePolling")));
		// Run on the seq + "_FC_COPY_COMPLETE" event from Target Available, it only clears the
		// status message.
		op("FC COPY COMPLETE", null, step("clear " + seq, new ClearStatusMessageAction(seq)));
		op("RESTORE", null, run("restore", seq));
		op("TERMINATE", TERMINATING, run("terminate", seq));

		State defined = state(mode, DEFINED, seqs);
		offer(defined, "Start", "START").notIfNoCopysets();
		offer(defined, "Flash", "FLASH").notIfNoCopysets();

		State preparing = state(mode, PREPARING, seqs);
		offer(preparing, "Flash", "FLASH");
		offer(preparing, "Terminate", "TERMINATE");
		whenAll(preparing, seqs, PREPARED, PREPARED);
		// A flash while Preparing can bring the pairs straight to Target Available without passing
		// through Prepared.
		whenAll(preparing, seqs, TARGET_AVAILABLE, TARGET_AVAILABLE);

		State prepared = state(mode, PREPARED, seqs);
		offer(prepared, "Flash", "FLASH");
		offer(prepared, "Terminate", "TERMINATE");
		whenAll(prepared, seqs, TARGET_AVAILABLE, TARGET_AVAILABLE);

		State available = state(mode, TARGET_AVAILABLE, seqs);
		offer(available, "Flash", "FLASH");
		offer(available, "Start", "START");
		offer(available, "Initiate Background Copy", "INITIATE BACKGROUND COPY", ESS_ONLY);
		UserCommand restore = offer(available, "Restore", "RESTORE", ESS_ONLY);
		// A second Restore, also ESS_ONLY, that applies under the H1T1_FC_PERSISTENT conditional.
		restore.addConditionalCmd(new UserCommand("Restore", "RESTORE").checks(ESS_ONLY).when(UserCommand.CmdConditional.H1T1_FC_PERSISTENT));
		offer(available, "Terminate", "TERMINATE");
		whenAll(available, seqs, PREPARED, PREPARED);
		react(available, seq + "_FC_COPY_COMPLETE", "FC COPY COMPLETE");
		// a copy that completed its background copy is withdrawn by the hardware, but the targets stay
		available.doNotGoDefinedIfAllSeqDefined();
		// The polling thread is added to the state, besides being started by INITIATE BACKGROUND
		// COPY.
		available.add(new ThreadAction(seq, "FCCopyCompletePolling"));

		State terminating = state(mode, TERMINATING, seqs);
		offer(terminating, "Terminate", "TERMINATE");
		whenAll(terminating, seqs, DEFINED, DEFINED);
	}

	//------------------------------------------------------------------
	// continuous copies
	//------------------------------------------------------------------

	/**
	 * One sequence a start runs its start command on, with the options of that command, and the
	 * sequence whose Defined pairs tell that no full copy is needed (null when the driver decides).
	 */
	static final class Leg
	{
		final String seq;
		final CmdFlagOption[] options;
		/**
		 * Set by the caller after leg(). Left null, the start command gets no full copy hint.
		 */
		String fullCopySeq = null;

		Leg(String seq, CmdFlagOption... options)
		{
			this.seq = seq;
			this.options = options;
		}

		/** @return the step that starts the leg with the given options */
		Step start(CmdFlagOption[] startOptions)
		{
			if (fullCopySeq == null)
				return run("start", seq, startOptions);
			// copyOf builds a new array, so shared arrays such as SYNC are never changed. For
			// example, {SYNCHRONOUS} with fullCopySeq "H1-H3" gives {SYNCHRONOUS,
			// SEQUENCE_X_DETERMINES_FULLCOPY}, with "H1-H3" as the command parameter.
			CmdFlagOption[] all = Arrays.copyOf(startOptions, startOptions.length + 1);
			all[startOptions.length] = ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY;
			return new Step("start " + seq, new CommandAction("start", seq, all).withParameter(fullCopySeq), new OperationBreakOnErrorAction());
		}
	}

	static Leg leg(String seq, CmdFlagOption... options)
	{
		return new Leg(seq, options);
	}

	static String sourceOf(String seq)
	{
		// Returns the text before the first '-': "H1-H2" gives "H1". A name without '-' makes
		// substring throw.
		return seq.substring(0, seq.indexOf('-'));
	}

	/** @return the sequences of the legs, in start order */
	static String[] seqsOf(Leg[] legs)
	{
		String[] seqs = new String[legs.length];
		for (int i = 0; i < legs.length; i++)
			seqs[i] = legs[i].seq;
		return seqs;
	}

	/**
	 * The operations and states of one mode of a remote copy: the production role copies over the
	 * legs, which are started in order in the direction away from it; the session follows the
	 * pair states of the followed sequences. A suspend freezes Metro Mirror pairs and lets the
	 * hosts go on unless the freeze policy holds them (Release I/O lets them go later), and
	 * suspends asynchronous copies. A recover makes the targets available and, for a
	 * failover/failback session, moves the production role to recoverTo; a single direction
	 * session stays in its mode and starts again from there.
	 *
	 * @param start the name of the start command of the mode, e.g. "Start H1->H2"
	 * @param sync whether the session copies synchronously (Stop, Release I/O and the heartbeat)
	 * @param recoverTo the role the session runs at after a recover
	 * @param recoverCmd the name of the recover command
	 * @param hyperswapSeq the sequence z/OS can swap, or null
	 * @return the operation name of the start
	 */
	String continuousStates(String mode, String start, Leg[] legs, String[] follow, boolean sync, String recoverTo, String recoverCmd,
			String hyperswapSeq)
	{
		String[] seqs = seqsOf(legs);
		String suffix = " " + mode;
		// A start text with "->" names its own direction; otherwise the mode is appended. So
		// "Start H1->H2" gives "START H1->H2", and "Start" in mode H1 gives "START H1".
		String startOp = start.contains("->") ? start.toUpperCase() : start.toUpperCase() + suffix;
		String suspendOp = "SUSPEND" + suffix, unexpectedOp = "UNEXPECTED SUSPEND" + suffix, stopOp = "STOP" + suffix;
		// The starting production role gets plain "RECOVER", which practiceStates looks up by that
		// name; other modes get "RECOVER H2" and so on.
		String releaseOp = "RELEASE IO" + suffix, recoverOp = mode.equals(getStartingProductionRole()) ? "RECOVER" : "RECOVER" + suffix;
		String terminateOp = "TERMINATE" + suffix;

		List<Step> steps = new ArrayList<Step>();
		// The role is set first, then every leg's direction, before any leg starts. A leg whose
		// source is the mode runs FORWARDS, and any other leg runs BACKWARDS.
		steps.add(role(mode));
		for (Leg leg : legs)
			steps.add(direction(leg.seq, mode.equals(sourceOf(leg.seq)) ? SequenceAction.FORWARDS : SequenceAction.BACKWARDS));
		for (Leg leg : legs)
			steps.add(leg.start(leg.options));
		if (hyperswapSeq != null)
			steps.add(hyperswap("LOAD_ASYNC", hyperswapSeq));
		op(startOp, PREPARING, steps);

		steps = new ArrayList<Step>();
		if (hyperswapSeq != null)
			steps.add(hyperswap("SUSPEND", hyperswapSeq));
		for (String seq : follow)
		{
			String type = getSequence(seq).getInternalSeqType();
			// MM and HSIB sequences are frozen, then thawed unless the freeze policy option of the
			// sequence or of the session is set; all other sequences are suspended.
			if ("MM".equals(type) || "HSIB".equals(type))
			{
				steps.add(tryRun("freeze", seq));
				steps.add(runIf(freezePolicyKey(seq), false, "thaw", seq));
			}
			else
			{
				steps.add(tryRun("suspend", seq));
			}
		}
		op(suspendOp, SUSPENDING, steps);
		// The unexpected suspend runs exactly the same steps, since both operations take their
		// arrays from one list.
		op(unexpectedOp, SUSPENDING, steps);
		steps = new ArrayList<Step>();
		for (String seq : follow)
			steps.add(tryRun("stop", seq));
		op(stopOp, SUSPENDING, steps);
		steps = new ArrayList<Step>();
		for (String seq : follow)
			steps.add(tryRun("thaw", seq));
		op(releaseOp, null, steps);

		steps = new ArrayList<Step>();
		// Uses run, not tryRun, so a failed recover stops the later recovers and the role change.
		for (String seq : follow)
			steps.add(run("recover", seq));
		// The role step comes after all the recovers and is left out when recoverTo is the mode
		// itself.
		if (!recoverTo.equals(mode))
			steps.add(role(recoverTo));
		op(recoverOp, RECOVERING, steps);

		steps = new ArrayList<Step>();
		if (hyperswapSeq != null)
			steps.add(hyperswap("Purge Action", hyperswapSeq));
		// Every sequence of the session is terminated, not just the legs, with the masters first.
		for (String seq : terminationOrder())
			steps.add(tryRun("terminate", seq));
		op(terminateOp, TERMINATING, steps);

		State defined = state(mode, DEFINED, seqs);
		offer(defined, start, startOp).notIfNoCopysets();

		State preparing = state(mode, PREPARING, seqs);
		offer(preparing, start, startOp);
		offer(preparing, "Suspend", suspendOp);
		offer(preparing, "Terminate", terminateOp);
		whenAll(preparing, follow, PREPARED, PREPARED);
		whenAll(preparing, follow, SUSPENDED, SUSPENDED);
		// In the MT_MM_MM session each followed sequence has its own unexpected suspend event.
		for (String event : unexpectedSuspendEvents(follow))
			react(preparing, event, unexpectedOp);

		State prepared = state(mode, PREPARED, seqs);
		offer(prepared, "Suspend", suspendOp);
		offer(prepared, "Terminate", terminateOp);
		whenAll(prepared, follow, PREPARING, PREPARING);
		// A sync session adds ifHeartbeatOn to each event that takes Prepared to Suspended. The
		// events to Suspended from Preparing and Suspending get no such condition.
		for (SessionStateChangeEvent suspended : whenAll(prepared, follow, SUSPENDED, SUSPENDED))
			if (sync)
				suspended.ifHeartbeatOn();
		for (String event : unexpectedSuspendEvents(follow))
			react(prepared, event, unexpectedOp);

		State suspending = state(mode, SUSPENDING, seqs);
		offer(suspending, "Terminate", terminateOp);
		whenAll(suspending, follow, SUSPENDED, SUSPENDED);

		State suspendedState = state(mode, SUSPENDED, seqs);
		offer(suspendedState, start, startOp);
		offer(suspendedState, recoverCmd, recoverOp);
		offer(suspendedState, "Terminate", terminateOp);
		whenAll(suspendedState, follow, PREPARED, PREPARED);
		if (sync)
		{
			// Release I/O carries the IF_FREEZE_POLICY_SET check. The consistency thread is added
			// for MM sequences only, not HSIB ones.
			offer(suspendedState, "Release I/O", releaseOp, IF_FREEZE_POLICY_SET);
			for (String seq : follow)
				if ("MM".equals(getSequence(seq).getInternalSeqType()))
					suspendedState.add(new ThreadAction(seq, "CheckMMConsistency"));
		}

		// Recovering is made under recoverTo, the role that the recover operation sets.
		State recovering = state(recoverTo, RECOVERING, seqs);
		offer(recovering, "Terminate", terminateOp);
		whenAll(recovering, follow, TARGET_AVAILABLE, TARGET_AVAILABLE);

		// Target Available gets no pair-state events here, so the session leaves it only through
		// the commands offered to it.
		State available = state(mode, TARGET_AVAILABLE, seqs);
		offer(available, start, startOp);
		offer(available, "Terminate", terminateOp);

		State terminating = state(mode, TERMINATING, seqs);
		offer(terminating, "Terminate", terminateOp);
		whenAll(terminating, follow, DEFINED, DEFINED);

		if (sync)
		{
			offer(preparing, "Stop", stopOp);
			offer(prepared, "Stop", stopOp);
		}
		if (hyperswapSeq != null)
		{
			hyperswapStates(mode, hyperswapSeq, recoverTo, IF_HS_CMD_AVAILABLE, "HyperSwap", "hyperswap event");
			// The recover command must already be in Suspended, as offered above, or get returns
			// null here. The swap itself goes toward recoverTo.
			suspendedState.getUserCommands().get(recoverCmd).checks(NOT_IF_HYPERSWAP);
		}
		// Callers pass this operation name to offerStart for the other mode.
		return startOp;
	}

	/** @return the role of a sequence that is not the given one */
	static String otherRole(String seq, String role)
	{
		String[] parts = seq.split("-");
		// When role matches neither part, the first part comes back: ("H1-H2", "H3") gives "H1".
		return parts[0].equals(role) ? parts[1] : parts[0];
	}

	/**
	 * A two-site failover/failback session over one sequence: each site can copy to the other, a
	 * recover moves the hosts to the target site, which can then start back or start the original
	 * direction again.
	 */
	void failoverFailback(String seq, boolean sync, CmdFlagOption[] options, String hyperswapSeq)
	{
		String a = sourceOf(seq), b = otherRole(seq, a);
		String[] seqs = { seq };
		// For "H1-H2", mode H1 gives "START H1->H2" and recovers to H2, and mode H2 gives "START
		// H2->H1" and recovers to H1.
		String ab = continuousStates(a, "Start " + a + "->" + b, new Leg[] { leg(seq, options) }, seqs, sync, b, "Recover", hyperswapSeq);
		String ba = continuousStates(b, "Start " + b + "->" + a, new Leg[] { leg(seq, options) }, seqs, sync, a, "Recover", hyperswapSeq);
		// Each start is also offered in the other mode's Defined and Target Available, so after a
		// recover the copy can go either way. Both modes must exist first.
		offerStart(b, "Start " + a + "->" + b, ab);
		offerStart(a, "Start " + b + "->" + a, ba);
		// completeModes comes last so that it sees every mode made above.
		completeModes(seqs, "TERMINATE " + a);
	}

	/**
	 * The copy back of an SVC failover/failback session: after a recover to a site the targets
	 * there take host writes, and SVC copies back from them only once the user has enabled the
	 * copy to the other site ("Enable Copy to Site 1"), which gives the production role the mode
	 * *E; "Re-enable Copy to Site 2" takes it back. With mixed hardware the start back is also
	 * offered directly for ESS/DS8000.
	 */
	void enableCopyStates(String seq, boolean mixedHardware)
	{
		String a = sourceOf(seq), b = otherRole(seq, a);
		for (String mode : new String[] { a, b })
		{
			String other = otherRole(seq, mode), enabled = mode + "*E";
			String start = "Start " + mode + "->" + other;
			State available = getState(TARGET_AVAILABLE, mode);
			// Needs the direct start that failoverFailback offered in Target Available; without
			// it, direct is null.
			UserCommand direct = available.getUserCommands().get(start);
			// With mixed hardware the direct start stays, but only for ESS_ONLY. Otherwise it is
			// removed, and the copy back goes through the enabled mode.
			if (mixedHardware)
				direct.checks(ESS_ONLY);
			else
				available.getUserCommands().remove(start);
			// For mode H1 and other H2 this gives "Enable Copy to Site 2" and "Re-enable Copy to
			// Site 1"; the operation names are their upper case forms.
			String enable = "Enable Copy to Site " + other.substring(1), reenable = "Re-enable Copy to Site " + mode.substring(1);
			// Enable sets the role to mode + "*E" and re-enable sets it back; neither changes the
			// state.
			op(enable.toUpperCase(), null, role(enabled));
			op(reenable.toUpperCase(), null, role(mode));
			offer(available, enable, enable.toUpperCase(), mixedHardware ? new int[] { SVC_ONLY } : new int[0]);
			State enabledState = state(enabled, TARGET_AVAILABLE, seq);
			// The enabled mode's Target Available offers the same start operation as the direct
			// command, found through getOperationName.
			offer(enabledState, start, direct.getOperationName());
			offer(enabledState, reenable, reenable.toUpperCase());
			offer(enabledState, "Terminate", "TERMINATE " + mode);
		}
		// Fills the other states of the *E modes, where Terminate runs the terminate operation of
		// the source role.
		completeModes(new String[] { seq }, "TERMINATE " + a);
	}

	/**
	 * A session with practice volumes: H1 copies to the intermediate volumes I2, and H2 is a
	 * FlashCopy of I2 the hosts can practice on. Flash refreshes H2 from a consistent I2 (the copy
	 * to I2 is suspended for it and started again); Recover makes I2 consistent and flashes it to
	 * H2, where the hosts then run. With failback the session can copy back from H2's site.
	 */
	void practiceStates(String seq, String fcSeq, boolean sync, CmdFlagOption[] options, String hyperswapSeq, boolean failback)
	{
		String[] seqs = { seq };
		String h1 = continuousStates("H1", "Start H1->H2", new Leg[] { leg(seq, options) }, seqs, sync, "H2", "Recover", hyperswapSeq);
		// The flash of fcSeq is appended after the role change to H2. getOperation("RECOVER")
		// finds it only when H1 is the starting production role.
		getOperation("RECOVER").getSteps().add(run("flash", fcSeq));
		if (failback)
		{
			// The copy back uses GC options, is not sync and has no swap sequence.
			String h2 = continuousStates("H2", "Start H2->H1", new Leg[] { leg(seq, GC) }, seqs, false, "H1", "Recover", null);
			offerStart("H1", "Start H2->H1", h2);
		}
		// Called before offerStart for H2, because without failback H2 has only its Recovering
		// state until completeModes fills in its Defined and Target Available.
		completeModes(seqs, "TERMINATE H1");
		offerStart("H2", "Start H1->H2", h1);
		List<Step> steps = new ArrayList<Step>();
		// FLASH reuses the steps of SUSPEND H1, then flashes and starts seq again with the
		// original options, without role or direction steps. The state is left as it is.
		steps.addAll(getOperation("SUSPEND H1").getSteps());
		steps.add(run("flash", fcSeq));
		steps.add(run("start", seq, options));
		op("FLASH", null, steps);
		op("FLASH " + fcSeq, null, run("flash", fcSeq));
		// Prepared gets the full suspend, flash and restart, while Suspended and H2's Target
		// Available only flash.
		offer(getState(PREPARED, "H1"), "Flash", "FLASH");
		offer(getState(SUSPENDED, "H1"), "Flash", "FLASH " + fcSeq);
		offer(getState(TARGET_AVAILABLE, "H2"), "Flash", "FLASH " + fcSeq);
	}

	/**
	 * @return the names the unexpected suspend of the followed sequences arrives under: a
	 * multi-target Metro Mirror session names the sequence (StateMgr.processEvent)
	 */
	String[] unexpectedSuspendEvents(String[] follow)
	{
		if (!"MT_MM_MM".equals(getShortName()))
			return new String[] { "UNEXPECTED Suspend" };
		String[] events = new String[follow.length];
		for (int i = 0; i < follow.length; i++)
			events[i] = "UNEXPECTED Suspend" + follow[i];
		return events;
	}

	/** @return the name of the sequence between two roles, lower role first (H1-H3, H2-H3 ...) */
	String seqBetween(String a, String b)
	{
		// The order comes from String.compareTo, so ("H3", "H1") gives "H1-H3".
		String name = a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
		if (getSequence(name) != null)
			return name;
		// Otherwise a sequence from a to J<n> matches b = H<n>, so a=H1 and b=H3 finds a sequence
		// from H1 to J3. With no match, the constructed name is returned even though no such
		// sequence exists.
		for (Sequence seq : getSequences().values())
			if (seq.getSourceRole().equals(a) && seq.getTargetRole().startsWith("J") && b.startsWith("H")
					&& seq.getTargetRole().substring(1).equals(b.substring(1)))
				return seq.getName();
		return name;
	}

	/**
	 * One mode of a multi-target session: the production role copies over two legs at once (the
	 * start command given, and its Global Copy form when there is one) or one leg at a time (the
	 * single leg starts); the target of each leg can be recovered ("RecoverH2"), and a leg z/OS
	 * manages can be swapped to ("HyperSwap H2") with the given check and swap event, or failed over
	 * while the hosts stay ("FailoverH2"). Every start, recover and failover asks the session to
	 * check which legs are left failed over.
	 *
	 * @param singleStarts the names of the single leg starts, one per leg (null for none)
	 */
	void multiTargetStates(String mode, String start, String startGC, Leg[] legs, String[] singleStarts, String[] swapCommands, int[] swapChecks,
			String[] swapEvents, boolean failover)
	{
		String[] seqs = seqsOf(legs);
		// Identity test against SYNC: only legs built with that array count as sync.
		boolean sync = legs[0].options == SYNC;
		// recoverTo is the mode itself, so the generic recover would keep the role.
		String startOp = continuousStates(mode, start, legs, seqs, sync, mode, "Recover", null);
		for (Leg leg : legs)
			getOperation(startOp).getSteps().addAll(1, copyMode(leg.seq, leg.options == GC));
		for (String seq : seqs)
			if (getSequence(seq).isHyperswapable())
				getOperation(startOp).getSteps().add(hyperswap("LOAD_ASYNC", seq));
		// The failed-over query runs last, after any swap loads.
		getOperation(startOp).getSteps().add(step("failed over", new FailOverQueryAction(seqs[0], seqs[0], true)));
		// Suspended loses the generic Recover; each leg gets its own Recover<target> below.
		removeCommand(mode, SUSPENDED, "Recover");
		String terminateOp = "TERMINATE " + mode;
		if (startGC != null)
		{
			List<Step> steps = new ArrayList<Step>();
			steps.add(role(mode));
			for (Leg leg : legs)
			{
				// a Global Mirror leg copies by its Global Copy leg alone
				Sequence seq = getSequence(leg.seq);
				// A GM leg is replaced by a new GC leg of its related sequence, whose fullCopySeq
				// is null. Other legs keep their own fullCopySeq but start with GC options.
				Leg gc = "GM".equals(seq.getInternalSeqType()) ? leg(seq.getRelatedSequence("GM_XD_RELATIONSHIP"), GC) : leg;
				steps.add(direction(gc.seq, mode.equals(sourceOf(gc.seq)) ? SequenceAction.FORWARDS : SequenceAction.BACKWARDS));
				steps.addAll(copyMode(gc.seq, true));
				steps.add(gc.start(GC));
			}
			steps.add(step("failed over", new FailOverQueryAction(seqs[0], seqs[0], true)));
			// Named by the same rule as the main start.
			String gcOp = startGC.contains("->") ? startGC.toUpperCase() : startGC.toUpperCase() + " " + mode;
			op(gcOp, PREPARING, steps);
			// Offered in Defined and Target Available through offerStart, and directly in
			// Preparing.
			offerStart(mode, startGC, gcOp);
			offer(getState(PREPARING, mode), startGC, gcOp);
		}
		for (int i = 0; i < legs.length; i++)
		{
			Leg leg = legs[i];
			String to = otherRole(leg.seq, mode);
			// A J<n> target counts as site H<n>: leg "H1-J3" in mode H1 recovers to H3.
			if (to.startsWith("J"))
				to = "H" + to.substring(1);
			// singleStarts needs one entry per leg, and a null entry means that leg has no single
			// start.
			if (singleStarts[i] != null)
			{
				String single = singleStarts[i].toUpperCase();
				List<Step> steps = new ArrayList<Step>();
				steps.add(role(mode));
				steps.add(direction(leg.seq, mode.equals(sourceOf(leg.seq)) ? SequenceAction.FORWARDS : SequenceAction.BACKWARDS));
				steps.addAll(copyMode(leg.seq, leg.options == GC));
				steps.add(leg.start(leg.options));
				steps.add(step("failed over", new FailOverQueryAction(leg.seq, leg.seq, false)));
				op(single, PREPARING, steps);
				offerStart(mode, singleStarts[i], single);
				offer(getState(PREPARING, mode), singleStarts[i], single);
				State preparing = getState(PREPARING, mode);
				// The other leg is seqs[1 - i], so single starts need exactly two legs.
				String other = seqs[1 - i];
				// The plain event has no operation. Its conditional form moves to Prepared only
				// when the other leg is not shadowing: "H1-J3" checks H1H3_NOT_SHADOWING.
				Event prepared = react(preparing, "ALL " + leg.seq + PREPARED, null);
				prepared.addConditionalEvent(new SessionStateChangeEvent("ALL " + leg.seq + PREPARED, PREPARED).when(notShadowing(other)));
			}
			if (failover)
			{
				// the target is made available while the hosts stay at the production site
				String failoverOp = "FAILOVER " + mode + " " + to;
				// Failover recovers the leg without changing the role or the state.
				op(failoverOp, null, run("recover", leg.seq), step("failed over", new FailOverQueryAction(leg.seq)));
				offer(getState(SUSPENDED, mode), "Failover" + to, failoverOp);
			}
			String recover = "Recover" + to, recoverOp = "RECOVER " + mode + " " + to;
			// Recover changes the role to the leg's target and moves the session to Recovering.
			op(recoverOp, RECOVERING, run("recover", leg.seq), role(to), step("failed over", new FailOverQueryAction(leg.seq)));
			offer(getState(SUSPENDED, mode), recover, recoverOp);
			State recovering = state(to, RECOVERING, seqs);
			// Several legs or modes can recover to the same site, and the first terminate
			// operation offered there stays.
			if (!recovering.getUserCommands().containsKey("Terminate"))
				offer(recovering, "Terminate", terminateOp);
			// Only this leg has to reach Target Available, unlike whenAll over all the followed
			// sequences.
			on(recovering, "ALL " + leg.seq + TARGET_AVAILABLE, TARGET_AVAILABLE);
			if (swapCommands[i] != null)
				hyperswapStates(mode, leg.seq, to, swapChecks[i], swapCommands[i], swapEvents[i]);
		}
	}

	/**
	 * @return the steps that give a Metro Mirror or Global Copy leg of a multi-target session the
	 * copy type a start asks for, in or out of Global Copy only mode; none for other legs
	 */
	private List<Step> copyMode(String seq, boolean globalCopy)
	{
		List<Step> steps = new ArrayList<Step>();
		String type = getSequence(seq).getInternalSeqType();
		// MM and GC legs get two direction steps: first the copy type, then GC-only mode, enabled
		// for GC and disabled for MM.
		if ("MM".equals(type) || "GC".equals(type))
		{
			steps.add(direction(seq, globalCopy ? SequenceAction.COPY_TYPE_GC : SequenceAction.COPY_TYPE_MM));
			steps.add(direction(seq, globalCopy ? SequenceAction.GC_ONLY_MODE_ENABLE : SequenceAction.GC_ONLY_MODE_DISABLE));
		}
		return steps;
	}

	/**
	 * The production site commands of a multi-target session, whose single leg commands take the
	 * session's start role as their source: in Defined the production can be set to another site;
	 * where the hosts run at a site that is not the start role (after a recover or a swap) it can
	 * be confirmed there, and a confirmed site can go back to the start role known before.
	 */
	void productionSiteCommands(String[] modes)
	{
		for (String mode : modes)
		{
			// The site label comes from the role number: H2 gives "Site 2".
			String site = "Site " + mode.substring(1);
			for (String other : modes)
				if (!other.equals(mode))
				{
					String set = "Set Production to Site " + other.substring(1), setOp = set.toUpperCase();
					// The set operation is shared by every mode that offers it, so it is made only
					// once; it changes both the role and the start role.
					if (getOperation(setOp) == null)
						op(setOp, null, role(other), step("start role " + other, new SessionStartRoleChangeAction(other)));
					offer(getState(DEFINED, mode), set, setOp);
				}
			String confirm = "Confirm Production at " + site, confirmOp = confirm.toUpperCase();
			op(confirmOp, null, step("start role " + mode, new SessionStartRoleChangeAction(mode)));
			op("RE-ENABLE ORIGINAL DIRECTION " + mode, null,
					step("start role", new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)));
			// Each mode must have a Target Available state, or offer fails on null.
			UserCommand confirmCmd = offer(getState(TARGET_AVAILABLE, mode), confirm, confirmOp);
			UserCommand reenable = offer(getState(TARGET_AVAILABLE, mode), "Re-enable Original Direction", "RE-ENABLE ORIGINAL DIRECTION " + mode);
			for (String other : modes)
				if (!other.equals(mode))
				{
					// Confirm adds a form under SESS_START_ROLE_<other>. Re-enable adds one under
					// SESS_START_ROLE_<mode> together with LAST_SESS_START_ROLE_<other>.
					confirmCmd.addConditionalCmd(new UserCommand(confirm, confirmOp).when(startRole(other, false)));
					reenable.addConditionalCmd(new UserCommand("Re-enable Original Direction", "RE-ENABLE ORIGINAL DIRECTION " + mode).when(
							startRole(mode, false), startRole(other, true)));
				}
		}
	}

	private static UserCommand.CmdConditional startRole(String role, boolean lastKnown)
	{
		// Builds the constant name, so ("H2", true) gives LAST_SESS_START_ROLE_H2. valueOf throws
		// IllegalArgumentException if no such constant exists.
		return UserCommand.CmdConditional.valueOf((lastKnown ? "LAST_SESS_START_ROLE_" : "SESS_START_ROLE_") + role);
	}

	private static UserCommand.CmdConditional notShadowing(String seq)
	{
		// "H1-J3" gives H1H3_NOT_SHADOWING: dashes are dropped and J is turned into H.
		return UserCommand.CmdConditional.valueOf(seq.replace("-", "").replace('J', 'H') + "_NOT_SHADOWING");
	}

	private void removeCommand(String mode, String state, String command)
	{
		State s = getState(state, mode);
		// A missing state is skipped, and a missing command removes nothing.
		if (s != null)
			s.getUserCommands().remove(command);
	}

	/**
	 * The HyperSwap command of a mode, and the swap z/OS reports: the hosts now run at the other
	 * site of the sequence, whose pairs are failed over, so the session goes Target Available
	 * there with the sequence reversed.
	 */
	void hyperswapStates(String mode, String seq, String to, int check, String command, String event)
	{
		// Mode H1 swapping to H2 gives "HYPERSWAP_H1H2_OP" and "HYPERSWAP DONE H1 H2".
		String swapOp = "HYPERSWAP_" + mode + to + "_OP";
		op(swapOp, null, hyperswap("hyperswap", seq));
		String doneOp = "HYPERSWAP DONE " + mode + " " + to;
		// The done operation changes the role to the swap target, reverses seq and goes to Target
		// Available.
		op(doneOp, TARGET_AVAILABLE, role(to), direction(seq, SequenceAction.REVERSE));
		for (String name : new String[] { PREPARED, SUSPENDED })
		{
			State state = getState(name, mode);
			// Prepared and Suspended of the mode must exist. Both offer the swap and react to the
			// swap event with retry allowed.
			offer(state, command, swapOp, check);
			react(state, event, doneOp).allowRetry();
		}
	}

	/**
	 * @return every sequence of the session, the Global Mirror masters first (they stop forming
	 * consistency groups before their Global Copy and FlashCopy legs go), then by name
	 */
	List<String> terminationOrder()
	{
		List<String> masters = new ArrayList<String>(), others = new ArrayList<String>();
		for (Sequence seq : getSequences().values())
			("GM_MASTER_RELATIONSHIP".equals(seq.getSequenceJob()) ? masters : others).add(seq.getName());
		Collections.sort(masters);
		Collections.sort(others);
		masters.addAll(others);
		return masters;
	}

	/** @return the key of the freeze policy of a sequence in the session's options */
	String freezePolicyKey(String seq)
	{
		String key = FreezePolicyOption.NAME + seq;
		// A per-sequence key, NAME + seq, wins when the options hold it; otherwise the
		// session-wide NAME key is used.
		return getOptions().containsKey(key) ? key : FreezePolicyOption.NAME;
	}

	/**
	 * Offers the start command of another mode in the states of a mode that can start in that
	 * direction (Defined and Target Available), e.g. Start H1->H2 after a recover to H2.
	 */
	void offerStart(String mode, String start, String startOp)
	{
		for (String name : new String[] { DEFINED, TARGET_AVAILABLE })
		{
			State state = getState(name, mode);
			// States missing from the mode, or already offering that command text, are skipped, so
			// a mode's own start is never replaced.
			if (state != null && !state.getUserCommands().containsKey(start))
			{
				UserCommand cmd = offer(state, start, startOp);
				if (DEFINED.equals(name))
					cmd.notIfNoCopysets();
			}
		}
	}
}
