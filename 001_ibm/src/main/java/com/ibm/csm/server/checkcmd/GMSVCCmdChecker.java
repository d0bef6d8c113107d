/*
 * Builds the confirmation prompts, and for some commands a projected session image, for a command
 * on a session with two sites. checkCmd reads the current SessionInfo and the sites from the
 * session's StateMgr. It turns each site's location names into one string, then branches on the
 * exact command text. Each branch adds CmdPrompt entries to a local list and may build an image
 * through buildSessionInfoImage; both are stored on the CheckCmdResult at the end. A session
 * without exactly two sites, or any other exception, is logged and the result gets neither prompts
 * nor image.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;

/**
 * Checker whose projected H1-H2 sequence images are tagged "GMSVC"; all of its logic sits in the
 * single checkCmd override.
 */
public class GMSVCCmdChecker extends CmdChecker {

  /**
   * Fills result with the prompts for cmd on sessionName, plus a projected image for the start and
   * Recover commands. Command text must match exactly; unmatched text yields an empty prompt array
   * and a null image.
   */
  @Override
  public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
    RMLog.log.entry(this,"checkCmd",sessionName+"|"+ cmd);
    
    try {
      ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
      SessionInfo sessImage = null;  // session copy cannot be created until it is determined
			
      StateMgr     sm           = StateMgr.getStateMgr(sessionName);
      SessionInfo realSessInfo = sm.getSessionInfo();        
      SessionSite[] sites = sm.getSessionSites();
      // Later code reads sites[0] as site 1 and sites[1] as site 2, so any other count aborts
      // through the catch block below.
      if(sites.length !=2){
         RMLog.log.trace(this,"checkCmd","SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
         throw new Exception("Session should have had 2 sites");
      }
      // These strings are the site arguments of every prompt; which one comes first tells the
      // direction of the copy.
      String site1Names = buildLocationString(sites[0].getLocationNames());
      String site2Names = buildLocationString(sites[1].getLocationNames());
      
      //			
      //GMSVC START 
      //
			if(cmd.equals("Start")){
      
        // Plain Start names site 1 before site 2, the same order as "Start H1->H2".
        CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
        prompts.add(areYouSure);
      
        // The image has one H1-H2 sequence holding the session's copyset count and no pair state
        // counts; its final flag is true for H1-to-H2 starts and false for "Start H2->H1".
        SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "GMSVC",  true)};
        // Unlike the directed starts, plain Start passes the current production role as the new
        // role, so the diagram keeps today's direction.
        sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
      
      }			
      //
      //GMSVC START H1->H2
      //      
			else if(cmd.equals("Start H1->H2")){
			  
        CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0);
        prompts.add(areYouSure);
        
        SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "GMSVC",  true)};
        //here we will determine the session Image, let's assume that the session state becomes preparing
        sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, "H1",realSessInfo.getProductionRole());
        // The projected image is traced so the diagram data can be checked in the log.
        RMLog.log.trace(this,"checkCmd","self built sessinfo:"+sessImage.toString());
			}
      //
      //GMSVC START H2->H1
      //
			else if(cmd.equals("Start H2->H1")){
				
        // Site 2 comes first here because production will be at H2.
        CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0);
        prompts.add(areYouSure);
        
        // The final flag is false, the opposite of the H1-to-H2 starts, matching the "H2"
        // production role passed below.
        SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "GMSVC",  false)};
        //here we will determine the session Image, let's assume that the session state becomes preparing
        sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(),seqs,"H2", realSessInfo.getProductionRole());
      }
      //
      //GMSVC SUSPEND
      //
			else if(cmd.equals("Suspend")){
			  CmdPrompt areYouSure = null;
        // Any role other than "H1" counts as H2, so the prompt always names the site opposite
        // production.
        if (realSessInfo.getProductionRole().equals("H1")){//from H1 to H2
          // A recoverable session gets IWNR1803W, any other gets IWNR1802W; both take the same
          // site and session arguments.
          if(realSessInfo.isRecoverable()){
            areYouSure = new CmdPrompt("IWNR1803W", new String[]{site2Names,sessionName}, result.getBaseDate(), 0);
          } else {
            areYouSure = new CmdPrompt("IWNR1802W", new String[]{site2Names,sessionName}, result.getBaseDate(), 0);
          }
        } else {// from H2 to H1
          if(realSessInfo.isRecoverable()){
            areYouSure = new CmdPrompt("IWNR1803W", new String[]{site1Names,sessionName}, result.getBaseDate(), 0);
          } else {
            areYouSure = new CmdPrompt("IWNR1802W", new String[]{site1Names,sessionName}, result.getBaseDate(), 0);
          }
        }
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for suspend
			}
      //
      //GMSVC TERMINATE
      //
			else if (cmd.equals("Terminate")){
        CmdPrompt areYouSure = null;
        // IWNR1804W needs both a recoverable session and a state of "Suspended" or "Target
        // Available". For example, a recoverable session in any other state with production at H2
        // falls to IWNR1805W naming site 1.
        if(realSessInfo.isRecoverable() && (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available"))) {          
          areYouSure = new CmdPrompt("IWNR1804W", new String[]{sessionName}, result.getBaseDate(), 0);
        } else { 
          
          String terminateSiteNames = null;
          if(realSessInfo.getProductionRole().equals("H1")){
            terminateSiteNames = site2Names;
          } else {
            terminateSiteNames = site1Names;
          }
          areYouSure = new CmdPrompt("IWNR1805W", new String[]{terminateSiteNames,sessionName}, result.getBaseDate(), 0);
        }
        
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for terminate
			}
      //
      //GMSVC RECOVER
      //
			else if (cmd.equals("Recover")){
        
        // The recover prompt names the site opposite current production, the same choice Terminate
        // makes.
        String recoverSiteNames = null;
          if(realSessInfo.getProductionRole().equals("H1")){
            recoverSiteNames = site2Names;
          } else {
            recoverSiteNames = site1Names;
        }
        CmdPrompt areYouSure = null;
        // The two prompt IDs also differ in the final constructor argument: 0 for a recoverable
        // session, 3 otherwise.
        if(realSessInfo.isRecoverable()){
          areYouSure = new CmdPrompt("IWNR1806W", new String[]{recoverSiteNames,sessionName}, result.getBaseDate(), 0);
        } else {
          areYouSure = new CmdPrompt("IWNR1833W", new String[]{recoverSiteNames,sessionName}, result.getBaseDate(), 3);
        }
        
        prompts.add(areYouSure);
        
        //here we will determine the session Image, let's assume that the session state becomes target available
        
        SequenceInfo seqH1H2 = null;
        // Default role; the branches below assign it again in every case.
        String prodRole = "H1";
        // A copy rule whose name contains "Single Direction" never reverses direction, so production
        // stays H1. Any other rule moves production to the site opposite the current one.
        if(!realSessInfo.getCopyRules().getName().contains("Single Direction")){
          if(realSessInfo.getProductionRole().equals("H1")){//from H1 to H2
            prodRole = "H2";
            // All copysets are projected as Target Available. For example, 4 copysets with
            // production at H1 and no "Single Direction" rule give prodRole "H2", final flag
            // false, and one PairStateCount("Target Available", 4).
            seqH1H2 = new  SequenceInfo("H1-H2", false, false,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                              new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                              "GMSVC",  false);
          } else { // from H2 to H1
            prodRole = "H1";
            seqH1H2 = new  SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),        
                                              new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                              "GMSVC",  true);   
          }
        } else {// for basic policy, nothing changed
            prodRole = "H1";
            seqH1H2 = new  SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),        
                                              new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                              "GMSVC",  true);
        }        
        
        SequenceInfo[] seqs = new  SequenceInfo[]{seqH1H2};
        
        // The projected state is "Target Available", and the current role is passed alongside the
        // new one so the image holds both.
        sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, prodRole, realSessInfo.getProductionRole());
			}
      //
      //GMSVC ADD-COPYSET
      //
			else if (cmd.equals("AddCopySets")){
			  // AddCopySets never builds an image. It prompts only when production is not H1 and
			  // the session already contains SVC copysets.
			  if(realSessInfo.getProductionRole().equals("H1")){
          // no prompt here
        } else {
          if(realSessInfo.containsSVCCopySets()){
            CmdPrompt areYouSure = new CmdPrompt("IWNR1832E", new String[]{sessionName}, result.getBaseDate(), 2);
            prompts.add(areYouSure);
          }
          
        }         
			}
      //
      //GMSVC ENABLE COPY TO SITE#1
      //
			else if (cmd.equals("Enable Copy to Site 1")){
        
        CmdPrompt areYouSure = null;
        
        // Enabling copy names the target site, here site 1, and passes 3 as the final argument, as
        // all four enable and re-enable branches do.
        areYouSure = new CmdPrompt("IWNR1834W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
        
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for enable-copy-to-site
			}
      //
      //GMSVC ENABLE COPY TO SITE#2
      //
			else if (cmd.equals("Enable Copy to Site 2")){
        
        CmdPrompt areYouSure = null;
        
        areYouSure = new CmdPrompt("IWNR1834W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
        
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for enable-copy-to-site
			}
      //
      //GMSVC RE-ENABLE COPY TO SITE#1
      //
			else if (cmd.equals("Re-enable Copy to Site 1")){
        
        CmdPrompt areYouSure = null;
        
        // Re-enable uses IWNR1835W instead of IWNR1834W and keeps the same arguments.
        areYouSure = new CmdPrompt("IWNR1835W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
        
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for re-enable-copy-to-site
			}
      //
      //GMSVC RE-ENABLE COPY TO SITE#2
      //
			else if (cmd.equals("Re-enable Copy to Site 2")){
        
        CmdPrompt areYouSure = null;
        
        areYouSure = new CmdPrompt("IWNR1835W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
        
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for re-enable-copy-to-site
			}
      // Prompts keep the order they were added in; sessImage is null for the branches without
      // diagrams and for unmatched commands.
      result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
      result.setSessionInfo(sessImage);
    } catch (Exception e) {
      // The exception is swallowed, so callers get no error signal beyond the log and the
      // unchanged result.
      RMLog.log.exception(this,"checkCmd",e);
    }
    // Exit is logged on both the normal and the exception path.
    RMLog.log.exit(this,"checkCmd");
	}
}
