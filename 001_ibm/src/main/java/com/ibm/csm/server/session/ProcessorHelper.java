/*
 * Stateless static helpers; orderSequences and assimilateSequences sort with the same comparator,
 * so sequences are taken over in the same order they are processed in.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers the session manager and the drivers share while processing commands: the order in
 * which the sequences of a session are handled, the sequences whose existing hardware
 * relationships are taken over when copy sets are added, result merging and the start of the
 * thread actions the copy rules name.
 */
public class ProcessorHelper
{
	/** Sequences are handled in the order of their job number, then of their source role. */
	private static final Comparator<Sequence> SEQUENCE_ORDER = new Comparator<Sequence>() {
		@Override
		public int compare(Sequence a, Sequence b)
		{
			if (a.getJobNumber() != b.getJobNumber())
				return a.getJobNumber() < b.getJobNumber() ? -1 : 1;
			if (a.getSource() != b.getSource())
				return a.getSource() < b.getSource() ? -1 : 1;
			// Equal job number and source role fall back to the name, so the order is total: job
			// 1, source 0, "A" comes before job 1, source 0, "B".
			return a.getName().compareTo(b.getName());
		}
	};

	/**
	 * Not instantiable; every member is static.
	 */
	private ProcessorHelper()
	{
	}

	/**
	 * The sequences of the session's copy rules in processing order.
	 */
	public static ArrayList<Sequence> orderSequences(StateMgr sm)
	{
		// Sorts a copy, so the copy rules' own sequence map is left unchanged.
		ArrayList<Sequence> list = new ArrayList<Sequence>(sm.getCopyRules().getSequences().values());
		Collections.sort(list, SEQUENCE_ORDER);
		return list;
	}

	/**
	 * The sequences whose pairs may already be copying on the hardware, so that their existing
	 * relationships are taken over when copy sets are added: the remote copy sequences (point in
	 * time copies and journals are always made new).
	 */
	public static List<Sequence> assimilateSequences(Hashtable<String, Sequence> sequences)
	{
		ArrayList<Sequence> list = new ArrayList<Sequence>();
		for (Sequence seq : sequences.values()) {
			String type = seq.getInternalSeqType();
			// FC is matched exactly and Snap in any case; a sequence flagged to ignore out-of-sync
			// is also left out.
			if (!seq.isIgnoreOOS() && !"FC".equals(type) && !"Snap".equalsIgnoreCase(type))
				list.add(seq);
		}
		Collections.sort(list, SEQUENCE_ORDER);
		return list;
	}

	/**
	 * Adds the given results, if any, to the collected ones.
	 */
	public static void mergeResults(CmdResult[] results, Collection<CmdResult> allResults)
	{
		// A null array adds nothing, and null entries are skipped.
		if (results == null)
			return;
		for (CmdResult r : results)
			if (r != null)
				allResults.add(r);
	}

	/**
	 * Starts the server thread action the copy rules name for a session and sequence; the action
	 * registers and schedules itself when it is built.
	 */
	public static void runThreadAction(String sessionName, ThreadAction action)
	{
		final String METHOD = "runThreadAction";
		String className = action.getActionClass();
		// A class name without a dot is taken as relative to ThreadAction.PACKAGE.
		if (className.indexOf('.') < 0)
			className = ThreadAction.PACKAGE + className;
		try {
			// The action class needs a public constructor taking the session name and then the
			// sequence name; the new instance is not kept.
			Constructor<?> c = Class.forName(className).getConstructor(String.class, String.class);
			c.newInstance(sessionName, action.getSequenceName());
		} catch (Exception e) {
			// Any failure to find or build the action is logged and swallowed, so the caller's
			// operation goes on.
			RMLog.log.exception("ProcessorHelper", METHOD + ": cannot start " + className, e);
		}
	}
}
