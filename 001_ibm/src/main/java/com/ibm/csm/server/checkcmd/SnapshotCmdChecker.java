/*
 * Works out, for a snapshot session command, the warning prompt to show the client and the session
 * state it should produce, without running the command. Both entry points fetch the session's
 * current SessionInfo from its StateMgr, add one CmdPrompt keyed by the command string, and build
 * a projected image with the inherited buildSessionInfoImage, keeping the production role
 * unchanged. checkCmd handles session-wide commands and needs exactly one site. checkSnapGroupCmd
 * handles commands on snapshot groups and reads command-specific options from the context.
 * Failures are logged rather than thrown, so the caller only sees what was stored in result.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Set;

/**
 * Implementation of the command checker for Snapshot based commands.
 */
public class SnapshotCmdChecker extends CmdChecker {
	/**
	 * Check a command that does not require change priority
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd);
		
		try {
			// Calculate the proper prompt to give back to the client.
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			// Stays null when cmd matches no branch, in which case result gets an empty prompt
			// array and a null session image.
			SessionInfo sessImage = null;
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();
			SessionSite[] sites = sm.getSessionSites();
			// Any site count other than one throws, and the catch below logs it, so result is left
			// with neither prompts nor a session image.
			if(sites.length != 1) {
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 1 sites");
			}
			// Commands are matched by exact, case-sensitive string equality, so "create snapshot"
			// falls through to the empty result.
			if(cmd.equals("Create Snapshot")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1855W", new String[] {sessionName},
						result.getBaseDate(), 0);
				prompts.add(areYouSure);
				// This sequence matches the one built by getSequenceInfo except for its last
				// argument, which is true here rather than false.
				SequenceInfo[] seqs = new SequenceInfo[] { new SequenceInfo("H1-S1",
						false,
						true,
						"n/a",
						0,
						0,
						0,
						realSessInfo.getNumCopysets(),
						new PairStateCount[] {
						},
						"Snap",
						true)
				};
				// Creating a snapshot projects the session into the "Defined" state.
				sessImage = buildSessionInfoImage(realSessInfo,
						"Defined",
						false,
						seqs,
						realSessInfo.getProductionRole(),
						realSessInfo.getProductionRole());
			} else if(cmd.equals("Restore")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1856W", new String[] {sessionName},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = new SequenceInfo[] { new SequenceInfo("H1-S1",
						false,
						true,
						"n/a",
						0,
						0,
						0,
						realSessInfo.getNumCopysets(),
						new PairStateCount[] {
						},
						"Snap",
						false)
				};
				sessImage = buildSessionInfoImage(realSessInfo,
						"Target Available",
						false,
						seqs,
						realSessInfo.getProductionRole(),
						realSessInfo.getProductionRole());
			}
			// Always runs on success, so the prompt array holds zero or one entries.
			result.setCmdPrompts(prompts.toArray( new CmdPrompt[prompts.size()] ));
			result.setSessionInfo(sessImage);

		}
		catch (Exception e)
		{
			// Exceptions are swallowed after logging and the exit trace below still runs.
			RMLog.log.exception(this, "checkCmd", e);
		}
		
		RMLog.log.exit(this, "checkCmd");
	}

	/**
	 * Check a command that acts on the snapshot groups of a session.
	 */
	public void checkSnapGroupCmd(SnapGroupCommandContext context, CheckCmdResult result) {
		RMLog.log.entry(this, "checkSnapGroupCmd", context.getSessionName() + "|" + context.getCommand());
		
		try {
			String sessionName = context.getSessionName();
			String cmd = context.getCommand();
			
			// Calculate the proper prompt to give back to the client.
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			SessionInfo sessImage = null;
			// Unlike checkCmd, there is no site-count check on this path.
			StateMgr sm = StateMgr.getStateMgr(context.getSessionName());
			SessionInfo realSessInfo = sm.getSessionInfo();
			if(cmd.equals("Delete")) {
				CmdPrompt areYouSure = null;
				// Delete and Disband are the only commands whose image may change the session
				// state, through getSessionInfoForRemoval.
				areYouSure = new CmdPrompt("IWNR1857W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfoForRemoval(seqs, realSessInfo, context.getSnapGroupNames());
			} else if(cmd.equals("Disband")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1858W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfoForRemoval(seqs, realSessInfo, context.getSnapGroupNames());
			} else if(cmd.equals("Duplicate")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1859W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Lock")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1860W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Overwrite")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1861W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Rename")) {
				// The options object must be a RenameOptions for this command; any other type
				// throws ClassCastException, which the catch below logs.
				String newName = ((RenameOptions)context.getOptions()).getNewName();
				CmdPrompt areYouSure = new CmdPrompt("IWNR1862W", new String[] {sessionName, context.getSnapGroupNamesString(), newName},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Restore")) {
				String sourceSnapGroup = ((RestoreOptions)context.getOptions()).getRestoreFromSnapGroupName();
				// Reuses the same message ID as the session-level Restore in checkCmd, but with
				// three arguments: session, the group restored from, and the target group names.
				CmdPrompt areYouSure = new CmdPrompt("IWNR1856W", new String[] {sessionName, sourceSnapGroup, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Set Priority")) {
				XIVDeletionPriority priority = ((ChangePriorityOptions)context.getOptions()).getDeletionPriority();
				// The deletion priority is passed to the message as its decimal integer text; a
				// null priority throws and is logged by the catch.
				CmdPrompt areYouSure = new CmdPrompt("IWNR1863W", new String[] {sessionName, context.getSnapGroupNamesString(), Integer.toString(priority.toInt())},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			} else if(cmd.equals("Unlock")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1864W", new String[] {sessionName, context.getSnapGroupNamesString()},
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = getSequenceInfo(realSessInfo);
				sessImage = getSessionInfo(seqs, realSessInfo);
			}
			result.setCmdPrompts(prompts.toArray( new CmdPrompt[prompts.size()] ));
			result.setSessionInfo(sessImage);

		}
		catch (Exception e)
		{
			RMLog.log.exception(this, "checkSnapGroupCmd", e);
		}
		
		RMLog.log.exit(this, "checkSnapGroupCmd");
	}
	
	/**
	 * Builds a new one-element array on every call, sized from the session's current copyset
	 * count.
	 */
	private SequenceInfo[] getSequenceInfo(SessionInfo realSessInfo) {
		SequenceInfo[] seqs = new SequenceInfo[] { new SequenceInfo("H1-S1",
				false,
				true,
				"n/a",
				0,
				0,
				0,
				realSessInfo.getNumCopysets(),
				new PairStateCount[] {
				},
				"Snap",
				false)
		};
		
		return seqs;
	}

	/**
	 * Used by commands that leave the set of groups unchanged, so the projected state is always
	 * "Target Available".
	 */
	private SessionInfo getSessionInfo(SequenceInfo[] seqs, SessionInfo realSessInfo) {
		SessionInfo sessImage = buildSessionInfoImage(realSessInfo,
				"Target Available",
				false,
				seqs,
				realSessInfo.getProductionRole(),
				realSessInfo.getProductionRole());
		return sessImage;
	}
	
	private SessionInfo getSessionInfoForRemoval(SequenceInfo[] seqs, SessionInfo realSessInfo, Set<String> snapGroupNames) {
		// Requires the session info to be a SessionSnapGroupsInfo; otherwise the
		// ClassCastException reaches the catch in checkSnapGroupCmd.
		SessionSnapGroupsInfo snapGroupsInfo = (SessionSnapGroupsInfo)realSessInfo;
		String nextState;
		// Only the counts are compared, not the names themselves. For example, with 3 groups in
		// the session, removing 3 names projects "Defined" and removing 2 projects "Target
		// Available".
		if( snapGroupNames.size() == snapGroupsInfo.getSnapGroups().size() )
		{
			nextState = "Defined";
		}
		else
		{
			nextState = "Target Available";
		}
		SessionInfo sessImage = buildSessionInfoImage(realSessInfo,
				nextState,
				false,
				seqs,
				realSessInfo.getProductionRole(),
				realSessInfo.getProductionRole());
		return sessImage;
	}
}
