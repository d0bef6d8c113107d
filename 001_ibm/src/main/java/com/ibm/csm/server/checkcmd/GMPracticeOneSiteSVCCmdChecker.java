/*
 * Checks a command against a two-site GM practice session on SVC before it runs, giving the client
 * confirmation prompts and, for some commands, a predicted session state. checkCmd reads the live
 * session and its sites from StateMgr and requires exactly two sites. It then branches on the
 * exact command string; each branch picks a message ID and argument order from the production
 * role, state, recoverability or freeze policy. Start, Flash and Recover also build three
 * sequences (H1-H2, H1-I2, H2-I2) for buildSessionInfoImage. Other commands leave the image null.
 * The shared CmdChecker prompts are appended last, and then the prompts and image are written into
 * the caller's result.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;

/**
 * Only checkCmd is overridden here; the shared prompt helpers and buildSessionInfoImage come from
 * CmdChecker.
 */
public class GMPracticeOneSiteSVCCmdChecker extends CmdChecker {
	/**
	 * checkCmd for GM One site.
	 * 
	 * @param sessionName
	 *            the name of the session to issue the command against.
	 * @param cmd
	 *            the command to issue.
	 * @param result
	 *            the CheckCmdResult sent from the client to add additional messages, prompts, and sessionInfo.
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		// Paired with the exit trace at the end of the method, which also runs after a caught
		// exception.
		RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd);

		// Every exception in the body, including the site-count check, is caught below and only
		// logged. The two result setters at the end are then skipped, so the result keeps whatever
		// prompts and session info it already had.
		try {
			// Prompts keep insertion order: the command-specific prompt first, then any prompts
			// the shared helpers add.
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			// Stays null for commands that predict no state, and for any command string that
			// matches no branch.
			SessionInfo sessImage = null;

			StateMgr sm = StateMgr.getStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();

			SessionSite[] sites = sm.getSessionSites();

			// The role logic below treats sites[0] as site 1 and sites[1] as site 2, so any other
			// count aborts the check.
			if (sites.length != 2) {
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");

				throw new Exception("Session should have had 2 sites");
			}

			// Get the site names
			String site1Names = buildLocationString(sites[0].getLocationNames());
			String site2Names = buildLocationString(sites[1].getLocationNames());

			// Commands are matched by exact, case-sensitive string equality. An unknown command
			// gets no command-specific prompt but still reaches the shared helpers.
			if (cmd.equals("Start H1->H2")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[] { site1Names, site2Names,
						sessionName }, result.getBaseDate(), 0);

				prompts.add(areYouSure);

				SequenceInfo[] seqs = null;

				// Both branches build the same three sequences, so the predicted image does not
				// depend on this test.
				if (realSessInfo.getState().equals("Target Available") && realSessInfo.getProductionRole().equals("H1")) {
					// Only H1-I2 passes true as the third argument. The two I2 sequences also take
					// a trailing 4 or 3, and H2-I2 is typed FC while the others are GMSVC.
					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true),
							new SequenceInfo("H1-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
				} else {
					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true),
							new SequenceInfo("H1-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
				}

				// build a session info image
				sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H1",
						realSessInfo.getProductionRole());
				RMLog.log.trace(this, "checkCmd", "self built sessinfo:" + sessImage.toString());
			} else if (cmd.equals("Start H2->H1")) {
				CmdPrompt areYouSure = null;

				// Role-with-mode "H2*E" selects IWNR1843W, which takes "H1-I2" as an extra fourth
				// argument; any other mode selects IWNR1844W. Both list site 2 names before site
				// 1, the reverse of Start H1->H2.
				if (realSessInfo.getProductionRoleWithMode().equals("H2*E")) {
					areYouSure = new CmdPrompt("IWNR1843W", new String[] { site2Names, site1Names,
							sessionName, "H1-I2" }, result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt("IWNR1844W", new String[] { site2Names, site1Names,
							sessionName }, result.getBaseDate(), 3);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs = null;
				String prodRole = realSessInfo.getProductionRole();

				// With H2 already in production, prodRole keeps the live value. Otherwise it
				// switches to H2 only in Target Available. For example, H1 production in Suspended
				// keeps prodRole "H1".
				if (realSessInfo.getProductionRole().equals("H2")) {
					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false),
							new SequenceInfo("H1-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
				} else {
					if (realSessInfo.getState().equals("Target Available")) {
						prodRole = "H2";
					}

					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false),
							new SequenceInfo("H1-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
				}

				// The predicted state is "Preparing", and shadowing is copied from the live
				// session. The argument before prodRole is "H2" here, where Start H1->H2 passes
				// "H1".
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(), seqs, "H2",
						prodRole);
			} else if (cmd.equals("Stop")) {
				CmdPrompt areYouSure = null;

				// Both branches use IWNR1801W; only the order of the site names changes, with the
				// production site's names first.
				if (realSessInfo.getProductionRole().equals("H1")) {
					areYouSure = new CmdPrompt("IWNR1801W",
							new String[] { site1Names, site2Names, sessionName }, result.getBaseDate(),
							0);
				} else {
					areYouSure = new CmdPrompt("IWNR1801W",
							new String[] { site2Names, site1Names, sessionName }, result.getBaseDate(),
							0);
				}

				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Suspend")) {
				CmdPrompt areYouSure = null;
				FreezePolicyOption fpo = null;

				// If the lookup throws, fpo stays null and the freeze policy is treated as unset.
				// A stored value that is not a FreezePolicyOption would fail the cast and be
				// handled the same way.
				try {
					fpo = (FreezePolicyOption) sm.getCopyRules().getOptions().get("FREEZE_POLICY");
				} catch (Exception e) {
					RMLog.log.exception(this, "exception", e);
				}

				// Recoverable sessions get IWNR1837W or IWNR1803W, others IWNR1836W or IWNR1802W.
				// A set freeze policy picks the 1837/1836 pair, which adds the production site's
				// names as a third argument. The first argument is always the non-production site.
				// Example: H1 production, recoverable, policy set gives IWNR1837W with
				// {site2Names, sessionName, site1Names}.
				if (realSessInfo.getProductionRole().equals("H1")) {
					if (realSessInfo.isRecoverable()) {
						if (fpo != null && fpo.isSet())
							areYouSure = new CmdPrompt("IWNR1837W", new String[] { site2Names,
									sessionName, site1Names }, result.getBaseDate(), 0);
						else
							areYouSure = new CmdPrompt("IWNR1803W",
									new String[] { site2Names, sessionName }, result.getBaseDate(), 0);
					} else {
						if (fpo != null && fpo.isSet())
							areYouSure = new CmdPrompt("IWNR1836W", new String[] { site2Names,
									sessionName, site1Names }, result.getBaseDate(), 0);
						else
							areYouSure = new CmdPrompt("IWNR1802W",
									new String[] { site2Names, sessionName }, result.getBaseDate(), 0);
					}
				} else {
					if (realSessInfo.isRecoverable()) {
						if (fpo != null && fpo.isSet())
							areYouSure = new CmdPrompt("IWNR1837W", new String[] { site1Names,
									sessionName, site2Names }, result.getBaseDate(), 0);
						else
							areYouSure = new CmdPrompt("IWNR1803W",
									new String[] { site1Names, sessionName }, result.getBaseDate(), 0);
					} else {
						if (fpo != null && fpo.isSet())
							areYouSure = new CmdPrompt("IWNR1836W", new String[] { site1Names,
									sessionName, site2Names }, result.getBaseDate(), 0);
						else
							areYouSure = new CmdPrompt("IWNR1802W",
									new String[] { site1Names, sessionName }, result.getBaseDate(), 0);
					}
				}

				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Release I/O")) {
				CmdPrompt areYouSure = null;
				String sitenames = site1Names;

				// Site 1 names are used when H1 is production, or when H2 is production in Target
				// Available; every other case uses site 2 names. The initial value above is always
				// overwritten.
				if (realSessInfo.getProductionRole().equals("H1")
						|| (realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals(
								"Target Available"))) {
					sitenames = site1Names;
				} else {
					sitenames = site2Names;
				}

				areYouSure = new CmdPrompt("IWNR1828W", new String[] { sitenames, sessionName },
						result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Terminate")) {
				CmdPrompt areYouSure = null;

				// A recoverable session that is Suspended or Target Available gets IWNR1804W with
				// only the session name. Any other case gets IWNR1805W, naming the site opposite
				// the production role.
				if (realSessInfo.isRecoverable()
						&& (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals(
								"Target Available"))) {
					areYouSure = new CmdPrompt("IWNR1804W", new String[] { sessionName },
							result.getBaseDate(), 0);
				} else {
					String terminateSiteNames = null;

					if (realSessInfo.getProductionRole().equals("H1")) {
						terminateSiteNames = site2Names;
					} else {
						terminateSiteNames = site1Names;
					}

					areYouSure = new CmdPrompt("IWNR1805W", new String[] { terminateSiteNames,
							sessionName }, result.getBaseDate(), 0);
				}

				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Flash")) {
				CmdPrompt areYouSure = null;

				// H1 production consults the freeze policy as Suspend does; IWNR1829W adds site 1
				// names when it is set. H2 production instead tests mode "H2*B", whose IWNR1831W
				// adds "H1-I2" and passes 3 rather than 0 as the final value.
				if (realSessInfo.getProductionRole().equals("H1")) {
					FreezePolicyOption fpo = null;

					try {
						fpo = (FreezePolicyOption) sm.getCopyRules().getOptions().get("FREEZE_POLICY");
					} catch (Exception e) {
						RMLog.log.exception(this, "exception", e);
					}

					if (fpo != null && fpo.isSet()) {
						areYouSure = new CmdPrompt("IWNR1829W", new String[] { sessionName, site2Names,
								site1Names, "H2" }, result.getBaseDate(), 0);
					} else {
						areYouSure = new CmdPrompt("IWNR1826W", new String[] { sessionName, site2Names,
								"H2" }, result.getBaseDate(), 0);
					}
				} else {
					if (realSessInfo.getProductionRoleWithMode().equals("H2*B")) {
						areYouSure = new CmdPrompt("IWNR1831W", new String[] { sessionName, site2Names,
								"H2", "H1-I2" }, result.getBaseDate(), 3);
					} else {
						areYouSure = new CmdPrompt("IWNR1827W", new String[] { sessionName, site2Names,
								"H2" }, result.getBaseDate(), 0);
					}
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs = null;
				String prodRole = realSessInfo.getProductionRole();

				// With H1 production the prediction is "Prepared", with the role unchanged.
				// Otherwise it is "Target Available": only H2-I2 gets true as its second argument,
				// and both GMSVC sequences pass false for their last boolean.
				if (realSessInfo.getProductionRole().equals("H1")) {
					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true),
							new SequenceInfo("H1-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };

					sessImage = buildSessionInfoImage(realSessInfo, "Prepared", realSessInfo.isShadowing(), seqs,
							prodRole, prodRole);
				} else {
					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false),
							new SequenceInfo("H1-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false, 4),
							new SequenceInfo("H2-I2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
					sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(),
							seqs, prodRole, prodRole);
				}
			} else if (cmd.equals("Recover")) {
				String recoverSiteNames = null;

				// Recover names the site opposite the current production role: site 2 names when
				// H1 is production.
				if (realSessInfo.getProductionRole().equals("H1")) {
					recoverSiteNames = site2Names;
				} else {
					recoverSiteNames = site1Names;
				}

				CmdPrompt areYouSure = null;

				// A non-recoverable session gets IWNR1833W with final value 3 instead of IWNR1806W
				// with 0; the arguments are the same.
				if (realSessInfo.isRecoverable()) {
					areYouSure = new CmdPrompt("IWNR1806W", new String[] { recoverSiteNames,
							sessionName }, result.getBaseDate(), 0);
				} else {
					areYouSure = new CmdPrompt("IWNR1833W", new String[] { recoverSiteNames,
							sessionName }, result.getBaseDate(), 3);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs = null;
				String prodRole = realSessInfo.getProductionRole();

				// if H1 is role in session now, it will be demoted to H2
				if (realSessInfo.getProductionRole().equals("H1")) {
					prodRole = "H2";

					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false),
							new SequenceInfo("H1-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", false, 4),
							new SequenceInfo("H2-I2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
					// otherwise, H2 would be demoted to H1
				} else {
					prodRole = "H1";

					seqs = new SequenceInfo[] {
							new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true),
							new SequenceInfo("H1-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "GMSVC", true, 4),
							new SequenceInfo("H2-I2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true, 3), };
				}

				// Both branches predict "Target Available" and pass the switched prodRole for both
				// role arguments.
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs,
						prodRole, prodRole);
			} else if (cmd.equals("Enable Copy to Site 1")) {
				CmdPrompt areYouSure = null;

				// Both Enable commands use IWNR1834W and both Re-enable commands use IWNR1835W;
				// each names only the target site and the session and predicts no image.
				areYouSure = new CmdPrompt("IWNR1834W", new String[] { site1Names, sessionName },
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Enable Copy to Site 2")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1834W", new String[] { site2Names, sessionName },
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Re-enable Copy to Site 1")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1835W", new String[] { site1Names, sessionName },
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Re-enable Copy to Site 2")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1835W", new String[] { site2Names, sessionName },
						result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}

			// These run for every command, matched or not, and append to the same list after any
			// command-specific prompt.
			CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
			CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);

			// If no branch matched and the helpers added nothing, this sets an empty array.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			// For commands without a prediction, the null image is passed as is.
			result.setSessionInfo(sessImage);
		} catch (Exception e) {
			// The exception is logged but not rethrown, so the caller cannot tell a failed check
			// from one that produced no prompts.
			RMLog.log.exception(this, "checkCmd", e);
		}

		RMLog.log.exit(this, "checkCmd");
	}
}
