/*
 * Checks a command against a three-site copy session and fills a CheckCmdResult with confirmation
 * prompts and a SessionInfo image for that command. checkCmd reads the session's StateMgr, copy
 * rules, live SessionInfo and sites, stores each site's location string in the site fields, then
 * picks one branch by exact or prefix match on the command text. Each branch picks a message id
 * and its arguments, usually from the records that getCmdCheckerInfo or getCmdCheckerInfoSingleLeg
 * build, and builds the SequenceInfo entries that buildSessionInfoImage turns into the image. The
 * site fields must be filled before those helpers run, because the helpers copy them into the
 * records they return. After the branch, the inherited persistent-reserve and no-copy prompts are
 * appended and both results are set on the CheckCmdResult; any exception on the way is only
 * logged.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Map;

/**
 * The three site strings are instance fields that checkCmd overwrites on every call, so the helper
 * methods it calls later in that call read that session's names; calls on the same instance all
 * write the same fields.
 */
public class MT_MM_GM_CmdChecker extends CmdChecker
{
	/**
	 * The exact number of sites a session must report. When the count differs, checkCmd throws
	 * before any branch runs, so neither the prompts nor the session image are set on the result.
	 */
	private int siteLocations = 3;
	/**
	 * Location strings for sites[0], sites[1] and sites[2] as returned by buildLocationString;
	 * index 0 is site 1. The branches and both record builders pass them as prompt arguments.
	 */
	protected String site1Names;
	protected String site2Names;
	protected String site3Names;
	
	/**
	 * Dispatches on cmd through one if-else chain whose order matters: exact matches such as
	 * "Start H1->H2 H1->H3", "Stop", "Suspend", "Terminate" and "RecoverH3" come before the
	 * startsWith tests for the same word, so the generic single-leg branches only get what the
	 * specific ones leave. A command that matches no branch still gets the two inherited prompts
	 * and a null session image.
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result)
	{
		String METHOD_NAME = "checkCmd";
		Log.entry(this, METHOD_NAME, sessionName + "|" + cmd);
		
		try
		{
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			SessionInfo sessImage = null;
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			CopyRules rules = sm.getCopyRules();
			// realSessInfo is the live session view. Branches copy its copy-set count into every
			// SequenceInfo they build and read its state, production role, mode string and
			// sequences when choosing messages and layouts.
			SessionInfo realSessInfo = sm.getSessionInfo();
			SessionSite[] sites = sm.getSessionSites();
			
			// The site-count check runs before the site fields are read, so the indexes 0 to 2
			// below are always within the array.
			if(sites.length != siteLocations)
			{
				Log.trace(this, METHOD_NAME, "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had " + siteLocations + " sites");
			}
			
			// These fields must be set before getCmdCheckerInfo or getCmdCheckerInfoSingleLeg is
			// called, because both copy them into the records they return; moving these lines
			// below a branch would give that branch the previous call's names.
			site1Names = buildLocationString(sites[0].getLocationNames());
			site2Names = buildLocationString(sites[1].getLocationNames());
			site3Names = buildLocationString(sites[2].getLocationNames());
			
			// Full start from the starting production role. The prompt arguments and both legs
			// come from getCmdCheckerInfo, which goes by the rules' starting production role and
			// not by the roles written in the command; for example, with starting role H1 in an
			// MT_MM_GM session, sequence1 is H1-H2 and sequence2 is H1-H3, both with direction
			// true.
			if(cmd.equals("Start H1->H2 H1->H3"))
			{
				String msg = "IWNR1813W";
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				CmdPrompt areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// The first leg is shown in MM mode and the second in GC mode, each not
				// recoverable, shadowing, with no pair-state counts and with the live copy-set
				// count.
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", cci.sequence1Dir));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence2Dir));
				// The third entry is the FC sequence the copy rules map to job 9, shown with
				// direction true; the job number is passed straight to getSequenceByJob.
				seqList.add(new SequenceInfo(rules.getSequenceByJob(9), false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true));
				
				// Only a session whose short name is MT_MM_GMPractice gets a fourth FC entry, the
				// sequence for job 4, built with shadowing false and direction false.
				if("MT_MM_GMPractice".equals(rules.getShortName()))
					seqList.add(new SequenceInfo(rules.getSequenceByJob(4), false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false));	
				
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
				
				// The image is built in state Preparing, with the starting production role passed
				// both as production role and as role with mode.
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, cci.sourceRole, cci.sourceRole);
			}
			else if(cmd.equals("Start H2->H1 H2->H3"))
			{
				// Handled exactly like the H1 full start: the roles still come from the starting
				// production role, so for a given session this branch produces the same prompt and
				// image as the H1 form.
				String msg = "IWNR1813W";
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				CmdPrompt areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", cci.sequence1Dir));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence2Dir));
				seqList.add(new SequenceInfo(rules.getSequenceByJob(9), false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true));
				
				if("MT_MM_GMPractice".equals(rules.getShortName()))
					seqList.add(new SequenceInfo(rules.getSequenceByJob(4), false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false));	
				
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, cci.sourceRole, cci.sourceRole);				
			}
			else if(cmd.equals("StartGC H1->H2 H1->H3"))
			{
				// GC start of both legs from the starting production role; the two legs and the
				// site names come from getCmdCheckerInfo as in the full start.
				String msg = "IWNR1813W";
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				CmdPrompt areYouSure;
				// When either leg is currently in MM mode and shadowing, the message becomes
				// IWNR1870W and the prompt's last argument is 3 instead of 0; in every other case
				// the base message is used with 0.
				if((sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name)) || (sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name)))
				{
					msg = "IWNR1870W";
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 3);	
				}
				else
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				// Both legs are shown as GC with GC-only mode set; setGCOnlyModeForCmdChecker
				// returns the SequenceInfo it was called on, which is what lets it sit inside the
				// array initializer. No FC entry is added for a GC start.
				SequenceInfo[] seqs = { 
						new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, cci.sourceRole, cci.sourceRole);
			}
			else if(cmd.equals("StartGC H2->H1 H2->H3"))
			{
				String msg = "IWNR1813W";
				// Same prompt choice and image as the H1 GC start, since the record again comes
				// from the starting production role.
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				CmdPrompt areYouSure;
				if((sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name)) || (sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name)))
				{
					msg = "IWNR1870W";
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 3);	
				}
				else
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = { 
						new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, cci.sourceRole, cci.sourceRole);
			}
			else if(cmd.equals("StartGC H3->H1 H3->H2"))
			{
				String msg = "IWNR1813W";
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				//do this for now, but should probably change this to be a data structure of sequences and a
				//loop
					
				CmdPrompt areYouSure;
				// Same MM-and-shadowing test as the other GC starts: a leg in MM mode that is
				// shadowing switches the message to IWNR1870W with last argument 3.
				if((sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name)) || (sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name)))
				{
					msg = "IWNR1870W";
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 3);	
				}
				else
					areYouSure = new CmdPrompt(msg, new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = { 
						new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, cci.sourceRole, cci.sourceRole);
			}
			else if(cmd.equals("StartGC H3->H2->H1") || cmd.equals("StartGC H3->H1->H2"))
			{
				// Cascaded GC start with H3 as production. The values set here are overwritten in
				// both arms of the command test below, so only the arm values reach the prompt and
				// image.
				String seq1 = "H1-H3";
				String seq2 = "H2-H3";
				String seq3 = "H1-H2";
				
				String site1 = site1Names;
				String site2 = site2Names;
				String site3 = site3Names;
				String prodWithMode = "H3*[Cascaded to H1]";
				
				boolean seq1Dir = true;
				boolean seq2Dir = true;
				
				String msg = "IWNR1813W";
				
				// H3->H1->H2: H3 feeds H1 over H1-H3 with direction false, and H1 feeds H2 over
				// H1-H2 with direction true. Direction true runs from the first-named role to the
				// second and false the other way, as in getCmdCheckerInfo where source H2 gives
				// H1-H2 with direction false. The prompt sites follow the chain order: site 3,
				// site 1, site 2.
				if(cmd.equals("StartGC H3->H1->H2"))
				{
					seq1 = "H1-H3";
					seq2 = "H1-H2";
					seq3 = "H2-H3";
					site1 = site3Names;
					site2 = site1Names;
					site3 = site2Names;
					seq1Dir = false;
					seq2Dir = true;
					prodWithMode = "H3*[Cascaded to H1]";
				}
				else
				{
					// H3->H2->H1: H3 feeds H2 over H2-H3 (direction false) and H2 feeds H1 over
					// H1-H2 (direction false), with sites in the order site 3, site 2, site 1 and
					// the mode string naming H2 as the cascade point.
					seq1 = "H2-H3";
					seq2 = "H1-H2";
					seq3 = "H1-H3";
					site1 = site3Names;
					site2 = site2Names;
					site3 = site1Names;
					seq1Dir = false;
					seq2Dir = false;
					prodWithMode = "H3*[Cascaded to H2]";
				}
				
				
				//start of CMDChecker code
				
				CmdPrompt areYouSure;
				// Unlike the non-cascaded GC starts, no MM-and-shadowing test is made here, so the
				// prompt always carries IWNR1813W with last argument 0.
				areYouSure = new CmdPrompt(msg, new String[]{site1, site2, site3, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);

				//start of session image code
				SequenceInfo[] seqs = { 
						new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", seq1Dir).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", seq2Dir).setGCOnlyModeForCmdChecker(true),
					};

				// The production role is fixed to H3 and the mode string is the cascade marker;
				// the Stop, Suspend, Suspend When Drained and Terminate branches later compare the
				// live mode string against these same two marker values.
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, "H3", prodWithMode);
			}
			else if(cmd.equals("StartGM H3->H2->H1") || cmd.equals("StartGM H3->H1->H2"))			
			{
				// Cascaded GM start, laid out like the cascaded GC start plus an FC entry named
				// for the middle site of the chain: H1-J1 when cascading through H1, H2-J2 when
				// cascading through H2.
				String seq1 = "H1-H3";
				String seq2 = "H2-H3";
				String seq3 = "H1-H2";
				String fcSeq = "H1-J1";
				
				String site1 = site1Names;
				String site2 = site2Names;
				String site3 = site3Names;
				String prodWithMode = "H3*[Cascaded to H1]";
				
				boolean seq1Dir = true;
				boolean seq2Dir = true;
				
				
				String msg = "IWNR1813W";
				
				if(cmd.equals("StartGM H3->H1->H2"))
				{
					seq1 = "H1-H3";
					seq2 = "H1-H2";
					seq3 = "H2-H3";
					fcSeq = "H1-J1";
					
					site1 = site3Names;
					site2 = site1Names;
					site3 = site2Names;
					seq1Dir = false;
					seq2Dir = true;
					prodWithMode = "H3*[Cascaded to H1]";
				}
				else
				{
					seq1 = "H2-H3";
					seq2 = "H1-H2";
					seq3 = "H1-H3";
					fcSeq = "H2-J2";
					
					site1 = site3Names;
					site2 = site2Names;
					site3 = site1Names;
					seq1Dir = false;
					seq2Dir = false;
					prodWithMode = "H3*[Cascaded to H2]";
				}
				
				
				//start of CMDChecker code
				CmdPrompt areYouSure; 
				areYouSure = new CmdPrompt(msg, new String[]{site1, site2, site3, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				// Unlike the cascaded GC start, only the second leg is put in GC-only mode; the
				// leg out of H3 keeps the default. The FC entry is shown with all copy sets in
				// Target Available and direction true.
				SequenceInfo[] seqs = { 
						new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", seq1Dir),
						new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", seq2Dir).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo(fcSeq, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, "H3", prodWithMode);
			}
			else if(cmd.startsWith("Start"))
			{
	

				// StartGM counts as a GC command too, so copyMode is GC for both, while gcOnlyMode
				// is true only for StartGC. For "StartGM H1->H3" baseCommand is StartGC, which
				// still strips correctly because StartGC and StartGM are both seven characters
				// long.
				boolean isStartGMCommand = cmd.indexOf("StartGM") > -1;
				boolean isStartGCCommand = cmd.indexOf("StartGC") > -1 || cmd.indexOf("StartGM") > -1;
				
				String baseCommand = isStartGCCommand ? "StartGC" : "Start";
				String copyMode = isStartGCCommand ? "GC" : "MM";
				boolean gcOnlyMode = (!isStartGMCommand && isStartGCCommand) ? true : false;
				
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, baseCommand);
				
				CmdPrompt areYouSure;
				// A GC or GM start over a leg that is currently in MM mode and shadowing gets
				// IWNR1845W with last argument 3; every other single-leg start gets IWNR1800W with
				// 0.
				if(isStartGCCommand && sm.isRolePairInMMMode(ccsli.actionSequenceName) && sm.isRolePairShadowing(ccsli.actionSequenceName))
				{
					areYouSure = new CmdPrompt("IWNR1845W", new String[]{ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, result.getBaseDate(), 3);	
				}
				else
					areYouSure = new CmdPrompt("IWNR1800W", new String[]{ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				// The mode string marks that only the action leg will run: source H1 acting on
				// H1-H3 gives "H1*H1-H3_ONLY". It falls back to the plain source role when the
				// other leg is shadowing or has any pair state other than Defined, as
				// hasNonDefinedPairs checks.
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionHostSequenceName + "_ONLY";
				// The leg left alone is looked up in the live session so its current flags,
				// counts, pair states, copy type and direction can be carried into the image
				// unchanged.
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				SequenceInfo actionSequence = findSequence(ccsli.actionSequenceName, realSessInfo);
				
				if(noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
					productionRoleWithMode = ccsli.sourceRole;
				
				Log.trace(this, METHOD_NAME, noActionSequence.getSequenceName() + " isGCOnlyMode: " + noActionSequence.isGcOnlyMode() + " baseCopyType: " + noActionSequence.getBaseCopyType());
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// The action leg is rebuilt from scratch in the chosen copy mode and direction,
				// while the no-action leg copies its recoverable flag, shadowing flag, exception,
				// recoverable and shadowing counts, pair states, copy type, direction and GC-only
				// mode from the live sequence. The trailing boolean is false for the action leg
				// and true for the carried one.
				seqList.add(new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, copyMode, ccsli.actionSequenceDir, false).setGCOnlyModeForCmdChecker(gcOnlyMode));
				seqList.add(new SequenceInfo(ccsli.noActionSequenceName, noActionSequence.isRecoverable(), noActionSequence.isShadowing(),  
						"n/a", noActionSequence.getExceptionNum(), noActionSequence.getRecoverableNum(), 
						noActionSequence.getNumShadowing(), realSessInfo.getNumCopysets(), noActionSequence.getPairStateCount(), noActionSequence.getBaseCopyType(), noActionSequence.getSeqDirection(), true).setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
				
				// Only StartGM adds the FC sequence for job 9, and for MT_MM_GMPractice also the
				// one for job 4, as the full start does.
				if(isStartGMCommand)
				{
					seqList.add(new SequenceInfo(rules.getSequenceByJob(9), false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true));
					
					if("MT_MM_GMPractice".equals(rules.getShortName()))
						seqList.add(new SequenceInfo(rules.getSequenceByJob(4), false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false));				
				}
				
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, ccsli.sourceRole, productionRoleWithMode);
			}
			else if(cmd.equals("Stop"))
			{
				CmdPrompt areYouSure = null;
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				areYouSure = new CmdPrompt("IWNR1869W", new String[]{cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				// Both legs are shown as MM with a single Suspended pair-state entry whose count
				// is 0, and the image state is Suspended.
				SequenceInfo[] seqs = { 
						new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", cci.sequence1Dir),
						new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", cci.sequence2Dir),
				};
				String prodMode = cci.sourceRole;
				
				// When the live session is in one of the two H3 cascade modes, the legs are
				// replaced by that cascade's own pair and directions and the mode string is
				// carried over; the rules' starting production role is still passed as production
				// role.
				if(realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H1]"))
				{
					seqs = new SequenceInfo[]{ 
							new SequenceInfo("H1-H3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", false),
							new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", true),
					};
					
					prodMode = "H3*[Cascaded to H1]";
				}
				else if(realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H2]"))
				{
					seqs = new SequenceInfo[]{ 
							new SequenceInfo("H2-H3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", false),
							new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", false),
					};
					
					prodMode = "H3*[Cascaded to H2]";
				}
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, cci.sourceRole, prodMode);				
			}
			else if (cmd.startsWith("Stop"))
			{
				//target has nothing to do with the session state. It is which base sequence the user chose on the swimlane
				CmdPrompt areYouSure = null;
				// Single-leg stop. For "Stop H1->H3", figureOutRoles strips the four characters of
				// Stop, trims to "H1->H3", removes the arrow to get "H1H3", and takes the target
				// H3 from the last part; the source is the starting production role, not H1 from
				// the text.
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Stop");
							
				// Every single-leg stop uses IWNR1801W with last argument 0, without any
				// freeze-policy or recoverability test.
				areYouSure = new CmdPrompt("IWNR1801W", new String[]{ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionHostSequenceName + "_ONLY";
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				if(noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
					productionRoleWithMode = ccsli.sourceRole;
				
				// The action leg is shown as MM with a Suspended entry of 0, and the other leg is
				// copied from the live session as in the single-leg start.
				SequenceInfo[] seqs = { 
						new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", ccsli.actionSequenceDir),
						new SequenceInfo(ccsli.noActionSequenceName, noActionSequence.isRecoverable(), noActionSequence.isShadowing(),  
								"n/a", noActionSequence.getExceptionNum(), noActionSequence.getRecoverableNum(), 
								noActionSequence.getNumShadowing(), realSessInfo.getNumCopysets(), noActionSequence.getPairStateCount(), noActionSequence.getBaseCopyType(), noActionSequence.getSeqDirection(), true)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, ccsli.sourceRole, productionRoleWithMode);
			}
			else if(cmd.equals("Suspend") && (realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H1]") || realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H2]")))
			{
				CmdPrompt areYouSure = null;
				
				// Defaults fit the Cascaded to H1 mode: site 3 and site 1, H1-H3 running from H3
				// to H1 and H1-H2 running from H1 to H2.
				String site1 = site3Names;
				String site2 = site1Names;
				String seq1 = "H1-H3";
				boolean seq1Dir = false;
				String seq2 = "H1-H2";
				boolean seq2Dir = true;
				String prodMode = realSessInfo.getProductionRoleWithMode();
				
				// For Cascaded to H2 the second site becomes site 2, the first leg becomes H2-H3
				// and the H1-H2 leg is reversed to run from H2 to H1.
				if(prodMode.equals("H3*[Cascaded to H2]"))
				{
					site2 = site2Names;
					seq1 = "H2-H3";
					seq2Dir = false;
				}

				// In state Prepared the prompt names only the H3 site with last argument 0; in any
				// other state IWNR1846W names the session and then both sites, with last argument
				// 3.
				if("Prepared".equals(realSessInfo.getState()))
					areYouSure = new CmdPrompt("IWNR1815W", new String[]{site1, sessionName}, result.getBaseDate(), 0);
				else
					areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionName, site1, site2}, result.getBaseDate(), 3);
			
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = { 
						new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", seq1Dir),
						new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", seq2Dir),
				};
				
				// The production role is fixed to H3 and the live cascade mode string is passed
				// through unchanged.
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, "H3", prodMode);
			}
			else if(cmd.equals("Suspend When Drained"))
			{
				// Uses the cascade pair layout whatever the live mode is: only a mode string equal
				// to Cascaded to H2 switches to H2-H3 and a reversed H1-H2, and any other mode
				// gets the Cascaded to H1 layout.
				String seq1 = "H1-H3";
				boolean seq1Dir = false;
				String seq2 = "H1-H2";
				boolean seq2Dir = true;
				String prodMode = realSessInfo.getProductionRoleWithMode();
				
				if(prodMode.equals("H3*[Cascaded to H2]"))
				{
					seq1 = "H2-H3";
					seq2Dir = false;
				}
				
				// The single prompt carries only the session name, with last argument 3.
				prompts.add(new CmdPrompt("IWNR1877W", new String[]{sessionName}, result.getBaseDate(), 3));
				
				SequenceInfo[] seqs = { 
						new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", seq1Dir),
						new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", seq2Dir),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, "H3", prodMode);				
			}
			else if(cmd.equals("Suspend"))
			{
				// General suspend of both legs from the starting production role.
				CmdPrompt areYouSure = null;
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				// Freeze policies live in the copy rules' options map under FREEZE_POLICY followed
				// by the sequence name, for example FREEZE_POLICYH1-H2. A failed lookup or cast is
				// logged and leaves the option null, which isFreezePolicyOptionSet treats as not
				// set.
				FreezePolicyOption fpo1 = null;
				FreezePolicyOption fpo2 = null;
				try 
				{
					fpo1 = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY" + cci.sequence1Name);
					fpo2 = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY" + cci.sequence2Name);
				}
				catch (Exception e)
				{
					Log.exception(this, METHOD_NAME, e);
				}
				
				// GC mode on the first leg or GC-only mode on the second leg takes precedence over
				// recoverability and freeze policy and gives IWNR1871W with last argument 3.
				if(sm.isRolePairInGCMode(cci.sequence1Name) || sm.isSequenceGCModeOnly(cci.sequence2Name))
				{
					areYouSure = new CmdPrompt("IWNR1871W", new String[]{sessionName, cci.sourceSiteName, cci.target1SiteName, cci.target1SiteName}, result.getBaseDate(), 3);	
				}
				else if(realSessInfo.isRecoverable())
				{
					if(isFreezePolicyOptionSet(fpo1) || isFreezePolicyOptionSet(fpo2))
						areYouSure = new CmdPrompt("IWNR1838W", new String[]{cci.sourceSiteName, sessionName, cci.sourceSiteName}, result.getBaseDate(), 3);
					else
						areYouSure = new CmdPrompt("IWNR1815W", new String[]{cci.sourceSiteName, sessionName}, result.getBaseDate(), 0);
				}
				else
				{
					if(isFreezePolicyOptionSet(fpo1) || isFreezePolicyOptionSet(fpo2))
						areYouSure = new CmdPrompt("IWNR1839W", new String[]{cci.sourceSiteName, sessionName, cci.sourceSiteName}, result.getBaseDate(), 3);
					else
						areYouSure = new CmdPrompt("IWNR1816W", new String[]{cci.sourceSiteName, sessionName}, result.getBaseDate(), 0);
				}
				
				prompts.add(areYouSure);
				
				// Both legs are shown as MM with a Suspended entry of 0 and the starting
				// production role as both role values.
				SequenceInfo[] seqs = { 
						new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", cci.sequence1Dir),
						new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", cci.sequence2Dir),
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, cci.sourceRole, cci.sourceRole);				
			}
			else if(cmd.startsWith("Suspend"))
			{
				CmdPrompt areYouSure = null;
				// Single-leg suspend; the roles and legs come from getCmdCheckerInfoSingleLeg with
				// Suspend as the prefix to strip.
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Suspend");
				
				boolean isGMleg = false;
				
				// A leg whose target role is H3 or I3 is treated as the GM leg, and its GC test
				// uses GC-only mode on ccsli.gmSequence instead of the base copy type.
				if(ccsli.targetRole.equals("H3") || ccsli.targetRole.equals("I3"))
					isGMleg = true;
				
				// buildSequenceName puts the lower-numbered role first, so source H2 with target
				// H1 gives H1-H2, the same key the options map and state manager use.
				String sequenceName = buildSequenceName(ccsli.sourceRole, ccsli.targetRole);
				
				FreezePolicyOption fpo = null;
				try 
				{
					fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY" + sequenceName);
				}
				catch (Exception e)
				{
					Log.exception(this, METHOD_NAME, e);
				}
				
				String baseCopyType = sm.getSequenceBaseCopyType(sequenceName);
				
				// A non-GM leg whose base copy type is GC, or a GM leg whose GM sequence is
				// GC-only, gets IWNR1846W with last argument 3 before the recoverability and
				// freeze-policy tests are reached.
				if((!isGMleg && baseCopyType.equals(SequenceInfo.CopyType.GC.toString())) || (isGMleg && sm.isSequenceGCModeOnly(ccsli.gmSequence)))
				{
					areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionName, ccsli.sourceSiteName, ccsli.targetSiteName}, result.getBaseDate(), 3);
				}
				else if(realSessInfo.isRecoverable())
				{
					if(fpo != null && fpo.isSet())
						areYouSure = new CmdPrompt("IWNR1837W", new String[]{ccsli.targetSiteName, sessionName, ccsli.sourceSiteName}, result.getBaseDate(), 3);
					else
						areYouSure = new CmdPrompt("IWNR1803W", new String[]{ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				}
				else
				{
					if(fpo != null && fpo.isSet())
						areYouSure = new CmdPrompt("IWNR1836W", new String[]{ccsli.targetSiteName, sessionName, ccsli.targetSiteName}, result.getBaseDate(), 3);
					else
						areYouSure = new CmdPrompt("IWNR1802W", new String[]{ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				}
				
				prompts.add(areYouSure);
				
				// Same _ONLY mode string and fallback as the single-leg start and stop.
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionHostSequenceName + "_ONLY";
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				if(noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
					productionRoleWithMode = ccsli.sourceRole;
				
				SequenceInfo[] seqs = { 
						new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", 0)}, "MM", ccsli.actionSequenceDir),
						new SequenceInfo(ccsli.noActionSequenceName, noActionSequence.isRecoverable(), noActionSequence.isShadowing(),  
								"n/a", noActionSequence.getExceptionNum(), noActionSequence.getRecoverableNum(), 
								noActionSequence.getNumShadowing(), realSessInfo.getNumCopysets(), noActionSequence.getPairStateCount(), noActionSequence.getBaseCopyType(), noActionSequence.getSeqDirection(), true),
				};

				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs, ccsli.sourceRole, productionRoleWithMode);				
			}
			else if(cmd.equals("Release I/O"))
			{
				// Release I/O builds a prompt only; sessImage is left null below, so the result
				// carries no image for this command.
				CmdPrompt areYouSure = null;
				String sitenames = site1Names;
				boolean isZOS = false;
				
				if(realSessInfo.getProductionRole().equals("H1") || realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available"))
					sitenames = site1Names;
				else
					sitenames = site2Names;
				
				
				// The sysplex connection is looked up only when the general FREEZE_POLICY option
				// is set together with either the HYPERSWAP or the Hardened Freeze option;
				// otherwise isZOS stays false and IWNR1828W is used.
				Map<String, Options> opts = sm.getCopyRules().getOptions();
				FreezePolicyOption fpo = (FreezePolicyOption)opts.get("FREEZE_POLICY");
				HyperswapOptions hsOpt = (HyperswapOptions)opts.get("HYPERSWAP");
				ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption)opts.get("Hardened Freeze");
			
				if(fpo != null && fpo.isSet() && ((hsOpt != null && hsOpt.isSet()) || (hfOpt != null && hfOpt.isSet())))
				{
					IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sm);
					// ZOSUtility.isConnectedTozOS decides between the two messages; both carry the
					// chosen site string and the session name with last argument 0.
					isZOS = ZOSUtility.isConnectedTozOS(zConn);
				}
				
				
				if(isZOS)
					areYouSure = new CmdPrompt("IWNR1867W", new String[]{sitenames, sessionName}, result.getBaseDate(), 0);	//with zos
				else
					areYouSure = new CmdPrompt("IWNR1828W", new String[]{sitenames, sessionName}, result.getBaseDate(), 0);	//wo zos
				
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if(cmd.equals("Flash"))
			{
				// Defaults fit production at H1; the branches below reassign them.
				CmdPrompt areYouSure = null;
				String site = site1Names;
				String sourceRole = "H1";
				String flashedHost = "H3";
				String activeGMSequence = "H1-J3";
				
				// When the session is already in Target Available only the IWNR1827W prompt is
				// added, naming site 3 and H3, and no image is built, so sessImage stays null.
				if(realSessInfo.getState().equals("Target Available"))
				{
					areYouSure = new CmdPrompt("IWNR1827W", new String[]{sessionName, site3Names, "H3"}, result.getBaseDate(), 0);
					prompts.add(areYouSure);
				}
				else
				{
					SequenceInfo[] seqs = null;
					// The live H1-H2 sequence supplies shadowing and pair states so the MM leg
					// appears as it is now; the other legs are written out in full.
					SequenceInfo seqH1H2 = sm.getSequenceInfo("H1-H2");
					
					// With production at H1, H1-J3 is shown recoverable and Prepared for all copy
					// sets and H1-I3 as Preparing. Every other production role gets the H2 layout,
					// where H2-J3 and H2-I3 take those states instead and H1-H2 is reversed.
					if(realSessInfo.getProductionRole().equals("H1"))
					{
						site = site1Names;
						activeGMSequence = "H1-J3";
						sourceRole = "H1";
						
						seqs = new SequenceInfo[] { 
								new SequenceInfo("H1-H2", false, seqH1H2.isShadowing(), "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), seqH1H2.getPairStateCount(), "MM", true),
								new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
								new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H1-J3", true, true, "n/a", 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Prepared", realSessInfo.getNumCopysets())}, "GM", true),
								new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
								new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Preparing", realSessInfo.getNumCopysets())}, "GC", true)
								};
					}
					else
					{
						site = site2Names;
						activeGMSequence = "H2-J3";
						sourceRole = "H2";
						
						seqs = new SequenceInfo[] { 
								new SequenceInfo("H1-H2", false, seqH1H2.isShadowing(), "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), seqH1H2.getPairStateCount(), "MM", false),
								new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Preparing", realSessInfo.getNumCopysets())}, "GC", true),
								new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
								new SequenceInfo("H2-J3", true, true, "n/a", 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Prepared", realSessInfo.getNumCopysets())}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
								new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
						};
					}
					
					// The prompt names the session, the production site and H3 as the flashed
					// host, with last argument 0; the image is Preparing with the production role
					// as both role values.
					areYouSure = new CmdPrompt("IWNR1826W", new String[]{sessionName, site, flashedHost}, result.getBaseDate(), 0);
					prompts.add(areYouSure);
					
					sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, sourceRole, sourceRole);
				}
			}
			else if(cmd.equals("Terminate"))
			{
				CmdPrompt areYouSure = null;
				CmdCheckerInfo info = getCmdCheckerInfo(sm);
				Log.trace(this, METHOD_NAME, "check terminate command");
				// IWNR1804W is used only when the live session is recoverable and in Suspended or
				// Target Available; every other case gets IWNR1872W naming both target sites.
				if(realSessInfo.isRecoverable() && (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available")))
					areYouSure = new CmdPrompt("IWNR1804W", new String[]{sessionName}, result.getBaseDate(), 0);
				else
					areYouSure = new CmdPrompt("IWNR1872W", new String[]{info.target1SiteName, info.target2SiteName, sessionName}, result.getBaseDate(), 0);				
				
				prompts.add(areYouSure);
				
				// Both legs are shown as MM, not shadowing and with no pair-state counts, in a
				// Defined image.
				SequenceInfo[] seqs = {
						new SequenceInfo(info.sequence1Name, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", info.sequence1Dir),
						new SequenceInfo(info.sequence2Name, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", info.sequence2Dir)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, info.sourceRole, info.sourceRole);
				
				Log.trace(this, METHOD_NAME, "productionRoleWithMode: " + realSessInfo.getProductionRoleWithMode());
				
				// Any mode string starting with H3 replaces the image built just above with GC
				// legs H1-H3 (direction false) and H1-H2 (direction true) and H3 as both role
				// values.
				if(realSessInfo.getProductionRoleWithMode().startsWith("H3"))
				{
					ArrayList<SequenceInfo> seqArrayList = new ArrayList<SequenceInfo>();
					seqArrayList.add(new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false));
					seqArrayList.add(new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true));
					
					seqs = seqArrayList.toArray(new SequenceInfo[seqArrayList.size()]);
					
					sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H3", "H3");
				}

			}
			else if(cmd.startsWith("Terminate"))
			{
				CmdPrompt areYouSure = null;
				// For Terminate, figureOutRoles takes the first role in the text when it differs
				// from the starting production role: with starting role H3, "Terminate H1->H3"
				// gives target H1.
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Terminate");
				SequenceInfo actionSequence = findSequence(ccsli.actionSequenceName, realSessInfo);
				
				// isSequenceInState is inherited from CmdChecker; a recoverable action leg in
				// Suspended or Target Available gets IWNR1876W, and every other case IWNR1875W,
				// both with last argument 0.
				if(actionSequence.isRecoverable() && (isSequenceInState(actionSequence, "Suspended") || isSequenceInState(actionSequence, "Target Available") ))
					areYouSure = new CmdPrompt("IWNR1876W", new String[]{ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				else
					areYouSure = new CmdPrompt("IWNR1875W", new String[]{ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);				
				
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionHostSequenceName + "_ONLY";
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				if(noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
					productionRoleWithMode = ccsli.sourceRole;
				
				// Only the carried no-action leg goes into the image, whose state is Prepared.
				SequenceInfo[] seqs = { 
						new SequenceInfo(ccsli.noActionSequenceName, noActionSequence.isRecoverable(), noActionSequence.isShadowing(),  
								"n/a", noActionSequence.getExceptionNum(), noActionSequence.getRecoverableNum(), 
								noActionSequence.getNumShadowing(), realSessInfo.getNumCopysets(), noActionSequence.getPairStateCount(), noActionSequence.getBaseCopyType(), noActionSequence.getSeqDirection(), true)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Prepared", false, seqs, ccsli.sourceRole, productionRoleWithMode);
			}
			else if(cmd.equals("RecoverH3"))
			{
				// Recover at H3. This exact test precedes startsWith("Recover"), so RecoverH3
				// never reaches the generic recover branch.
				CmdPrompt areYouSure; 
				String shortName = rules.getShortName();
				boolean practiceSession = "MT_MM_GMPractice".equals(shortName);
				areYouSure = new CmdPrompt("IWNR1806W", new String[]{site3Names, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = null;
				
				// Production at H2 gives the H2-side layouts; any other production role is treated
				// as H1. Practice sessions use the I3 and J3 names with an added H3-I3 FC entry,
				// while other sessions use H2-H3, H1-H3 and H3-J3.
				if(realSessInfo.getProductionRole().equals("H2"))
				{
					
					if(practiceSession)
					{
						//recover at H3 from H2 for MTMMGMPractice
						seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
								new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false),
							};
						
					}
					else
					{
						//recover at H3 from H2 for MTMMGMLite/MTMMGM
						seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
								new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("H3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							};															
					}
					
					// The image is Target Available with H3 as both role values; this arm passes
					// false as the third argument, while the H1-side arm below passes the live
					// shadowing flag.
					sessImage = buildSessionInfoImage(realSessInfo, "Target Available", false, seqs, "H3", "H3");
				}
				else
				{
					//recover at H3 from H1
					if(practiceSession)
					{
						//recover at H3 from H1 for MTMMGMPractice
						seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
								new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false),
							};
						
					}
					else
					{
						//recover at H3 from H1 for MTMMGMLite/MTMMGM
						seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
								new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("H3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							};							
					}
					
					sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, "H3", "H3");
				}
			}
			else if(cmd.startsWith("Recover"))
			{
				// The source site comes from the state manager's active host location, not from
				// the rules' starting production role.
				String currentlyAtSite = sm.getActiveHostLocation();
				// oneLegOnly holds when the state manager's production role ends with ONLY, as in
				// a mode like H1*H1-H2_ONLY.
				boolean oneLegOnly = sm.getProductionRole().endsWith("ONLY") ? true : false;
				// The recovery site is the text after Recover: RecoverH2 gives H2. Any suffix
				// other than H1, H2 or H3 leaves targetSiteNames null.
				String recoverAtSite = cmd.substring("Recover".length());
				
				String sourceSiteName = site1Names;
				String targetSiteNames = null;
				
				SequenceInfo seqInfo1 = null;
				String seq1Str = null;
				SequenceInfo seqInfo2 = null;
				String seq2Str = null;
				SequenceInfo seqInfo3 = null;
				String seq3Str = null;
				
				String shortName = rules.getShortName();
				// MT_MM_GM and MT_MM_GM_Site3GM sessions name the site-3 legs H1-H3 and H2-H3;
				// every other short name uses H1-I3 and H2-I3.
				boolean GMSection = "MT_MM_GM".equals(shortName) || "MT_MM_GM_Site3GM".equals(shortName);
				
				if(GMSection)
				{
					seq1Str = "H1-H2";
					seq2Str = "H1-H3";
					seq3Str = "H2-H3";
				}
				else
				{
					seq1Str = "H1-H2";
					seq2Str = "H1-I3";
					seq3Str = "H2-I3";						
				}
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
				int cps = realSessInfo.getNumCopysets();

				
				// Any active location other than H1 or H2 is taken to be site 3.
				if(currentlyAtSite.equals("H1"))
					sourceSiteName = site1Names;
				else if(currentlyAtSite.equals("H2"))
					sourceSiteName = site2Names;
				else
					sourceSiteName = site3Names;
				
				
				// In every case the leg from the source to the recovery site is added first. In
				// one-leg mode the second leg is still built as Defined but not added, so the
				// image shows only the recovered leg; otherwise both legs are shown as Target
				// Available.
				if(recoverAtSite.equals("H2"))
				{
					targetSiteNames = site2Names;
					
					// From H1 to H2 both legs run in direction true: H1-H2 from H1 and H2-H3 from
					// H2 toward site 3.
					if(currentlyAtSite.equals("H1"))
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
						
						if(oneLegOnly)
							seqInfo3 = buildSI(seq3Str, "Defined", true, cps);
						else
						{
							seqInfo3 = buildSI(seq3Str, "Target Available", true, cps);
							seqList.add(seqInfo3);
						}
					}
					else
					{
						//build all of the sequences here
						seqInfo3 = buildSI(seq3Str, "Target Available", true, cps);
						// From H3 (or any non-H1 source) to H2, H2-H3 is listed first and H1-H2 is
						// reversed so it runs from H2 to H1.
						seqList.add(seqInfo3);
						
						if(oneLegOnly)
							seqInfo1 = buildSI(seq1Str, "Defined", false, cps);
						else
						{
							seqInfo1 = buildSI(seq1Str, "Target Available", false, cps);
							seqList.add(seqInfo1);
						}						
					}
				}
				else if(recoverAtSite.equals("H3"))
				{
					targetSiteNames = site3Names;
				
					// Recovering at H3 shows every leg with direction false, running from the
					// higher-numbered role toward the lower.
					if(currentlyAtSite.equals("H1"))
					{
						//build all of the sequences here
						seqInfo2 = buildSI(seq2Str, "Target Available", false, cps);
						seqList.add(seqInfo2);
						
						if(oneLegOnly)
							seqInfo3 = buildSI(seq3Str, "Defined", false, cps);
						else
						{
							seqInfo3 = buildSI(seq3Str, "Target Available", false, cps);
							seqList.add(seqInfo3);
						}
					}
					else
					{
						//build all of the sequences here
						seqInfo3 = new SequenceInfo(seq3Str, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);
						
						// The direction-true MM entry built just above is replaced here by a
						// buildSI entry with direction false, so only this one reaches the list.
						seqInfo3 = buildSI(seq3Str, "Target Available", false, cps);
						seqList.add(seqInfo3);
						
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", false, cps);
						else
						{
							seqInfo2 = buildSI(seq2Str, "Target Available", false, cps);
							seqList.add(seqInfo2);
						}												
					}
					
				}
				else if(recoverAtSite.equals("H1"))
				{
					// Recovering at H1 shows H1-H2 and the H1 to site 3 leg with direction true,
					// running out of H1, whichever site is the current source.
					targetSiteNames = site1Names;
				
					if(currentlyAtSite.equals("H2"))
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
						
						
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", true, cps);
						else
						{
							seqInfo2 = buildSI(seq2Str, "Target Available", true, cps);
							seqList.add(seqInfo2);
						}
												
					}
					else
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
						
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", true, cps);
						else
						{
							seqInfo2 = buildSI(seq2Str, "Target Available", true, cps);
							seqList.add(seqInfo2);
						}
					}
				}
				
				// targetSiteNames is set only when the recovery site is H1, H2 or H3.
				targetSiteNames = targetSiteNames.trim();
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1873W", new String[]{sourceSiteName, targetSiteNames, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
				// The image is Target Available with the live shadowing flag and the recovery site
				// as both role values.
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, recoverAtSite, recoverAtSite);
				
			}
			else if(cmd.startsWith("Failover"))
			{
				CmdPrompt areYouSure = null;
				
				String prodRole = sm.getActiveHostLocation();
				// The target is the text after Failover: FailoverH2 gives H2.
				String targetRole = cmd.substring("Failover".length());
				String sourceSiteName = site1Names;
				String targetSiteNames = null;
				String rolePair = null;
				SequenceInfo seqInfo1 = null;
				SequenceInfo seqInfo2 = null;
				SequenceInfo seqInfo3 = null;
				String shortName = rules.getShortName();
				boolean practiceSession = "MT_MM_GMPractice".equals(shortName);
				
				SequenceInfo[] seqs = null;
				
				
				if(prodRole.equals("H1"))
					sourceSiteName = site1Names;
				else if(prodRole.equals("H2"))
					sourceSiteName = site2Names;
				else
					sourceSiteName = site3Names;
				
				// The live H1-H2 sequence supplies the pair states of the MM leg in the H3 layouts
				// below.
				SequenceInfo mmSequenceInfo = findSequence("H1-H2", realSessInfo);
				
				// Failover to H3 uses hand-built layouts: practice sessions with I3 and J3 names
				// plus H3-I3, others with H2-H3, H1-H3 and H3-J3. Production at H1 keeps H1-H2
				// direction true; any other source reverses it.
				if(targetRole.equals("H3"))
				{
					targetSiteNames = site3Names;
					
					if(prodRole.equals("H1"))
					{
						if(practiceSession)
							seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), mmSequenceInfo.getPairStateCount(), "MM", true),
								new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false)
							};
						else
						{
							seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), mmSequenceInfo.getPairStateCount(), "MM", true),
								new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							};
						}
					}
					else
					{
						if(practiceSession)
							seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), mmSequenceInfo.getPairStateCount(), "MM", false),
								new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false)
							};
						else
						{
							seqs = new SequenceInfo[]{
								new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), mmSequenceInfo.getPairStateCount(), "MM", false),	
								new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
								new SequenceInfo("H3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
								new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
								new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
								new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							};
						}
							
					}
				}
				else
				{
					// For H1 and H2 targets the three legs start from the state manager's live
					// sequences, H3-named for non-practice sessions and I3-named for practice
					// sessions, and one of them is then replaced.
					if(!practiceSession)
					{
						seqInfo1 = sm.getSequenceInfo("H1-H2");
						seqInfo2 = sm.getSequenceInfo("H1-H3");
						seqInfo3 = sm.getSequenceInfo("H2-H3");
					}
					else
					{
						seqInfo1 = sm.getSequenceInfo("H1-H2");
						seqInfo2 = sm.getSequenceInfo("H1-I3");
						seqInfo3 = sm.getSequenceInfo("H2-I3");						
					}					
					
					if(targetRole.equals("H2"))
					{
						targetSiteNames = site2Names;
						
						//rolePair needs to be before edited SequenceInfo objects are created
						if(prodRole.equals("H1"))
						{
							rolePair = rules.getSequenceByJob(1);
							seqInfo1 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);					
						}
						else
						{
							rolePair = rules.getSequenceByJob(8);
							seqInfo3 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);
						}
					}
					else if(targetRole.equals("H1"))
					{
						targetSiteNames = site1Names;
						
						if(prodRole.equals("H2"))
						{
							rolePair = rules.getSequenceByJob(1);
							seqInfo1 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);					
						}
						else
						{
							rolePair = rules.getSequenceByJob(7);
							seqInfo2 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);							
						}
					}
					
					ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
					// Only sequences the state manager lists as participating are kept, in its
					// order, each matched by name against the three legs; the replaced leg appears
					// in Target Available while the others keep their live values, and names
					// matching none are skipped.
					for(String seq : sm.getParticipatingSequences())
					{
						if(seqInfo1.getSequenceName().equals(seq))
							seqList.add(seqInfo1);
						else if(seqInfo2.getSequenceName().equals(seq))
							seqList.add(seqInfo2);
						else if(seqInfo3.getSequenceName().equals(seq))
							seqList.add(seqInfo3);					
					}
					seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
				}
				
				targetSiteNames = targetSiteNames.trim();
				areYouSure = new CmdPrompt("IWNR1873W", new String[]{sourceSiteName, targetSiteNames, sessionName}, result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				// The image is Suspended with the live shadowing flag, the active host as
				// production role and the live production role as the mode string.
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", realSessInfo.isShadowing(), seqs, prodRole, realSessInfo.getProductionRole());
			}
			else if(cmd.equals("AddCopySets"))
			{
				// No prompt is added when production is at H1 or the session holds no SVC copy
				// sets; otherwise IWNR1832E is added with last argument 2, and no image is built
				// in either case.
				if(realSessInfo.getProductionRole().equals("H1") || !realSessInfo.containsSVCCopySets())
				{
					//success, do nothing
				}
				else
				{
					CmdPrompt areYouSure = new CmdPrompt("IWNR1832E", new String[]{sessionName}, result.getBaseDate(), 2);
					prompts.add(areYouSure);
				}				
			}
			else if(cmd.equals("Confirm Production at Site 1"))
			{
				CmdPrompt areYouSure = null;
				
				// Each Confirm Production branch adds IWNR1868W naming only the chosen site, with
				// last argument 3, and leaves the image null.
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if(cmd.equals("Confirm Production at Site 2"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if(cmd.equals("Confirm Production at Site 3"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site3Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if(cmd.equals("Re-enable Original Direction"))
			{
				CmdPrompt areYouSure = null;
				
				String prodRole = sm.getActiveHostLocation();
				// The last known start role from the copy rules picks the second site named in the
				// prompt.
				String prevProdRole = sm.getCopyRules().getLastKnownStartRole();
				String siteNameA = null;
				String siteNameB = null;
				
				// siteNameA is the active site and siteNameB one of the other two: active H1 gives
				// site 3 after a previous H2 start, otherwise site 2; active H2 gives site 1 after
				// H3, otherwise site 3; any other active role gives site 2 after H1, otherwise
				// site 1.
				if(prodRole.equals("H1"))
				{
					siteNameA = site1Names;
					
					if(prevProdRole.equals("H2"))
					{
						siteNameB = site3Names;						
					}
					else
					{
						siteNameB = site2Names;
					}								
				}
				else if(prodRole.equals("H2"))
				{
					siteNameA = site2Names;
					
					if(prevProdRole.equals("H3"))
					{
						siteNameB = site1Names;
					}
					else
					{
						siteNameB = site3Names;
					}					
				}
				else
				{
					siteNameA = site3Names;
					
					if(prevProdRole.equals("H1"))
					{
						siteNameB = site2Names;
					}
					else
					{
						siteNameB = site1Names;
					}
				}
				
				areYouSure = new CmdPrompt("IWNR1874W", new String[]{siteNameA, siteNameB, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if(cmd.equals("Set Production to Site 1"))
			{
				CmdPrompt areYouSure = null;
				
				// The Set Production branches use the same message and argument shape as the
				// Confirm Production branches, again with no image.
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if(cmd.equals("Set Production to Site 2"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if(cmd.equals("Set Production to Site 3"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[]{site3Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}
			else if(cmd.startsWith("HyperSwap"))
			{
				String currentlyAtSite = sm.getActiveHostLocation();
				boolean oneLegOnly = sm.getProductionRole().endsWith("ONLY") ? true : false;
				// The extra 1 skips the character after HyperSwap, so "HyperSwap H2" gives H2.
				String recoverAtSite = cmd.substring("HyperSwap".length() + 1);
				
				String sourceSiteName = site1Names;
				String targetSiteNames = null;
				
				SequenceInfo seqInfo1 = null;
				String seq1Str = null;
				SequenceInfo seqInfo2 = null;
				String seq2Str = null;
				SequenceInfo seqInfo3 = null;
				String seq3Str = null;
				
				String shortName = rules.getShortName();
				boolean GMSection = "MT_MM_GM".equals(shortName) || "MT_MM_GM_Site3GM".equals(shortName);
				
				if(GMSection)
				{
					seq1Str = "H1-H2";
					seq2Str = "H1-H3";
					seq3Str = "H2-H3";
				}
				else
				{
					seq1Str = "H1-H2";
					seq2Str = "H1-I3";
					seq3Str = "H2-I3";						
				}
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
				int cps = realSessInfo.getNumCopysets();

				
				if(currentlyAtSite.equals("H1"))
					sourceSiteName = site1Names;
				else if(currentlyAtSite.equals("H2"))
					sourceSiteName = site2Names;
				else
					sourceSiteName = site3Names;
				
				
				if(recoverAtSite.equals("H2"))
				{
					targetSiteNames = site2Names;
					
					if(currentlyAtSite.equals("H1"))
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
						
						// Unlike Recover, the second leg here is built as GC, and when not one-leg
						// its state comes from getRealSequenceStateForArrows over the live
						// sequence, falling back to Target Available.
						if(oneLegOnly)
							seqInfo3 = buildSI(seq3Str, "Defined", true, cps, "GC");
						else
						{
							seqInfo3 = buildSI(seq3Str, getRealSequenceStateForArrows(sm.getSequenceInfo(seq3Str), "Target Available"), true, cps, "GC");
							seqList.add(seqInfo3);
						}
					}
					else
					{
						//build all of the sequences here
						seqInfo3 = buildSI(seq3Str, "Target Available", true, cps);
						seqList.add(seqInfo3);
						
						if(oneLegOnly)
							seqInfo1 = buildSI(seq1Str, "Defined", false, cps);
						else
						{
							seqInfo1 = buildSI(seq1Str, "Target Available", false, cps);
							seqList.add(seqInfo1);
						}						
					}
				}
				else if(recoverAtSite.equals("H3"))
				{
					targetSiteNames = site3Names;
				
					if(currentlyAtSite.equals("H1"))
					{
						//build all of the sequences here
						seqInfo2 = buildSI(seq2Str, "Target Available", false, cps);
						seqList.add(seqInfo2);
						
						if(oneLegOnly)
							seqInfo3 = buildSI(seq3Str, "Defined", false, cps);
						else
						{
							seqInfo3 = buildSI(seq3Str, "Target Available", false, cps);
							seqList.add(seqInfo3);
						}
					}
					else
					{
						//build all of the sequences here
						seqInfo3 = new SequenceInfo(seq3Str, false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);
						
						// As in Recover, the MM entry built just above is replaced by a buildSI
						// entry with direction false.
						seqInfo3 = buildSI(seq3Str, "Target Available", false, cps);
						seqList.add(seqInfo3);
						
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", false, cps);
						else
						{
							seqInfo2 = buildSI(seq2Str, "Target Available", false, cps);
							seqList.add(seqInfo2);
						}												
					}
					
				}
				else if(recoverAtSite.equals("H1"))
				{
					targetSiteNames = site1Names;
				
					if(currentlyAtSite.equals("H2"))
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
												
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", true, cps, "GC");
						else
						{
							// H2 to H1 shows the H1 to site 3 leg as GC with its state taken from
							// the live sequence through getRealSequenceStateForArrows.
							seqInfo2 = buildSI(seq2Str, getRealSequenceStateForArrows(sm.getSequenceInfo(seq2Str), "Target Available"), true, cps, "GC");
							seqList.add(seqInfo2);
						}
												
					}
					else
					{
						//build all of the sequences here
						seqInfo1 = buildSI(seq1Str, "Target Available", true, cps);
						seqList.add(seqInfo1);
						
						if(oneLegOnly)
							seqInfo2 = buildSI(seq2Str, "Defined", true, cps);
						else
						{
							seqInfo2 = buildSI(seq2Str, "Target Available", true, cps);
							seqList.add(seqInfo2);
						}
					}
				}
				
				targetSiteNames = targetSiteNames.trim();
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1873W", new String[]{sourceSiteName, targetSiteNames, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
				// Same image shape as Recover: Target Available, live shadowing, and the target
				// site as both role values.
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, recoverAtSite, recoverAtSite);
			}
			
			// The inherited prompts are appended after the branch's own prompts for every command,
			// including one that matched no branch.
			CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
			CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
			
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			result.setSessionInfo(sessImage);
		}
		catch(Exception e)
		{
			// An exception anywhere above, including the site-count check, is logged and ends the
			// check without setting prompts or session info on the result.
			Log.exception(this, METHOD_NAME, e);
		}
		
		Log.exit(this, METHOD_NAME);
	}

	/**
	 * Same record as the single-argument form, with targetRole set to the last two characters of
	 * cmd: "... H1->H3" gives H3. A cmd shorter than two characters makes substring throw.
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm, String cmd)
	{
		CmdCheckerInfo info = getCmdCheckerInfo(sm);
		info.targetRole = cmd.substring(cmd.length() - 2);
		
		return info;
	}
	
	private SequenceInfo buildSI(String seqName, String state, boolean direction, int cpSetCount)
	{
		// Shorthand for an MM entry.
		return buildSI(seqName, state, direction, cpSetCount, "MM");
	}

	private SequenceInfo buildSI(String seqName, String state, boolean direction, int cpSetCount, String copyType)
	{
		// Builds a sequence that is neither recoverable nor shadowing, with zero exception,
		// recoverable and shadowing counts and one pair-state entry putting all cpSetCount copy
		// sets in the given state.
		return new SequenceInfo(seqName, false, false, "n/a", 0, 0, 0, cpSetCount, new PairStateCount[]{new PairStateCount(state, cpSetCount)}, copyType, direction);					
	}

	private String buildSequenceName(String sourceRole, String targetRole)
	{
		// Orders the two roles by their second character so the lower number comes first: ("H3",
		// "H1") gives H1-H3. Equal characters, such as H3 and I3, keep the source first. Both
		// roles need at least two characters.
		String sequenceName = sourceRole + "-" + targetRole;
		
		if(sourceRole.charAt(1) > targetRole.charAt(1))	//charAt(1) gets the number
			sequenceName = targetRole + "-" + sourceRole;
		
		return sequenceName;
	}
	
	protected boolean isSVC(String hw)
	{
		// Delegates to SVCUtils.isSVCDeviceType.
		if(SVCUtils.isSVCDeviceType(hw))
			return true;

		return false;
	}	
	
	private SequenceInfo findSequence(String sequenceName, SessionInfo sessInfo)
	{
		// Linear scan of the session's sequences; the first exact name match is returned, and null
		// when no sequence has that name.
		for(SequenceInfo seq : sessInfo.getSequences())
		{
			if(sequenceName.equals(seq.getSequenceName()))
				return seq;
		}
		
		return null;
	}
	
	private boolean hasNonDefinedPairs(SequenceInfo si)
	{
		// Returns true at the first entry whose state is not Defined; an empty array gives false.
		for(PairStateCount count : si.getPairStateCount())
		{
			if(!count.getStateName().equals("Defined"))
				return true;
		}
		
		return false;		
	}
	
	private String getRealSequenceStateForArrows(SequenceInfo si, String defaultState)
	{
		String METHOD_NAME = "getRealSequenceStateForArrows";
		Log.entry(this, METHOD_NAME);
		
		String arrowState = defaultState;
		PairStateCount[] psc = si.getPairStateCount();
		
		// Exactly one entry is returned as is; zero or several entries go through the precedence
		// below.
		if(psc.length == 1)
		{
			//state is easy to compute, since there is only one
			arrowState = psc[0].getStateName();
		}
		else
		{
			//active pairs take precedence, then target available, then suspended
			boolean areAnyActive = false;
			boolean areAnySuspended = false;
			boolean areAnyTargetAvailable = false;
			
			// With several entries, for example one Suspended and one Target Available, the result
			// is Target Available; when none of the listed states appear, or the array is empty,
			// defaultState is returned.
			for(PairStateCount pairState : psc)
			{
				String stateName = pairState.getStateName();
				if("Prepared".equals(stateName) || "Preparing".equals(stateName))
					areAnyActive = true;
				else if("Suspended".equals(stateName))
					areAnySuspended = true;
				else if("Target Available".equals(stateName))
					areAnyTargetAvailable = true;
			}
			
			if(areAnyActive)
			{
				arrowState = "Preparing";
			}
			else if(areAnyTargetAvailable)
			{
				arrowState = "Target Available";
			}
			else if(areAnySuspended)
			{
				arrowState = "Suspended";
			}
		}
		
		
		Log.exit(this, METHOD_NAME, arrowState);
		return arrowState; 
	}
	
	/**
	 * Builds the full-session record from the rules' starting production role; any role other than
	 * H1 or H2 is treated as H3. It reads the site fields, so it must run after checkCmd has set
	 * them.
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm)
	{
		CmdCheckerInfo cci = new CmdCheckerInfo();
		CopyRules rules = sm.getCopyRules();
		String shortName = rules.getShortName();
		
		cci.sourceRole = rules.getStartingProductionRole();
		
		// MT_MM_GM and MT_MM_GM_Site3GM sessions name the second leg with H3, every other short
		// name with I3. With H3 as source both families give H1-H3 and H2-H3, both with direction
		// false.
		if("MT_MM_GM".equals(shortName) || "MT_MM_GM_Site3GM".equals(shortName))
		{
			if(cci.sourceRole.equals("H1"))
			{
				cci.sourceSiteName = site1Names;
				cci.target1SiteName = site2Names;
				cci.target2SiteName = site3Names;
				cci.sequence1Name = "H1-H2";
				cci.sequence1Dir = true;
				cci.sequence2Name = "H1-H3";
				cci.sequence2Dir = true;
			}
			else if(cci.sourceRole.equals("H2"))
			{
				cci.sourceSiteName = site2Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site3Names;
				cci.sequence1Name = "H1-H2";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H2-H3";
				cci.sequence2Dir = true;
			}
			else
			{
				cci.sourceSiteName = site3Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site2Names;
				cci.sequence1Name = "H1-H3";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H2-H3";
				cci.sequence2Dir = false;
			}	
		}
		else
		{
			if(cci.sourceRole.equals("H1"))
			{
				cci.sourceSiteName = site1Names;
				cci.target1SiteName = site2Names;
				cci.target2SiteName = site3Names;
				cci.sequence1Name = "H1-H2";
				cci.sequence1Dir = true;
				cci.sequence2Name = "H1-I3";
				cci.sequence2Dir = true;
			}
			else if(cci.sourceRole.equals("H2"))
			{
				cci.sourceSiteName = site2Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site3Names;
				cci.sequence1Name = "H1-H2";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H2-I3";
				cci.sequence2Dir = true;
			}
			else
			{
				cci.sourceSiteName = site3Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site2Names;
				cci.sequence1Name = "H1-H3";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H2-H3";
				cci.sequence2Dir = false;
			}
		}
		
		
		
		return cci;
	}
	
	/**
	 * Strips cmdType and the arrows, then splits after two characters: "Start H1->H2" becomes
	 * "H1H2", roleX H1 and roleY H2. The source role is always the starting production role; only
	 * Terminate with a first role differing from it takes roleX as target, and every other case
	 * takes roleY. Fewer than two characters left after stripping makes substring throw.
	 */
	protected static CmdCheckerSingleLegInfo figureOutRoles(CmdCheckerSingleLegInfo ccsli, String startingProductionRole, String cmd, String cmdType)
	{
		String rolePair = cmd.substring(cmdType.length());
		rolePair = rolePair.trim();
		rolePair = rolePair.replaceAll("->", "");
		
		String roleX = rolePair.substring(0,2);
		String roleY = rolePair.substring(2);
		
		//we need to find out what the production role is...
		ccsli.sourceRole = startingProductionRole;
		
		//the role string does not contain a reference to the production role, just the one role at the other end
		//unless the command is specifically a terminate command
		if(cmd.startsWith("Terminate") && !roleX.equals(startingProductionRole))
			ccsli.targetRole = roleX;
		else
			ccsli.targetRole = roleY;
			
		
		return ccsli;
	}
		
	/**
	 * Maps the source role and target role to site names and legs. Source roles are matched with
	 * startsWith and targets with equals, so any target other than the named one falls to the else
	 * arm: source H1 with a target other than H2 is handled as the site 3 leg.
	 */
	private CmdCheckerSingleLegInfo getCmdCheckerInfoSingleLeg(StateMgr sm, String cmd, String cmdType)
	{
		CmdCheckerSingleLegInfo ccsli = new CmdCheckerSingleLegInfo();
		CopyRules rules = sm.getCopyRules();
		String shortName = rules.getShortName();
		
		ccsli = figureOutRoles(ccsli, rules.getStartingProductionRole(), cmd, cmdType);
		
	
		if("MT_MM_GM".equals(shortName) || "MT_MM_GM_Site3GM".equals(shortName))
		{
			if(ccsli.sourceRole.startsWith("H1"))
			{
				ccsli.sourceSiteName = site1Names;
				
				if(ccsli.targetRole.equals("H2"))
				{
					ccsli.targetSiteName = site2Names;
					ccsli.actionSequenceName = "H1-H2";
					ccsli.noActionSequenceName = "H1-H3";
					ccsli.actionHostSequenceName = "H1-H2";
					ccsli.gmSequence = "H1-J3";
				}
				else
				{
					ccsli.targetSiteName = site3Names;
					ccsli.actionSequenceName = "H1-H3";
					ccsli.noActionSequenceName = "H1-H2";
					ccsli.actionHostSequenceName = "H1-H3";
					ccsli.gmSequence = "H1-J3";
				}
				
				ccsli.actionSequenceDir = true;
			}
			else if(ccsli.sourceRole.startsWith("H2"))
			{
				ccsli.sourceSiteName = site2Names;
				
				if(ccsli.targetRole.equals("H1"))
				{
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H2";
					ccsli.noActionSequenceName = "H2-H3";
					ccsli.actionHostSequenceName = "H1-H2";
					ccsli.actionSequenceDir = false;
					ccsli.gmSequence = "H2-J3";
				}
				else
				{
					ccsli.targetSiteName = site3Names;
					ccsli.actionSequenceName = "H2-H3";
					ccsli.noActionSequenceName = "H1-H2";
					ccsli.actionHostSequenceName = "H2-H3";
					ccsli.actionSequenceDir = true;
					ccsli.gmSequence = "H2-J3";
				}
			}
			else
			{
				//this is H3 role
				ccsli.sourceSiteName = site3Names;
			
				if(ccsli.targetRole.equals("H1"))
				{
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H3";
					ccsli.noActionSequenceName = "H2-H3";
					ccsli.actionHostSequenceName = "H1-H3";
					ccsli.gmSequence = "H1-J3";
				}
				else
				{
					ccsli.targetSiteName = site2Names;
					ccsli.actionSequenceName = "H2-H3";
					ccsli.noActionSequenceName = "H1-H3";
					ccsli.actionHostSequenceName = "H2-H3";
					ccsli.gmSequence = "H2-J3";
				}
				
				ccsli.actionSequenceDir = false;			
			}	
		}
		else
		{
			// For non-GM short names the site-3 legs use I3 names, but actionHostSequenceName
			// keeps the H3 form, so the action leg H1-I3 still yields the mode string
			// H1*H1-H3_ONLY. With H3 as source both families give the same values.
			if(ccsli.sourceRole.startsWith("H1"))
			{
				ccsli.sourceSiteName = site1Names;
				
				if(ccsli.targetRole.equals("H2"))
				{
					ccsli.targetSiteName = site2Names;
					ccsli.actionSequenceName = "H1-H2";
					ccsli.noActionSequenceName = "H1-I3";
					ccsli.actionHostSequenceName = "H1-H2";
					ccsli.gmSequence = "H1-J3";
				}
				else
				{
					ccsli.targetSiteName = site3Names;
					ccsli.actionSequenceName = "H1-I3";
					ccsli.noActionSequenceName = "H1-H2";
					ccsli.actionHostSequenceName = "H1-H3";
					ccsli.gmSequence = "H1-J3";
				}
				
				ccsli.actionSequenceDir = true;
			}
			else if(ccsli.sourceRole.startsWith("H2"))
			{
				ccsli.sourceSiteName = site2Names;
				
				if(ccsli.targetRole.equals("H1"))
				{
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H2";
					ccsli.noActionSequenceName = "H2-I3";
					ccsli.actionHostSequenceName = "H1-H2";
					ccsli.actionSequenceDir = false;
					ccsli.gmSequence = "H2-J3";
				}
				else
				{
					ccsli.targetSiteName = site3Names;
					ccsli.actionSequenceName = "H2-I3";
					ccsli.noActionSequenceName = "H1-H2";
					ccsli.actionHostSequenceName = "H2-H3";
					ccsli.actionSequenceDir = true;
					ccsli.gmSequence = "H2-J3";
				}
			}
			else
			{
				//this is H3 role
				ccsli.sourceSiteName = site3Names;
			
				if(ccsli.targetRole.equals("H1"))
				{
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H3";
					ccsli.noActionSequenceName = "H2-H3";
					ccsli.actionHostSequenceName = "H1-H3";
					ccsli.gmSequence = "H1-J3";
				}
				else
				{
					ccsli.targetSiteName = site2Names;
					ccsli.actionSequenceName = "H2-H3";
					ccsli.noActionSequenceName = "H1-H3";
					ccsli.actionHostSequenceName = "H2-H3";		
					ccsli.gmSequence = "H2-J3";
				}
				
				ccsli.actionSequenceDir = false;			
			}
		}
		
		
		return ccsli;
	}
	
	/**
	 * Per-command record for a single-leg command: the leg being acted on, the leg left as it is,
	 * the site names for prompts, and the GM sequence checked for GC-only mode. Its fields are
	 * package-private and filled by getCmdCheckerInfoSingleLeg.
	 */
	static public class CmdCheckerSingleLegInfo
	{
		String sourceRole;
		String targetRole;
		
		String sourceSiteName;
		String targetSiteName;
		
		String actionSequenceName;
		String noActionSequenceName;
		String actionHostSequenceName;
		/**
		 * Defaults to true; only the H2 to H1 case and the H3-source cases set it to false.
		 */
		boolean actionSequenceDir = true;
		
		String gmSequence;
	}
	
	/**
	 * Full-session record filled by getCmdCheckerInfo. It is an inner class, so each instance is
	 * tied to the enclosing checker.
	 */
	class CmdCheckerInfo
	{
		String sourceRole = null;
		/**
		 * Set only by the two-argument getCmdCheckerInfo; it stays null otherwise, and
		 * getPrimarySequence needs it.
		 */
		String targetRole = null;
		
		String sourceSiteName = null;
		String target1SiteName = null;
		String target2SiteName = null;
		
		String sequence1Name = null;
		String sequence2Name = null;
		boolean sequence1Dir = true;
		boolean sequence2Dir = true;
		
		String gmSequence;
		
		private String getPrimarySequence()
		{
			// Parses everything after the first character of each role as a number and puts the
			// lower-numbered role first: source H2 with target H1 gives H1-H2. Equal numbers put
			// the target first, and a non-numeric remainder makes Integer.valueOf throw.
			int sourceRoleNum = Integer.valueOf(sourceRole.substring(1));
			int targetRoleNum = Integer.valueOf(targetRole.substring(1));
			boolean isLowerRole = targetRoleNum > sourceRoleNum;
			
			if(isLowerRole)
				return sourceRole + "-" + targetRole;
			else
				return targetRole + "-" + sourceRole;
		}
		
		private String[] getOtherSequences()
		{
			// Returns the two pairs of H1-H2, H1-H3 and H2-H3 other than the primary one; any
			// primary that is neither H1-H2 nor H1-H3 falls into the last case.
			if(getPrimarySequence().equals("H1-H2"))
				return new String[]{"H1-H3", "H2-H3"};
			else if(getPrimarySequence().equals("H1-H3"))
				return new String[]{"H1-H2", "H2-H3"};
			else	//H2-H3
				return new String[]{"H1-H2", "H1-H3"};
		}
	}
	
	private boolean isFreezePolicyOptionSet(FreezePolicyOption fpo)
	{
		// A missing option counts as not set.
		return fpo != null && fpo.isSet();
	}
}
