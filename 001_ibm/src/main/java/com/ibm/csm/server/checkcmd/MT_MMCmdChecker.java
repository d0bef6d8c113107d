/*
 * Builds, for a three-site session, the confirmation prompts and a predicted session image for a
 * command before it runs. checkCmd reads the session's state manager, caches the three sites'
 * location strings in fields, and then dispatches on the command text. Helper methods turn the
 * starting production role and the command's leg suffix into site names, role pairs ("H1-H2",
 * "H1-H3", "H2-H3") and directions, kept in the two small holder classes. Each branch adds prompts
 * and SequenceInfo entries, the base-class prompts are appended, and both are stored on the
 * result. The site name fields must be set before any helper that copies them is called.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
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

public class MT_MMCmdChecker extends CmdChecker
{
	/**
	 * Number of sites checkCmd requires. Any other count throws before any prompt is built, so the
	 * result is left without prompts or a session image.
	 */
	private int siteLocations = 3;
	
	/**
	 * Location strings for sites 1 to 3. They are rebuilt at the start of every checkCmd call and
	 * read by the helper methods, so they hold the values of the latest call on this object.
	 */
	protected String site1Names;
	protected String site2Names;
	protected String site3Names;

	/**
	 * Checks a command and fills the result with the prompts and the expected session image.
	 * @param sessionName
	 * @param cmd
	 * @param result
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) 
	{ 
		final String METHOD = "checkCmd";
		Log.entry(this, METHOD, sessionName + "|" + cmd);
		
		// Any exception in the body is logged by the catch at the end, and the result's prompts
		// and session image are then not set by this call. This includes a missing sequence or an
		// unexpected command suffix.
		try
		{
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			
			// Stays null for branches that build no image and for commands that match no branch,
			// so setSessionInfo receives null for them.
			SessionInfo sessImage = null;
			
			StateMgr sm = (CSM.getCSM()).getSessionManager().getSessionStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();
			
			SessionSite[] sites = sm.getSessionSites();
			
			if (sites.length != siteLocations)
			{
				Log.trace(this, METHOD, "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had " + siteLocations + " sites");
			}	
					
			// These fields must be filled here, before getCmdCheckerInfo or
			// getCmdCheckerInfoSingleLeg runs, because those helpers copy the fields into their
			// holder objects.
			site1Names = buildLocationString(sites[0].getLocationNames());
			site2Names = buildLocationString(sites[1].getLocationNames());
			site3Names = buildLocationString(sites[2].getLocationNames());
			
			// Exact matches ("Start", "StartGC", "Stop", "Suspend", "Terminate") are tested before
			// their startsWith branches. Reordering would send a bare command to the single-leg
			// path, where figureOutRoles would take substring(0, 2) of an empty leg suffix and
			// throw.
			if (cmd.equals("Start"))
			{
				String msg = "IWNR1813W";
				
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				CmdPrompt areYouSure = new CmdPrompt(msg, new String[] {cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, 
						result.getBaseDate(), 0);
				prompts.add(areYouSure);
				
				// Both legs from the starting production role are predicted as shadowing, with
				// copy type "MM" and no pair counts. Each keeps the direction that
				// getCmdCheckerInfo assigned.
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {} , "MM", cci.sequence1Dir),
					new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {} , "MM", cci.sequence2Dir)
				};
				
				// The source role is passed for both role arguments. The single-leg branches pass
				// a role with a mode suffix as the second argument instead.
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", 
						false, seqs, cci.sourceRole, cci.sourceRole);			
			}
			else if (cmd.equals("StartGC"))
			{
				String msg = "IWNR1813W";
				
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				CmdPrompt areYouSure = null;
				
				// there is a possible message before the actual start gc prompt message.
				// so, we need to check if mm is active, then the previous prompt message is present.

				if ( (( sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name) ) || 
						( sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name) )))
				{
					// switch to startgc prompt
					areYouSure = new CmdPrompt("IWNR1870W", new String[] {cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, 
							result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt(msg, new String[] {cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, 
							result.getBaseDate(), 0);
				}
				
				prompts.add(areYouSure);
				
				// Same two legs as the plain Start branch, but with copy type "GC" and the GC-only
				// flag set on both.
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {} , "GC", cci.sequence1Dir).
								setGCOnlyModeForCmdChecker(true),
					new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {} , "GC", cci.sequence2Dir).
								setGCOnlyModeForCmdChecker(true)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", 
						false, seqs, cci.sourceRole, cci.sourceRole);			
			}
			else if (cmd.startsWith("Start"))
			{
				// For example, "StartGC H1->H3" gives base command "StartGC", copy mode "GC" and
				// gcOnlyMode true, while "Start H1->H2" gives "Start", "MM" and false.
				// figureOutRoles strips the base command's length to find the leg.
				boolean isStartGCCommand = (cmd.indexOf("StartGC") > -1);
				
				String baseCommand = (isStartGCCommand) ? "StartGC" : "Start";
				String copyMode = (isStartGCCommand) ? "GC" : "MM";
				boolean gcOnlyMode = false;
				
				if (isStartGCCommand)
				{
					gcOnlyMode = true;
				}
				
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, baseCommand);
				
				// there is a possible message before the actual start message.
				// so, we need to check if mm is active, then the previous prompt message is present.
				
				CmdPrompt areYouSure = null;
				
				// The GC prompt variant applies only to StartGC when the action leg is already in
				// MM mode and shadowing. A plain single-leg Start always gets 1800.
				if ( (isStartGCCommand && (sm.isRolePairInMMMode(ccsli.actionSequenceName) && 
							(sm.isRolePairShadowing(ccsli.actionSequenceName) ))))
				{
					// switch to startgc prompt
					areYouSure = new CmdPrompt("IWNR1845W", new String[] {ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, 
							result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt("IWNR1800W", new String[] {ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, 
							result.getBaseDate(), 0);
				}
				
				prompts.add(areYouSure);
								
				// With source H1 and action leg H1-H2 this gives "H1*H1-H2_ONLY". The "_ONLY"
				// suffix is what the Recover branch tests with endsWith("ONLY") on the state
				// manager's production role.
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionSequenceName + "_ONLY";
				
				// findSequence returns null when the name is not among the session's sequences.
				// The next line then throws, and the outer catch logs it.
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				// if the other sequence is active, then mmdate is lost, so the production role is different.
				if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
				{
					productionRoleWithMode = ccsli.sourceRole;
				}				
				
				// The no-action leg keeps its current counts, flags, copy type and direction. Only
				// its GC-only flag is derived, and it is true when its base copy type is "GC".
				String noActionCopyMode = noActionSequence.getBaseCopyType();
				boolean noActionGCOnlyMode = false;
				
				if (noActionCopyMode.equals("GC"))
				{
					noActionGCOnlyMode = true;
				}
				
				// The action leg is predicted as shadowing with no pair counts. The no-action leg
				// is copied from the live session, apart from the copy-set total, which comes from
				// the session.
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {} , copyMode, ccsli.actionSequenceDir, false).
								setGCOnlyModeForCmdChecker(gcOnlyMode), // copy isn't active till prepare
												
					new SequenceInfo(ccsli.noActionSequenceName, 
							noActionSequence.isRecoverable(),
							noActionSequence.isShadowing(),
							"n/a", 
							noActionSequence.getExceptionNum(), 
							noActionSequence.getRecoverableNum(), 
							noActionSequence.getNumShadowing(), 
							realSessInfo.getNumCopysets(),
							noActionSequence.getPairStateCount(),
							noActionSequence.getBaseCopyType(),
							noActionSequence.getSeqDirection(), true).
								setGCOnlyModeForCmdChecker(noActionGCOnlyMode)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", 
						false, seqs, ccsli.sourceRole, productionRoleWithMode);	
			}			
			else if (cmd.equals("Stop"))
			{
				CmdPrompt areYouSure = null;						
				// Stopping the whole session predicts both legs shadowing with a single
				// "Suspended" count of 0, and the session in state "Suspended".
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				areYouSure = new CmdPrompt("IWNR1869W", new String[] {cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName, sessionName}, 
								result.getBaseDate(), 0);
				
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
							"MM", cci.sequence1Dir),
					new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
							"MM", cci.sequence2Dir)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", 
						false, seqs, cci.sourceRole, cci.sourceRole);
			}
			else if (cmd.startsWith("Stop"))
			{
				CmdPrompt areYouSure = null;						
				// A single-leg Stop gives the action leg copy type "MM" whatever its current type,
				// and leaves the other leg as it is in the live session.
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Stop");
	
				areYouSure = new CmdPrompt("IWNR1801W", new String[] {ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, 
						result.getBaseDate(), 0);				
				prompts.add(areYouSure);
				
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionSequenceName + "_ONLY";
				
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				// if the other sequence is active, then mmdate is lost, so the production role is different.
				if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
				{
					productionRoleWithMode = ccsli.sourceRole;
				}
				
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
							"MM", ccsli.actionSequenceDir),
											
					new SequenceInfo(ccsli.noActionSequenceName, 
								noActionSequence.isRecoverable(),
								noActionSequence.isShadowing(),
								"n/a", 
								noActionSequence.getExceptionNum(), 
								noActionSequence.getRecoverableNum(), 
								noActionSequence.getNumShadowing(), 
								realSessInfo.getNumCopysets(),
								noActionSequence.getPairStateCount(), 
								noActionSequence.getBaseCopyType(),
								noActionSequence.getSeqDirection(), true)	
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", 
						false, seqs, ccsli.sourceRole, productionRoleWithMode);
			}
			else if (cmd.equals("Suspend"))
			{
				CmdPrompt areYouSure = null;						
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				
				// Keys are "FREEZE_POLICY" followed by the sequence name, for example
				// "FREEZE_POLICYH1-H2". A failing lookup is logged and leaves the option null,
				// which isFreezePolicyOptionSet treats as unset.
				FreezePolicyOption fpo1 = null, fpo2 = null;
				
				try
				{
					fpo1 = (FreezePolicyOption) ((sm.getCopyRules()).getOptions().get("FREEZE_POLICY" + cci.sequence1Name));
					fpo2 = (FreezePolicyOption) ((sm.getCopyRules()).getOptions().get("FREEZE_POLICY" + cci.sequence2Name));
				}
				catch (Exception e)
				{
					Log.exception(this, METHOD, e);
				}
				
				// GC mode on either leg picks 1871. Otherwise a recoverable session picks 1838 or
				// 1815 and a non-recoverable one picks 1839 or 1816; a freeze policy set on either
				// leg selects the variant with 3 as the last argument.
				if (!sm.isRolePairInGCMode(cci.sequence1Name) && !sm.isRolePairInGCMode(cci.sequence2Name))
				{
					if (realSessInfo.isRecoverable())
					{
						if (isFreezePolicyOptionSet(fpo1) || isFreezePolicyOptionSet(fpo2))
						{
							areYouSure = new CmdPrompt("IWNR1838W", new String[] {cci.sourceSiteName, sessionName, cci.sourceSiteName}, 
									result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1815W", new String[] {cci.sourceSiteName, sessionName}, 
									result.getBaseDate(), 0);
						}
					}
					else
					{
						if (isFreezePolicyOptionSet(fpo1) || isFreezePolicyOptionSet(fpo2))
						{
							areYouSure = new CmdPrompt("IWNR1839W", new String[] {cci.sourceSiteName, sessionName, cci.sourceSiteName}, 
									result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1816W", new String[] {cci.sourceSiteName, sessionName}, 
									result.getBaseDate(), 0);
						}
					}			
				}
				else
				{
					areYouSure = new CmdPrompt("IWNR1871W", new String[] {sessionName, cci.sourceSiteName, 
							cci.target1SiteName, cci.target1SiteName}, 
							result.getBaseDate(), 3);
				}	
				
				prompts.add(areYouSure);
								
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
									"MM", cci.sequence1Dir),
					new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
									"MM", cci.sequence2Dir)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", 
						false, seqs, cci.sourceRole, cci.sourceRole);	
			}
			else if (cmd.startsWith("Suspend"))
			{
				CmdPrompt areYouSure = null;						
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Suspend");
	
				// Orders the pair as the option key and the state manager expect; for example,
				// source H3 and target H1 give "H1-H3".
				String sequenceName = buildSequenceName(ccsli.sourceRole, ccsli.targetRole);
				
				FreezePolicyOption fpo = null;
				
				try
				{
					fpo = (FreezePolicyOption) ((sm.getCopyRules()).getOptions().get("FREEZE_POLICY" + sequenceName));
				}
				catch (Exception e)
				{
					Log.exception(this, METHOD, e);
				}
				
				// the difficulty is in figuring out if the based copy type is GC.
				// The sequenceInfo object may be for a previous sequence, so ask the state manager.
				String baseCopyType = sm.getSequenceBaseCopyType(sequenceName);
				
				// This test comes first, so a GC leg gets 1846 whatever its recoverability or
				// freeze policy. Below it, only the one leg's freeze policy counts.
				if (baseCopyType.equals(SequenceInfo.CopyType.GC.toString()))
				{
					areYouSure = new CmdPrompt("IWNR1846W", new String[] {sessionName, ccsli.sourceSiteName,
										ccsli.targetSiteName}, 
										result.getBaseDate(), 3);
				}
				else if (realSessInfo.isRecoverable())
			    {					
					if (fpo != null && fpo.isSet())
					{
						areYouSure = new CmdPrompt("IWNR1837W", new String[] {ccsli.targetSiteName,
								sessionName, ccsli.sourceSiteName}, 
								result.getBaseDate(), 3);
					}
					else
					{
						// just asks if target site wants to suspend copy
						areYouSure = new CmdPrompt("IWNR1803W", new String[] {ccsli.targetSiteName,
								sessionName}, 
								result.getBaseDate(), 0);
					}
			    }
			    else
			    {	
			    	if (fpo != null && fpo.isSet())
					{
				    	areYouSure = new CmdPrompt("IWNR1836W", new String[] {ccsli.targetSiteName, sessionName, 
				    											ccsli.targetSiteName}, 
				    			result.getBaseDate(), 3);
					}
			    	else
			    	{
				    	areYouSure = new CmdPrompt("IWNR1802W", new String[] {ccsli.targetSiteName, sessionName}, 
				    			result.getBaseDate(), 0);
			    	}
			    }
				
				prompts.add(areYouSure);
				
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionSequenceName + "_ONLY";
				
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				// if the other sequence is active, then mmdate is lost, so the production role is different.
				if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
				{
					productionRoleWithMode = ccsli.sourceRole;
				}				
				
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(ccsli.actionSequenceName, false, true, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Suspended", 0) } , 
									"MM", ccsli.actionSequenceDir),
									
					new SequenceInfo(ccsli.noActionSequenceName, 
							noActionSequence.isRecoverable(),
							noActionSequence.isShadowing(),
							"n/a", 
							noActionSequence.getExceptionNum(), 
							noActionSequence.getRecoverableNum(), 
							noActionSequence.getNumShadowing(), 
							realSessInfo.getNumCopysets(),
							noActionSequence.getPairStateCount(), 
							noActionSequence.getBaseCopyType(),
							noActionSequence.getSeqDirection(), true)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", 
						false, seqs, ccsli.sourceRole, productionRoleWithMode);	
			}
			else if (cmd.equals("Release I/O"))
			{
				CmdPrompt areYouSure = null;
				
				// Site 1's names are used when H1 is production, or when H2 is production with the
				// session in "Target Available"; any other case uses site 2's names.
				String sitenames = site1Names;
				
				if (realSessInfo.getProductionRole().equals("H1") || 
						(realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available")))
				{
					// first site is production site which then containes target information
					sitenames = site1Names;		
				}
				else
				{
					// we are in failover mode
					sitenames = site2Names;					
				}
				
				// These options are read by plain keys, without the sequence-name suffix that the
				// Suspend branches add.
				Map<String, Options> opts = sm.getCopyRules().getOptions();
				
				FreezePolicyOption fpo = (FreezePolicyOption) opts.get("FREEZE_POLICY");
				HyperswapOptions hsOpt = (HyperswapOptions) opts.get("HYPERSWAP");
				ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) opts.get("Hardened Freeze");
				
				boolean isZOS = false;
				
				// The z/OS connection is looked up only when the freeze policy is set together
				// with either the HyperSwap option or the hardened freeze option. Otherwise isZOS
				// stays false and the 1828 prompt is used.
				if (fpo != null && fpo.isSet() && ((hsOpt != null && hsOpt.isSet()) || (hfOpt != null && hfOpt.isSet())))
				{
					IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sm);
					isZOS = ZOSUtility.isConnectedTozOS(zConn);
				}
				
				if (isZOS)
				{
					areYouSure = new CmdPrompt("IWNR1867W", new String[] {sitenames, sessionName}, 
							result.getBaseDate(), 0);
				}
				else
				{
					areYouSure = new 
						CmdPrompt("IWNR1828W", new String[] {sitenames, sessionName}, 
								result.getBaseDate(), 0);
				}
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Terminate"))
			{
				CmdPrompt areYouSure = null;
				CmdCheckerInfo info = getCmdCheckerInfo(sm);
				
				// A recoverable session that is Suspended or Target Available gets 1804, which
				// carries only the session name. Any other state gets 1872 naming both target
				// sites.
				if (realSessInfo.isRecoverable() && 
						(realSessInfo.getState().equals("Suspended") ||
							realSessInfo.getState().equals("Target Available")))
				{
					areYouSure = new 
					CmdPrompt("IWNR1804W", new String[] {sessionName}, 
																result.getBaseDate(), 0);
				}
				else
				{
					areYouSure = new 
					CmdPrompt("IWNR1872W", new String[] {info.target1SiteName, info.target2SiteName, sessionName}, 
																result.getBaseDate(), 0);
				}
					
				prompts.add(areYouSure);
				
				// Both legs are predicted not shadowing and with no pair counts, in a session
				// state of "Defined".
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(info.sequence1Name, false, false, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { } , 
									"MM", info.sequence1Dir),
					new SequenceInfo(info.sequence2Name, false, false, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { } , 
									"MM", info.sequence2Dir)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Defined", 
						false, seqs, info.sourceRole, info.sourceRole);

			}
			else if (cmd.startsWith("Terminate"))
			{
				CmdPrompt areYouSure = null;								
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Terminate");
	
				// The action leg's own recoverability and state choose between 1876 and 1875. Only
				// the no-action leg appears in the predicted image, with the session predicted as
				// "Prepared".
				SequenceInfo actionSequence = findSequence(ccsli.actionSequenceName, realSessInfo);
				
				if (actionSequence.isRecoverable() && 
						(isSequenceInState(actionSequence, "Suspended") ||
								isSequenceInState(actionSequence, "Target Available")))
				{
					areYouSure = new 
					CmdPrompt("IWNR1876W", new String[] {ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, 
											result.getBaseDate(), 0);
				}
				else
				{
					areYouSure = new 
					CmdPrompt("IWNR1875W", new String[] {ccsli.sourceSiteName, ccsli.targetSiteName, sessionName}, 
							result.getBaseDate(), 0);					
				}				
					
				prompts.add(areYouSure);
				
				String productionRoleWithMode = ccsli.sourceRole + "*" + ccsli.actionSequenceName + "_ONLY";
				
				SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
				
				// if the other sequence is active, then mmdate is lost, so the production role is different.
				if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence))
				{
					productionRoleWithMode = ccsli.sourceRole;
				}
				
				SequenceInfo[] seqs = new SequenceInfo[]
				{					
					new SequenceInfo(ccsli.noActionSequenceName, 
							noActionSequence.isRecoverable(),
							noActionSequence.isShadowing(),
							"n/a", 
							noActionSequence.getExceptionNum(), 
							noActionSequence.getRecoverableNum(), 
							noActionSequence.getNumShadowing(), 
							realSessInfo.getNumCopysets(),
							noActionSequence.getPairStateCount(), 
							noActionSequence.getBaseCopyType(),
							noActionSequence.getSeqDirection(), true)
				};
				
				sessImage = buildSessionInfoImage(realSessInfo, "Prepared", 
						false, seqs, ccsli.sourceRole, productionRoleWithMode);
			}
			else if (cmd.startsWith("Recover"))
			{
				// The command is "Recover" followed by the recovery role, for example "RecoverH2".
				// oneLegOnly is true when the live production role carries an "_ONLY" style
				// suffix.
				String currentlyAtSite = sm.getActiveHostLocation();
				
				boolean oneLegOnly = (sm.getProductionRole().endsWith("ONLY"));
				
				String recoverAtSite = cmd.substring("Recover".length());
				
				String sourceSiteName = site1Names;			
				
				String targetSiteNames = null;
				
				String rolePair = null;
				
				// The branch starts from the live sequence infos, replaces the two legs that touch
				// the recovery site with buildSI entries, and puts only those two into seqList.
				SequenceInfo seqInfo1 = sm.getSequenceInfo("H1-H2");
				SequenceInfo seqInfo2 = sm.getSequenceInfo("H1-H3");
				SequenceInfo seqInfo3 = sm.getSequenceInfo("H2-H3");
				
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
				
				int cps = realSessInfo.getNumCopysets();
	
				if (currentlyAtSite.equals("H1"))
				{
					sourceSiteName = site1Names;
				}
				else if (currentlyAtSite.equals("H2"))
				{
					sourceSiteName = site2Names;
				}
				else // H3
				{
					sourceSiteName = site3Names;
				}
				
				// Example: from H1, recovering at H2 with both legs active gives H1-H2 "Target
				// Available" with direction false and H2-H3 "Target Available" with direction
				// true. With oneLegOnly, H2-H3 is "Defined" instead.
				if (recoverAtSite.equals("H2"))
				{
					targetSiteNames = site2Names;
					
					if (currentlyAtSite.equals("H1"))
					{
						seqInfo1 = buildSI("H1-H2", "Target Available", false, cps);						
						
						if (oneLegOnly)
						{
							seqInfo3 = buildSI("H2-H3", "Defined", true, cps);
						}
						else
						{
							seqInfo3 = buildSI("H2-H3", "Target Available", true, cps);
						}
					}
					else	
					{
						seqInfo3 = buildSI("H2-H3", "Target Available", true, cps); 
						
						if (oneLegOnly)
						{
							seqInfo1 = buildSI("H1-H2", "Defined", false, cps);
						}
						else
						{
							seqInfo1 = buildSI("H1-H2", "Target Available", false, cps);
						}						
					}
					
					seqList.add(seqInfo1);
					seqList.add(seqInfo3);
				}
				else if (recoverAtSite.equals("H3"))
				{
					targetSiteNames = site3Names;
					
					// Recovery at H3 predicts direction false on both legs that touch it,
					// whichever site is current.
					if (currentlyAtSite.equals("H1"))
					{
						seqInfo2 = buildSI("H1-H3", "Target Available", false, cps);
						
						if (oneLegOnly)
						{
							seqInfo3 = buildSI("H2-H3", "Defined", false, cps);
						}
						else
						{
							seqInfo3 = buildSI("H2-H3", "Target Available", false, cps);
						}
					}
					else	
					{
						rolePair = "H2-H3";
						
						seqInfo3 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), 
								new PairStateCount[] { new PairStateCount("Target Available", 
										realSessInfo.getNumCopysets()) }, "MM", true);
						
						seqInfo3 = buildSI("H2-H3", "Target Available", false, cps);
						
						if (oneLegOnly)
						{
							seqInfo2 = buildSI("H1-H3", "Defined", false, cps);
						}
						else
						{
							seqInfo2 = buildSI("H1-H3", "Target Available", false, cps);
						}
					}
					
					seqList.add(seqInfo2);
					seqList.add(seqInfo3);
				}			
				else if (recoverAtSite.equals("H1"))
				{
					targetSiteNames = site1Names;
					
					// Recovery at H1 predicts direction true on both H1 legs. Any current site
					// other than H2 takes the else path.
					if (currentlyAtSite.equals("H2"))
					{
						seqInfo1 = buildSI("H1-H2", "Target Available", true, cps);
						
						if (oneLegOnly)
						{
							seqInfo2 = buildSI("H1-H3", "Defined", true, cps);
						}
						else
						{
							seqInfo2 = buildSI("H1-H3", "Target Available", true, cps);
						}
					}
					else	 // H3
					{
						seqInfo1 = buildSI("H1-H3", "Target Available", true, cps);
						
						if (oneLegOnly)
						{
							seqInfo2 = buildSI("H1-H2", "Defined", true, cps);
						}
						else
						{
							seqInfo2 = buildSI("H1-H2", "Target Available", true, cps);
						}
						
					}
					
					seqList.add(seqInfo1);
					seqList.add(seqInfo2);					
				}
				
				// targetSiteNames is still null when the suffix is not H1, H2 or H3, so trim
				// throws and the outer catch logs it.
				targetSiteNames = targetSiteNames.trim();
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1873W", new String[] {
						 sourceSiteName, targetSiteNames, sessionName}, 
						 result.getBaseDate(), 0);
				prompts.add(areYouSure);
				 
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[ seqList.size() ]);
				
				// The recovery role is passed as both role arguments, and shadowing is copied from
				// the live session.
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", 
							realSessInfo.isShadowing(), seqs, recoverAtSite, recoverAtSite);
			}
			else if (cmd.startsWith("Failover"))
			{
				CmdPrompt areYouSure = null;
				
				// The command is "Failover" followed by the target role. Only the leg between the
				// active host site and the target is replaced, with all pairs "Target Available"
				// and direction true; the other legs keep the state manager's info.
				String prodRole = sm.getActiveHostLocation(); 
				String targetRole = cmd.substring("Failover".length());
				
				String sourceSiteName = site1Names;			
				
				String targetSiteNames = null;
				
				String rolePair = null;
				
				SequenceInfo seqInfo1 = sm.getSequenceInfo("H1-H2");
				SequenceInfo seqInfo2 = sm.getSequenceInfo("H1-H3");
				SequenceInfo seqInfo3 = sm.getSequenceInfo("H2-H3");
				
				if (prodRole.equals("H1"))
				{
					sourceSiteName = site1Names;
				}
				else if (prodRole.equals("H2"))
				{
					sourceSiteName = site2Names;
				}
				else // H3
				{
					sourceSiteName = site3Names;
				}
				
				if (targetRole.equals("H2"))
				{
					targetSiteNames = site2Names;
					
					if (prodRole.equals("H1"))
					{
						rolePair = "H1-H2";
						
						seqInfo1 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), 
								new PairStateCount[] { new PairStateCount("Target Available", 
									realSessInfo.getNumCopysets()) }, "MM", true);
					}
					else	
					{
						rolePair = "H2-H3";
						seqInfo3 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { new PairStateCount("Target Available", 
								realSessInfo.getNumCopysets()) }, "MM", true);						
					}
				}
				
				if (targetRole.equals("H3"))
				{
					targetSiteNames = site3Names;
					
					if (prodRole.equals("H1"))
					{
						rolePair = "H1-H3";
						seqInfo2 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { 
										new PairStateCount("Target Available", realSessInfo.getNumCopysets()) }, 
								"MM", true);
					}
					else	
					{
						rolePair = "H2-H3";
						
						seqInfo3 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { 
										new PairStateCount("Target Available", realSessInfo.getNumCopysets()) }, 
								"MM", true);
					}
				}
				
				if (targetRole.equals("H1"))
				{
					targetSiteNames = site1Names;
					
					if (prodRole.equals("H2"))
					{
						rolePair = "H1-H2";
						seqInfo1 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { 
										new PairStateCount("Target Available", realSessInfo.getNumCopysets()) }, 
										"MM", true);
					}
					else	 // H3
					{
						rolePair = "H1-H3";
						seqInfo2 = new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { 
										new PairStateCount("Target Available", realSessInfo.getNumCopysets()) }, 
										"MM", true);		
					}
				}
				
				targetSiteNames = targetSiteNames.trim();
				
				areYouSure = new CmdPrompt("IWNR1873W", new String[] {
						 sourceSiteName, targetSiteNames, sessionName}, 
						 result.getBaseDate(), 0);
				prompts.add(areYouSure);
				 
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
				
				// seqList follows the order of the participating sequences and skips names that
				// match none of the three. getSequenceName is called on each candidate in turn, so
				// each one reached must be non-null.
				for (String seq : sm.getParticipatingSequences())
				{
					if (seqInfo1.getSequenceName().equals(seq))
					{
						seqList.add(seqInfo1);
					}
					else if (seqInfo2.getSequenceName().equals(seq))
					{
						seqList.add(seqInfo2);
					}
					else if (seqInfo3.getSequenceName().equals(seq))
					{
						seqList.add(seqInfo3);
					}
				}
					
				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[ seqList.size() ]);
				
				// The active host role is passed first and the live production role second, and
				// the session is predicted "Suspended".
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended", 
						realSessInfo.isShadowing(), seqs, prodRole, realSessInfo.getProductionRole());
			}		
			else if (cmd.equals("AddCopySets"))
			{
				// if production role is not site1 and the session contains SVC copy sets,
				//  then add a warning
				if (!(realSessInfo.getProductionRole().equals("H1")) &&
						realSessInfo.containsSVCCopySets())
				{
					CmdPrompt areYouSure = new CmdPrompt("IWNR1832E", new String[] {sessionName}, 
									result.getBaseDate(), 2);
					prompts.add(areYouSure);
				}
			}	
			else if (cmd.equals("Confirm Production at Site 1"))
			{
				CmdPrompt areYouSure = null;
				
				// All six confirm and set production branches use 1868 with the matching site's
				// names and 3 as the last argument, and leave the image null.
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site1Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Confirm Production at Site 2"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site2Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Confirm Production at Site 3"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site3Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Set Production to Site 1"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site1Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Set Production to Site 2"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site2Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.equals("Set Production to Site 3"))
			{
				CmdPrompt areYouSure = null;
				
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {site3Names, sessionName}, 
											result.getBaseDate(), 3);
				
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if ((cmd.equals("Re-enable Original Direction")))
			{
				CmdPrompt areYouSure = null;
				
				String siteNameA = null;
				String siteNameB = null;				
				 
				// siteNameA is the active host's site. siteNameB is chosen from the last known
				// start role; for example, active H1 with last start H2 gives site 3, and any
				// other last start gives site 2.
				String prodRole = sm.getActiveHostLocation(); 
				String prevProdRole = (sm.getCopyRules()).getLastKnownStartRole();
				
				if (prodRole.equals("H1"))
				{
					siteNameA = site1Names;
					
					if (prevProdRole.equals("H2"))
					{
						siteNameB = site3Names;
					}
					else
					{
						siteNameB = site2Names;
					}
				}
				else if (prodRole.equals("H2"))
				{
					siteNameA = site2Names;
					
					if (prevProdRole.equals("H3"))
					{
						siteNameB = site1Names;
					}
					else
					{
						siteNameB = site3Names;
					}
				}
				else // H3
				{
					siteNameA = site3Names;
					
					if (prevProdRole.equals("H1"))
					{
						siteNameB = site2Names;
					}
					else
					{
						siteNameB = site1Names;
					}
				}
														
				areYouSure = new CmdPrompt("IWNR1874W", new String[] {siteNameA, siteNameB, sessionName}, 
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				
				sessImage = null;
			}
			else if (cmd.startsWith("HyperSwap"))
			{
				CmdPrompt areYouSure = null;

				// The last two characters of the command are the target, for example "H3". The
				// two-argument getCmdCheckerInfo stores the same value, so getPrimarySequence can
				// pair it with the starting production role.
				String targetRole = cmd.substring(cmd.length() - 2);
				
				CmdCheckerInfo info = getCmdCheckerInfo(sm, cmd);
				
				areYouSure = new CmdPrompt("IWNR1823W", 
						new String[] {realSessInfo.getProductionRole(), targetRole, sessionName}, 
						result.getBaseDate(), 0);
								
				String sequenceName1 = info.getPrimarySequence(); // PS-TS
				String sequenceName2 = info.getOtherSequences()[0]; // PS-TT
				String sequenceName3 = info.getOtherSequences()[1]; // TS-TT
				
				boolean isSequence2Activated = sm.isSequenceActivated(sequenceName2);
				boolean isSequence3Activated = sm.isSequenceActivated(sequenceName3);
					
				// A leg that is not activated is predicted "Defined" and not recoverable; an
				// activated one is predicted "Target Available" and recoverable.
				String sequence2State = (isSequence2Activated ? "Target Available" : "Defined"); 
				String sequence3State = (isSequence3Activated ? "Target Available" : "Defined");
				
				// By default the leg's current direction is inverted. If the leg touches the
				// target, its direction is true when the target is its first role. For target H2:
				// "H2-H3" becomes true, "H1-H2" becomes false, and "H1-H3" is inverted.
				boolean sequence2Direction  = !sm.getSequenceInfo(sequenceName2).getSeqDirection();
				
				if (sequenceName2.contains(targetRole))
				{
					if (sequenceName2.startsWith(targetRole))
					{
						sequence2Direction = true;
					}
					else // ends with
					{
						sequence2Direction = false;
					}
				}
				
				boolean sequence3Direction = !sm.getSequenceInfo(sequenceName3).getSeqDirection();
				
				if (sequenceName3.contains(targetRole))
				{
					if (sequenceName3.startsWith(targetRole))
					{
						sequence3Direction = true;
					}
					else // ends with
					{
						sequence3Direction = false;
					}
				}
				
				// The primary leg is predicted recoverable, not shadowing, with every copy set
				// "Target Available" and its current direction reversed.
				SequenceInfo[] seqs = new SequenceInfo[]
				{
					new SequenceInfo(sequenceName1, true, false, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] {
								new PairStateCount("Target Available", realSessInfo.getNumCopysets()) },
							"MM", !sm.getSequenceInfo(sequenceName1).getSeqDirection()),	// automatically suspends on HS	  	
													
					new SequenceInfo(sequenceName2, isSequence2Activated, false, "n/a", 0, 0, 0,
							realSessInfo.getNumCopysets(), new PairStateCount[] { 
								new PairStateCount(sequence2State, realSessInfo.getNumCopysets()) }, 
							"MM", sequence2Direction),
							
					new SequenceInfo(info.getOtherSequences()[1], isSequence3Activated, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(), new PairStateCount[] { 
									new PairStateCount(sequence3State, realSessInfo.getNumCopysets()) }, 
								"MM", sequence3Direction)
				};
				// The production role gets a "[postHS]" marker; for example, target H2 gives
				// "H2*[postHS]".
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", 
								false, seqs, targetRole, (targetRole + "*" + "[postHS]"));
				
				prompts.add(areYouSure);
			}
			
			// add the persistent reserve and no copy warning prompts if needed
			CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);	
			CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);						
			
			// Reached only if no exception was thrown, so a failed check leaves both prompts and
			// image unset on the result.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()] ));
			
			result.setSessionInfo(sessImage);
		}
		catch (Exception e)
		{
			Log.exception(this, METHOD, e);
		}

		Log.exit(this, METHOD);
	}
	
	/**
	 * Adds the target role from the command's last two characters; the one-argument overload
	 * leaves targetRole null, which getPrimarySequence cannot parse.
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm, String cmd)
	{
		CmdCheckerInfo info = getCmdCheckerInfo(sm);
		info.targetRole = cmd.substring(cmd.length() - 2);
		
		return info;
	}
	
	/**
	 * Builds a non-recoverable, non-shadowing "MM" sequence whose single pair count puts all
	 * cpSetCount copy sets in the given state.
	 */
	private SequenceInfo buildSI(String seqName, String state, boolean direction, 
								int cpSetCount)
	{
		return new SequenceInfo(seqName, false, false, "n/a", 0, 0, 0,
						cpSetCount, new PairStateCount[] { 
							new PairStateCount(state, cpSetCount) }, 
						"MM", direction);
	}
	
	/**
	 * Compares the second character of each role, so it relies on two-character roles such as
	 * "H1". For example, "H3" and "H1" compare '3' > '1' and give "H1-H3".
	 */
	private String buildSequenceName(String sourceRole, String targetRole)
	{
		String sequenceName = sourceRole + "-" + targetRole;
		
		// the lower numbered role always comes first in the sequence name
		if (sourceRole.charAt(1) > targetRole.charAt(1))
		{
			sequenceName = targetRole + "-" + sourceRole;
		}
		
		return sequenceName;
	}
	
	/**
	 * Delegates the device-type test to SVCUtils.
	 */
	protected boolean isSVC(String hw)
	{
		if (SVCUtils.isSVCDeviceType(hw))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Linear scan that returns the first sequence whose name matches, or null when none matches.
	 */
	private SequenceInfo findSequence(String sequenceName,
					SessionInfo sessInfo)
	{
		for (SequenceInfo seq : sessInfo.getSequences())
		{
			if (sequenceName.equals(seq.getSequenceName()))
			{
				return seq;
			}
		}
		
		return null;
	}
	
	/**
	 * True as soon as any pair count has a state name other than "Defined"; an empty count array
	 * gives false.
	 */
	private boolean hasNonDefinedPairs(SequenceInfo si)
	{
		for (PairStateCount count : si.getPairStateCount())
		{
			if (!count.getStateName().equals("Defined"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the command checker info from the state manager.  Uses it to populate the information.
	 * @param sm
	 * @return
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm)
	{
		// Maps the starting production role to the source site, the two target sites and the two
		// legs leaving it. A leg's direction is true when the source is its first role; for
		// example, H2 gives H1-H2 false and H2-H3 true. Any role other than H1 or H2 falls into
		// the H3 mapping, and targetRole is left null.
		CmdCheckerInfo cci = new CmdCheckerInfo();
		
		cci.sourceRole = (sm.getCopyRules()).getStartingProductionRole();
		
		if (cci.sourceRole.equals("H1"))
		{
			cci.sourceSiteName = site1Names;
			cci.target1SiteName = site2Names;
			cci.target2SiteName = site3Names;					
			cci.sequence1Name = "H1-H2";
			cci.sequence1Dir = true;
			cci.sequence2Name = "H1-H3";
			cci.sequence2Dir = true;
		}
		else if (cci.sourceRole.equals("H2"))
		{
			cci.sourceSiteName = site2Names;
			cci.target1SiteName = site1Names;
			cci.target2SiteName = site3Names;				
			cci.sequence1Name = "H1-H2";
			cci.sequence1Dir = false;	
			cci.sequence2Name = "H2-H3";
			cci.sequence2Dir = true;					
		}
		else // H3
		{
			cci.sourceSiteName = site3Names;
			cci.target1SiteName = site1Names;
			cci.target2SiteName = site2Names;					
			cci.sequence1Name = "H1-H3";
			cci.sequence1Dir = false;					
			cci.sequence2Name = "H2-H3";
			cci.sequence2Dir = false;						
		}
		
		return cci;
	}
	
	/**
	 * Example: for "Start H2->H3" with cmdType "Start", the leg " H2->H3" is trimmed and loses its
	 * arrow, giving "H2H3", roleX "H2" and roleY "H3". The source role is always the starting
	 * production role, not roleX.
	 */
	protected static CmdCheckerSingleLegInfo figureOutRoles(CmdCheckerSingleLegInfo ccsli, 
								String startingProductionRole, String cmd, String cmdType)
	{
		// e.g. the cmd is Start H2->H3
		String rolePair = cmd.substring(cmdType.length()); // gets the H2->H3
		rolePair = rolePair.trim();
		rolePair = rolePair.replaceAll("->", "");
		
		String roleX = rolePair.substring(0, 2);
		String roleY = rolePair.substring(2);
				
		ccsli.sourceRole = startingProductionRole;

		// pick the most interesting/different role for the target site
		if (cmd.startsWith("Terminate"))
		{
			// For Terminate, the target is whichever leg end is not the starting production role;
			// for example, starting role H1 with "Terminate H2->H1" gives target H2.
			if (roleX.equals(startingProductionRole))
			{
				ccsli.targetRole = roleY;
			}
			else // role x is not starting production role
			{
				ccsli.targetRole = roleX;
			}
		}
		else
		{
			ccsli.targetRole = roleY;
		}
		
		return ccsli;		
	}
	
	/**
	 * Gets the command checker info for a single leg command and returns the object.
	 * @param sm
	 * @param cmd
	 * @param cmdType - the cmd by itself without the leg location (e.g "Start")
	 * @return
	 */
	private CmdCheckerSingleLegInfo getCmdCheckerInfoSingleLeg(StateMgr sm, String cmd, String cmdType)
	{
		// Example: source H2 with target H1 gives action leg H1-H2 with direction false and
		// no-action leg H2-H3. Source H1 always gives direction true and source H3 always false;
		// any target other than the first one tested takes the else path.
		CmdCheckerSingleLegInfo ccsli = new CmdCheckerSingleLegInfo();
		
		ccsli = figureOutRoles(ccsli, (sm.getCopyRules()).getStartingProductionRole(),
								cmd, cmdType);
		
		if (ccsli.sourceRole.startsWith("H1"))
		{
			ccsli.sourceSiteName = site1Names;
			
			if (ccsli.targetRole.equals("H2"))
			{
				ccsli.targetSiteName = site2Names;
				ccsli.actionSequenceName = "H1-H2";
				ccsli.noActionSequenceName = "H1-H3";
			}			
			else
			{
				ccsli.targetSiteName = site3Names;
				ccsli.actionSequenceName = "H1-H3";
				ccsli.noActionSequenceName = "H1-H2";
			}
			
			ccsli.actionSequenceDir = true;
					
		}
		else if (ccsli.sourceRole.startsWith("H2"))
		{
			ccsli.sourceSiteName = site2Names;
			
			if (ccsli.targetRole.equals("H1"))
			{
				ccsli.targetSiteName = site1Names;
				ccsli.actionSequenceName = "H1-H2";
				ccsli.noActionSequenceName = "H2-H3";
				ccsli.actionSequenceDir = false;
			}			
			else 
			{
				ccsli.targetSiteName = site3Names;
				ccsli.actionSequenceName = "H2-H3";				
				ccsli.noActionSequenceName = "H1-H2";
				ccsli.actionSequenceDir = true;
			}						
		}
		else // H3
		{
			ccsli.sourceSiteName = site3Names;
			
			if (ccsli.targetRole.equals("H1"))
			{
				ccsli.targetSiteName = site1Names;
				ccsli.actionSequenceName = "H1-H3";
				ccsli.noActionSequenceName = "H2-H3";
			}			
			else 
			{
				ccsli.targetSiteName = site2Names;
				ccsli.actionSequenceName = "H2-H3";			
				ccsli.noActionSequenceName = "H1-H3";
			}
			
			ccsli.actionSequenceDir = false;
		}
			
		return ccsli;
	}

	/**
	 * Containing the information for a typical MMDate command.
	 *
	 */
	class CmdCheckerInfo
	{
		/**
		 * Filled by getCmdCheckerInfo. The target role is set only by the two-argument overload.
		 */
		String sourceRole = null;
		String targetRole = null;
		
		String sourceSiteName = null;
		String target1SiteName = null;
		String target2SiteName = null;
		
		String sequence1Name = null;
		String sequence2Name = null;
		
		boolean sequence1Dir = true;
		boolean sequence2Dir = true;	
		
		/**
		 * Orders the two roles by their numeric part; for example, source "H3" and target "H1"
		 * give 3 and 1 and return "H1-H3".
		 */
		private String getPrimarySequence()
		{
			int sourceRoleNum = Integer.valueOf(sourceRole.substring(1));
			int targetRoleNum = Integer.valueOf(targetRole.substring(1));
			
			if (targetRoleNum > sourceRoleNum)
			{
				return sourceRole + "-" + targetRole;
			}
			else
			{
				return targetRole + "-" + sourceRole;
			}

		}
		
		/**
		 * Returns the two sequences other than the primary, lower-numbered first. Any primary
		 * other than H1-H2 or H1-H3 falls to the last case.
		 */
		private String[] getOtherSequences()
		{
			if (getPrimarySequence().equals("H1-H2"))
			{
				return new String[] { "H1-H3", "H2-H3" };
			}
			else if (getPrimarySequence().equals("H1-H3"))
			{
				return new String[] { "H1-H2", "H2-H3" };
			}
			else 
			{
				return new String[] { "H1-H2", "H1-H3" };
			}		
		}
	}
	
	/**
	 * Containing information relating to a single leg command, such as "Stop H1->H3".
	 *
	 */
	public static class CmdCheckerSingleLegInfo
	{
		/**
		 * Filled by figureOutRoles (the roles) and then by getCmdCheckerInfoSingleLeg (the site
		 * names, the legs and the direction).
		 */
		String sourceRole;
		String targetRole;
		
		String sourceSiteName;
		String targetSiteName;
		
		String actionSequenceName;
		String noActionSequenceName;
		
		boolean actionSequenceDir = true;
	}

	/**
	 * A null option, including one left null by a failed lookup, counts as not set.
	 */
	private boolean isFreezePolicyOptionSet(FreezePolicyOption fpo)
	{
		return (fpo != null && fpo.isSet());
	}
}
