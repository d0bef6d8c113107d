package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.session.AddResults;
import com.ibm.csm.server.session.CopysetCreation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Builds copy sets from one element collection per role. Each hardware-specific subclass supplies
 * the pairing and the preparation.
 */
public abstract class CopySetMatcher
{
	protected int role0Index = -1;
	protected CommandStatusListener cmdStatusListener = null;
	// This is the # of copy sets guaranteed to be created before the progress
	// listener will be updated
	protected final int NUM_ADDED_BEFORE_GIVING_STATUS_UPDATE = 10;
	// Indicator of whether it is allowed to match esev volumes for copyset creation.
	protected boolean allowESEVolumesinCopyset = false;

	/**
	 * Returns null for an unsupported hwType, so callers must check the result before use.
	 */
	public static CopySetMatcher getCopySetMatcher(String hwType)
	{
		return CopySetMatcherFactory.createCopySetMatcher(hwType);
	}

	/**
	 * Returns null when numRoles does not match the number of role collections. Otherwise the
	 * vector holds every copy set built, including invalid ones.
	 */
	public final Vector<CopySet> doMatch(SessionLocal sessLocal, int numRoles,
	    Collection<Entity>[] elementArrays,
	    Map<String, ArrayList<String>> elementSessionMap,
	    Hashtable<String, Sequence> sequences, CommandStatusListener listener,
			boolean copysetSpecified)
	{
		Vector<CopySet> csVec = null;
		int statusUpdateCount = 0;
		String sessionName = sessLocal.getSessionName();

		ECLog.log.entry(CopySetMatcher.this, "doMatch", "" + numRoles);

		cmdStatusListener = listener;

		// A count mismatch yields null, not an empty vector. Callers must tell the two apart.
		if (numRoles != elementArrays.length) return null;

		allowESEVolumesinCopyset = CSMConfiguration.get("csm.server.support.allow_ese_volumes",false);
		int size = 1;
		// A user-mapped copy set is built once, from the first element of each role, so no
		// preparation is needed and size stays 1.
		if (!copysetSpecified) size = prepareElementArrays(elementArrays, elementSessionMap, sessionName);

		if (size == 0)
		{
			csVec = new Vector<CopySet>(0);
		}
		else
		{
			csVec = new Vector<CopySet>(size);
			for (int i = 0; i < size; ++i)
			{
				CopySet cs = null;
				if (copysetSpecified)
				{
					cs = createCopySet(elementArrays);
				}
				else
				{
					cs = createCopySet(elementArrays, sequences, i);
				}
				// Only valid copy sets are validated against the session. Invalid ones are still
				// added so their error result reaches the caller.
				if (cs.isValid())
				{
					CopysetCreation cc = new CopysetCreation(sessLocal, new Date());
					AddResults addResults = cc.validateCopyset(cs);
					ECLog.log.trace(this, "doMatch", "res=" +
							cs.getLastResult().getMsgKey() + "  error? " + addResults.isError());
				}
				csVec.add(cs);

				// after we have added a certain number of copy sets, let the UI know...
				if (++statusUpdateCount >= NUM_ADDED_BEFORE_GIVING_STATUS_UPDATE)
				{
					// Sends progress once per 10 copy sets. For example, size 25 sends updates at
					// i = 9 and i = 19, and none for the last 5.
					sendCommandStatus(i, size);
					statusUpdateCount = 0;
				}
			}
		}

		ECLog.log.exit(CopySetMatcher.this, "doMatch");

		return csVec;
	}

	public abstract CopySet createCopySet(Collection<Entity>[] elementVecs,
	    Hashtable<String, Sequence> sequenceHash, int ind);

	/**
	 * This is the method that creates a single copy set, for the case where the
	 * user has performed the mappings on their own. The first element of each
	 * role is taken.
	 */
	public CopySet createCopySet(Collection<Entity>[] elementVecs)
	{
		String METHOD = "createCopySet";
		ECLog.log.entry(CopySetMatcher.this, "createCopySet", ""
		    + "single copyset");
		CopySet cs = new CopySet();

		cs.setIsValid(true);
		cs.setLastResult(new CmdResult("IWNE9400I", new String[]{}));

		Vector<Element> vols = new Vector<Element>();
		// Each role's collection must be a non-empty Vector. The cast or get(0) throws otherwise.
		for (int i = 0; i < elementVecs.length; ++i)
		{
			Vector<Entity> elemV = (Vector<Entity>) elementVecs[i];
			vols.add((Element) elemV.get(0));
		}
		cs.setElements(vols);
		ECLog.log.exit(CopySetMatcher.this, "createCopySet", cs.toString());
		return cs;
	}

	/**
	 * Prepares the entities of each role for matching. Only called when
	 * copysetSpecified = false.
	 *
	 * @return the number of copy sets to try to create
	 */
	public abstract int prepareElementArrays(Collection<Entity>[] elementArrays,
		    Map<String, ArrayList<String>> elementSessionMap, String sessionName);

	/**
	 * This method is used to send a status update to the UI listener, if one
	 * is set.
	 * @param curr number of the current copy set
	 * @param total number of copy sets
	 */
	protected final void sendCommandStatus(int curr, int total)
	{
		ECLog.log.entry(CopySetMatcher.this, "sendCommandStatus",
		    "" + curr + "/" + total + " -> " + cmdStatusListener);

		// Without a listener the update is only logged.
		if (cmdStatusListener != null)
		{
			cmdStatusListener.commandStatusEvent(new CommandStatusEvent(total,
			    curr));
		}
	}
}
