package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * The state tables the session types share. A point in time type (FlashCopy, snapshot) goes
 * Defined, Preparing/Prepared, Target Available; a continuous type (Metro Mirror, Global Mirror,
 * three site) goes Defined, Preparing, Prepared, Suspending, Suspended, Recovering, Target
 * Available, in the mode of its production role, and a failover/failback type can start again
 * from the site it recovered to. Every command runs the hardware command of the same job on the
 * sequences it names (see CommandAction), then the transition of its operation.
 */
abstract class BaseRules extends CopyRules
{
	private static final long serialVersionUID = 1L;

	static final String DEFINED = "Defined";
	static final String PREPARING = "Preparing";
	static final String PREPARED = "Prepared";
	static final String SUSPENDING = "Suspending";
	static final String SUSPENDED = "Suspended";
	static final String RECOVERING = "Recovering";
	static final String TARGET_AVAILABLE = "Target Available";
	static final String TERMINATING = "Terminating";

	BaseRules(String name, String shortName, String type, String[] roles, FeatureLicense license)
	{
		super(name, shortName, type, roles, license, 1);
	}

	/**
	 * An operation that runs one command on each of the given sequences, stops at the first failing
	 * step, and moves the session to the given state (null keeps it).
	 */
	Operation op(String name, String cmd, String toState, String[] sequences, CmdFlagOption... options)
	{
		Step[] steps = new Step[sequences.length];
		for (int i = 0; i < sequences.length; i++)
			steps[i] = new Step(cmd + " " + sequences[i], new CommandAction(cmd, sequences[i], options), new OperationBreakOnErrorAction());
		Operation op = addOperation(new Operation(name, steps));
		if (toState != null)
			op.transition(Operation.ANY_STATE, toState);
		return op;
	}

	/** The point in time table: Flash makes the targets available, Terminate withdraws. */
	void pointInTimeStates(String mode, String seq, String flashCmd, boolean start)
	{
		String[] seqs = { seq };
		op("Flash", flashCmd, TARGET_AVAILABLE, seqs);
		op("Terminate", "terminate", DEFINED, seqs);
		State defined = addState(mode, new State(DEFINED, "No copy exists", seq)).add(new UserCommand("Flash", "Flash").notIfNoCopysets());
		State available = addState(mode, new State(TARGET_AVAILABLE, "The targets hold a point in time copy", seq))
				.add(new UserCommand("Flash", "Flash")).add(new UserCommand("Terminate", "Terminate"));
		if (start)
		{
			op("Start", "start", PREPARING, seqs);
			defined.add(new UserCommand("Start", "Start").notIfNoCopysets());
			available.add(new UserCommand("Start", "Start"));
			addState(mode, new State(PREPARING, "The copy is being prepared", seq)).add(new UserCommand("Flash", "Flash"))
					.add(new UserCommand("Terminate", "Terminate")).add(new Event("ALL " + seq + PREPARED, null));
			addState(mode, new State(PREPARED, "The copy is prepared", seq)).add(new UserCommand("Flash", "Flash"))
					.add(new UserCommand("Terminate", "Terminate"));
		}
	}

	/**
	 * The continuous table of one mode, whose production role is the source of the given
	 * sequences. With failback the session can start in the other direction from the site it
	 * recovered to.
	 */
	void continuousStates(String mode, String[] seqs, String otherSite, boolean failback, String copyType, CmdFlagOption... startOptions)
	{
		String dir = mode + "->" + (otherSite == null ? targetsOf(seqs) : otherSite);
		String start = "Start " + dir;
		op(start, "start", PREPARING, seqs, startOptions);
		for (String seq : seqs)
			getOperation(start).getSteps().add(new Step("direction " + seq, new SequenceAction(seq, mode.equals(sourceOf(seq)) ? SequenceAction.FORWARDS : SequenceAction.BACKWARDS)));
		op("Suspend " + mode, "MM".equals(copyType) ? "freeze" : "suspend", SUSPENDING, seqs);
		String recoverTo = failback ? otherRole(seqs[0], mode) : mode;
		Operation recover = op("Recover " + recoverTo, "recover", RECOVERING, seqs);
		if (failback)
			recover.getSteps().add(new Step("role", new SessionProdRoleChangeAction(recoverTo)));
		op("Terminate " + mode, "terminate", DEFINED, seqs);
		String seq = seqs[0];
		addState(mode, new State(DEFINED, "No copy is active", seqs)).add(new UserCommand(start, start).notIfNoCopysets());
		addState(mode, new State(PREPARING, "The copy is being established", seqs)).add(new UserCommand(start, start))
				.add(new UserCommand("Suspend", "Suspend " + mode)).add(new UserCommand("Terminate", "Terminate " + mode))
				.add(new Event("ALL " + seq + PREPARED, null)).add(new Event("UNEXPECTED Suspend" + seq, "Suspend " + mode));
		addState(mode, new State(PREPARED, "Every pair is copying and consistent", seqs)).add(new UserCommand(start, start))
				.add(new UserCommand("Suspend", "Suspend " + mode)).add(new UserCommand("Terminate", "Terminate " + mode))
				.add(new Event("UNEXPECTED Suspend" + seq, "Suspend " + mode));
		addState(mode, new State(SUSPENDING, "The copy is being suspended", seqs)).transitioning().add(new UserCommand("Terminate", "Terminate " + mode));
		addState(mode, new State(SUSPENDED, "The copy is suspended and consistent", seqs)).add(new UserCommand(start, start))
				.add(new UserCommand("Recover", "Recover " + recoverTo)).add(new UserCommand("Terminate", "Terminate " + mode));
		addState(mode, new State(RECOVERING, "The targets are being made available", seqs)).transitioning().add(new UserCommand("Terminate", "Terminate " + mode));
		State available = addState(failback ? recoverTo : mode, new State(TARGET_AVAILABLE, "The targets are available to hosts", seqs))
				.add(new UserCommand("Terminate", "Terminate " + mode));
		if (failback)
			available.add(new UserCommand("Start " + recoverTo + "->" + mode, "Start " + recoverTo + "->" + mode));
		else
			available.add(new UserCommand(start, start));
	}

	/** The table of a session that copies both ways between two sites (failover/failback). */
	void failoverFailbackStates(String seq, String copyType, CmdFlagOption... startOptions)
	{
		String a = sourceOf(seq), b = otherRole(seq, a);
		continuousStates(a, new String[] { seq }, b, true, copyType, startOptions);
		continuousStates(b, new String[] { seq }, a, true, copyType, startOptions);
	}

	static String sourceOf(String seq)
	{
		return seq.substring(0, seq.indexOf('-'));
	}

	static String otherRole(String seq, String role)
	{
		String[] parts = seq.split("-");
		return parts[0].equals(role) ? parts[1] : parts[0];
	}

	private static String targetsOf(String[] seqs)
	{
		StringBuffer sb = new StringBuffer();
		for (String seq : seqs)
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(seq.substring(seq.indexOf('-') + 1));
		}
		return sb.toString();
	}

	static final CmdFlagOption[] SYNC = { ContinuousCmdOption.SYNCHRONOUS };
	static final CmdFlagOption[] ASYNC = { ContinuousCmdOption.ASYNCHRONOUS };
}
