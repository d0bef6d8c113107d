/*
 * Provides the base for per-session command checkers and shared helpers that add warning prompts
 * before a command runs. retrieveCmdChecker creates a checker by reflection, using the class name
 * from the session's copy rules. The prompt helpers read the session's options or configuration
 * properties and append CmdPrompt entries to the caller's list. The location helpers turn site IDs
 * into a dash-joined string of site names, reading them from the database. The remaining helpers
 * build configuration keys, test sequence state and build a session image with some fields
 * replaced.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.hw.svc.SVCConfiguration;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class CmdChecker
{
	private static final String CLAZZ = CmdChecker.class.getName();
	public static final String LOCATION_DELIMITER = "-";
	public static final String N_A = "n/a";

	public abstract void checkCmd(String sessionName, String cmd, CheckCmdResult result);

	/**
	 * Returns null, after logging an error, when the session has no state manager or when loading
	 * or building the class fails.
	 */
	public static CmdChecker retrieveCmdChecker(String sessionName)
	{
		final String METHOD = "retrieveCmdChecker";
		CmdChecker checker = null;
		String checkcmdclassname = null;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				checkcmdclassname = sm.getCopyRules().getCheckCmdClass();

				Object sObject = null;
				Class<?>[] sParmTypes = new Class<?>[0];
				// The named class must have a public no-argument constructor and must extend
				// CmdChecker; a failed cast is caught and logged like any other failure.
				Constructor<?> constructor = Class.forName(checkcmdclassname).getConstructor(sParmTypes);
				Object[] sObjs = new Object[0];
				sObject = constructor.newInstance(sObjs);
				checker = (CmdChecker) sObject;
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception(CLAZZ, METHOD, e);
		}

		if (checker == null)
		{
			RMLog.log.error(CLAZZ, METHOD, "Could not find a command checker for: " + checkcmdclassname);
		}

		return checker;
	}

	/**
	 * Joins with LOCATION_DELIMITER, so {"A","B","C"} gives "A-B-C", and an empty array gives an
	 * empty string.
	 */
	public static String buildLocationString(String[] locations)
	{
		if (locations != null)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < locations.length; i++)
			{
				if (i > 0)
				{
					sb.append(LOCATION_DELIMITER);
				}
				sb.append(locations[i]);
			}
			return sb.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Given a list of location IDs, build a dash separated string of location names.
	 * 
	 * @param locations
	 *            A list of location IDs.
	 * @return If the given enumeration is not null, returns a dash separated location
	 *         names for the given location IDs. If the enumeration is null, the return
	 *         is also null. If location name information is not found for a given ID, then
	 *         an empty string will be entered for that location name.
	 */
	public static String buildLocationString(Enumeration<Integer> locations)
	{
		RMLog.log.entry("CmdChecker", "buildLocationString(Enumeration)");

		if (locations != null)
		{
			ArrayList<String> al = new ArrayList<String>();
			while (locations.hasMoreElements())
			{
				Integer lid = locations.nextElement();

				DBCmdHandler db = null;

				try
				{
					// Opens and closes a separate handler for each ID instead of sharing one for
					// the whole enumeration.
					db = new DBCmdHandler();
					try
					{
						// Failing to lower the isolation level is only logged, and the lookup goes
						// ahead at the default level.
						db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
					}
					catch (CSMDBException e1)
					{
						RMLog.log.exception("CmdChecker", "buildLocationString - error changing isolation level", e1);
					}

					SiteLocation sl = ECDBCmdHandler.findSiteLocationByID(db, lid);

					if (sl != null)
					{
						RMLog.log.trace("CmdChecker", "buildLocationString(Enumeration", "site Name = " + sl.getSiteName() + ", id = " + sl.getSitelocationID());

						al.add(sl.getSiteName());
					}
					else
					{
						// Keeps the position in the string, so IDs naming sites "A", unknown and
						// "C" give "A--C".
						al.add("");
					}

				}
				finally
				{
					if (db != null)
					{
						try
						{
							db.close();
						}
						catch (CSMDBException e)
						{
							RMLog.log.exception("CmdChecker", "buildLocationString", e);
						}
					}
				}
			}

			RMLog.log.exit("CmdChecker", "buildLocationString(Enumeration)");

			return buildLocationString(al.toArray(new String[al.size()]));
		}
		else
		{
			RMLog.log.exit("CmdChecker", "buildLocationString(Enumeration)");
			return null;
		}
	}

	/**
	 * Only commands starting with "Start" are checked. Multi-target sessions are checked once per
	 * sequence, and then again through the session-wide option, so each check can add its own
	 * prompt.
	 */
	public static void addPersistentReservePrompt(String sessionName, String cmd, CheckCmdResult result, List<CmdPrompt> prompts)
	{
		if (cmd != null && cmd.startsWith("Start"))
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				Hashtable<String, Options> options = sm.getCopyRules().getOptions();
				if (options != null)
				{
					if (sm.isMultiTargetMMRules())
					{
						CmdChecker.getMultiTargetPrompts(sm, cmd, options, prompts, result);
					}
					// The cast assumes the entry under this key is a ResetSecondaryReserveOption.
					ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE");
					if (resetSecondary != null && resetSecondary.isSet())
					{
						// IWNR1903W takes the session name as its only argument.
						CmdPrompt areYouSure = new CmdPrompt("IWNR1903W", new String[] { sessionName }, result.getBaseDate(),
								0);
						prompts.add(areYouSure);
					}
				}
			}
		}
	}

	/**
	 * Picks which sequence-specific reset options to check, using the site names in the command
	 * or, if none apply, the production role.
	 */
	private static void getMultiTargetPrompts(StateMgr sm, String cmd, Map<String, Options> options, List<CmdPrompt> prompts, CheckCmdResult result)
	{
		String sequenceName = null;
		List<String> sequences = new ArrayList<String>(2);
		// The checks run in this order, so a command naming H1, H2 and H3 resolves to "H1-H2".
		if (cmd.contains("H1") && cmd.contains("H2"))
		{
			sequenceName = "H1-H2";
		}
		else if (cmd.contains("H1") && cmd.contains("H3"))
		{
			sequenceName = "H1-H3";
		}
		else if (cmd.contains("H2") && cmd.contains("H3"))
		{
			sequenceName = "H2-H3";
		}

		if (sequenceName == null)
		{
			// A role starting with "H1" checks H1-H2 and H1-H3, and "H2" checks H1-H2 and H2-H3.
			// Any other role checks the two sequences that include H3.
			String productionRole = sm.getProductionRole();
			if (productionRole.startsWith("H1"))
			{
				sequences.add("H1-H2");
				sequences.add("H1-H3");
			}
			else if (productionRole.startsWith("H2"))
			{
				sequences.add("H1-H2");
				sequences.add("H2-H3");
			}
			else
			{
				sequences.add("H1-H3");
				sequences.add("H2-H3");
			}
		}
		else
		{
			sequences.add(sequenceName);
		}

		for (String sequence : sequences)
		{
			// Option keys join the base name and the sequence with no separator, for example
			// "RESET_SECONDARY_RESERVEH1-H3".
			ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE" + sequence);
			if (resetSecondary != null && resetSecondary.isSet())
			{
				CmdPrompt areYouSure = new CmdPrompt("IWNR1903W", new String[] { sm.getSessionName() }, result.getBaseDate(),
						0);
				prompts.add(areYouSure);
				// Only the first matching sequence adds a prompt.
				break;
			}
		}
	}

	public static void addNoCopyWarningPrompt(String sessionName, String cmd, CheckCmdResult result, List<CmdPrompt> prompts)
	{
		// The debug property only turns on trace output; the prompt decision does not depend on
		// it.
		boolean debug = CSMConfiguration.get("com.ibm.csm.debugNoCopyPrompt", false);
		if (debug)
		{
			RMLog.log.trace(CmdChecker.class, "addNoCopyWarningPrompt", "checking cmd " + cmd + " for session " + sessionName + " to see if no copy option is set");
		}

		// on stop, prompt only if the no copy touch file is present
		if (cmd != null && cmd.startsWith("Stop"))
		{
			// On Stop, the per-session properties are not read; the presence of the touch file
			// alone decides.
			if (SVCConfiguration.isNoCopyTouchFilePresent())
			{
				CmdPrompt areYouSure = new CmdPrompt("IWNR1899W", new String[] { sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
			}
		}
		else if (cmd != null && cmd.startsWith("Start"))
		{
			// check config
			// com.ibm.csm.<sessionName>.H1-H2.nocopy=true
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			// If the session has no state manager, this call throws NullPointerException.
			ArrayList<String> sequences = sm.getParticipatingSequences();

			boolean nocopySetForParticipatingRolePair = false;
			for (String seq : sequences)
			{
				// the key includes the participating pair
				String nocopykey = CmdChecker.getNoCopyKeyForSession(sessionName, seq);
				if (debug)
				{
					RMLog.log.trace(CmdChecker.class, "addNoCopyWarningPrompt", "checking for key: " + nocopykey);
				}
				// One property set to true for any participating sequence is enough to add the
				// IWNR1899W prompt.
				boolean nocopy = CSMConfiguration.get(nocopykey, false);
				if (nocopy)
				{
					nocopySetForParticipatingRolePair = true;
					break;
				}
			}
			if (nocopySetForParticipatingRolePair)
			{
				CmdPrompt areYouSure = new CmdPrompt("IWNR1899W", new String[] { sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
			}
			// Commands that start with neither "Stop" nor "Start", and null commands, add no
			// prompt.
			return;
		}
	}

	public static String getNoCopyKeyForSession(String sessionName, String seq)
	{
		return getPropertyKeyForSessionSequence(sessionName, seq, "nocopy");
	}

	/**
	 * @param sessionName
	 *            session name
	 * @param seq
	 *            sequence
	 * @param property
	 *            property associated with the session and sequence e.g. nocopy property for
	 *            com.ibm.csm.session.H1-H2.nocopy
	 * @return key
	 */
	public static String getPropertyKeyForSessionSequence(String sessionName, String seq, String property)
	{
		if (sessionName != null && seq != null)
		{
			// Spaces in the session name become underscores, so "Prod A", "H1-H2", "nocopy" gives
			// "com.ibm.csm.Prod_A.H1-H2.nocopy".
			return "com.ibm.csm." + sessionName.replaceAll(" ", "_") + "." + seq + "." + property;
		}
		else
		{
			// With a null argument, string concatenation writes the text "null" into the key and
			// leaves spaces as they are.
			return "com.ibm.csm." + sessionName + "." + seq + "." + property;
		}
	}

	public static boolean isSequenceInState(SequenceInfo seqInfo, String state)
	{
		PairStateCount[] pairStates = seqInfo.getPairStateCount();
		// True only when the sequence reports exactly one pair-state entry whose name equals the
		// state; mixed states or no entries give false.
		if (pairStates.length == 1 && pairStates[0].getStateName().equals(state))
		{
			return true;
		}

		return false;
	}

	protected SessionInfo buildSessionInfoImage(SessionInfo realSessInfo, String state, boolean isShadowing, SequenceInfo[] sequences, String productionRole,
			String productionRoleWithMode)
	{
		// Copies the real session's fields but uses the given state, shadowing flag, sequences and
		// roles, fixes the other flags to false, uses -1 and 1 for the two numeric arguments, and
		// an empty AvailableCmds.
		return new SessionInfo(realSessInfo.getSessionName(), realSessInfo.getCopyRules(), state, -1, realSessInfo.getDescription(), false, isShadowing, false,
				realSessInfo.getNumCopysets(), sequences, realSessInfo.getHwTypes(), productionRole, realSessInfo.getPractice(), realSessInfo.getGroup(),
				realSessInfo.getDisconnectedBoxes(), realSessInfo.getSites(), 1, productionRoleWithMode, false, new AvailableCmds(),
				realSessInfo.getHyperswapStatus());
	}
}
