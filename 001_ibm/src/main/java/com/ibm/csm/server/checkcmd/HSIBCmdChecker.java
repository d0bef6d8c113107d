/*
 * Builds confirmation prompts and projected session images for start, stop, terminate and
 * HyperSwap commands on a two-site session whose images are tagged "HSIB". checkCmd reads the
 * session info and two sites from StateMgr and branches on the command text. Then, for every
 * command including unmatched ones, it asks CmdChecker.addPersistentReservePrompt and
 * addNoCopyWarningPrompt to append to the same list. The start branches call isSessionStartable,
 * which checks pair consistency through the session manager and pair repository, to choose between
 * two prompts. Every projected image here uses the state "Defined"; errors are logged and leave
 * the result untouched.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Checker whose projected H1-H2 sequence images carry the "HSIB" tag.
 */
public class HSIBCmdChecker extends CmdChecker {

  /**
   * Fills result with prompts, and for the start and HyperSwap commands a projected image, for cmd
   * on sessionName; the shared CmdChecker prompts are appended last.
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
      // Sites 0 and 1 map to site 1 and site 2, so any other count aborts to the catch block.
      if(sites.length !=2){
         RMLog.log.trace(this,"checkCmd","SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
         throw new Exception("Session should have had 2 sites");
      }
      String site1Names = buildLocationString(sites[0].getLocationNames());
      String site2Names = buildLocationString(sites[1].getLocationNames());
      
      if(cmd.equals("Start H1->H2")){
        
        // Both branches build the same image; only the prompt differs. A session with an
        // inconsistent Target Available pair gets IWNR1825W with just the session name.
        if(!isSessionStartable(sessionName)){
        
           CmdPrompt areYouSure = new CmdPrompt("IWNR1825W", new String[]{sessionName}, result.getBaseDate(), 0);
           prompts.add(areYouSure);
        
           // One H1-H2 sequence with the session's copyset count and no pair counts; the true flag
           // marks the H1-to-H2 direction.
           SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "HSIB",  true)};
           //here we will determine the session Image, let's assume that the session state becomes preparing
           sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs,"H1",realSessInfo.getProductionRole());
           RMLog.log.trace(this,"checkCmd","self built sessinfo:"+sessImage.toString());
        } else {
           // A startable session gets IWNR1800W, naming site 1 then site 2.
           CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0);
           prompts.add(areYouSure);
        
           SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "HSIB",  true)};
           //here we will determine the session Image, let's assume that the session state becomes preparing
           sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs,"H1",realSessInfo.getProductionRole());
           RMLog.log.trace(this,"checkCmd","self built sessinfo:"+sessImage.toString());
        }        
			}
			else if(cmd.equals("Start H2->H1")){
				
        // Same choice as "Start H1->H2"; here the image has a false flag, role "H2", and the
        // session's current shadowing value.
        if(!isSessionStartable(sessionName)){        
            CmdPrompt areYouSure = new CmdPrompt("IWNR1825W", new String[]{sessionName}, result.getBaseDate(), 0);
            prompts.add(areYouSure);
        
            SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "HSIB",  false)};
            //here we will determine the session Image, let's assume that the session state becomes preparing
            sessImage = buildSessionInfoImage(realSessInfo, "Defined", realSessInfo.isShadowing(),seqs,"H2", realSessInfo.getProductionRole());
              
        } else {               
            // Site 2 is named first because production moves to H2.
            CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0);
            prompts.add(areYouSure);
        
            SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, true,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{},
                                                              "HSIB",  false)};
            //here we will determine the session Image, let's assume that the session state becomes preparing
            sessImage = buildSessionInfoImage(realSessInfo, "Defined", realSessInfo.isShadowing(),seqs,"H2", realSessInfo.getProductionRole());
        }
      }
			else if(cmd.equals("Stop")){
				CmdPrompt areYouSure = null;
        // The stop prompt names the production site first, so its order follows the current
        // direction.
        if (realSessInfo.getProductionRole().equals("H1")){//from H1 to H2
          areYouSure = new CmdPrompt("IWNR1801W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
        } else {// from H2 to H1
          areYouSure = new CmdPrompt("IWNR1801W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
        }
        prompts.add(areYouSure);
        sessImage = null; // no path diagram is done for stop
			}
      else if (cmd.equals("Terminate")){
        CmdPrompt areYouSure = null;
        // Same rule as Terminate for GMSVC: IWNR1804W only for a recoverable session that is
        // "Suspended" or "Target Available", otherwise IWNR1805W naming the non-production site.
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
      else if (cmd.equals("HyperSwap")){
        
        CmdPrompt areYouSure = null;
        // HyperSwap moves production to the other site. For example, production H1 gives a prompt
        // naming site 1 then site 2, and an image with role "H2" and flag false.
        if (realSessInfo.getProductionRole().equals("H1")){//from H1 to H2
          areYouSure = new CmdPrompt("IWNR1823W", new String[]{site1Names,site2Names,sessionName}, result.getBaseDate(), 0);
          // The pair count here is a fixed 1 in "Target Available", not the session's copyset
          // count.
          SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, false,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{new PairStateCount("Target Available", 1)},
                                                              "HSIB",  false)};
          sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H2", realSessInfo.getProductionRole());

        } else {// from H2 to H1
          areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names,site1Names,sessionName}, result.getBaseDate(), 0);
          SequenceInfo[] seqs = new  SequenceInfo[]{new  SequenceInfo("H1-H2", false, false,"n/a",0,0, 0, realSessInfo.getNumCopysets(),        
                                                              new PairStateCount[]{new PairStateCount("Target Available", 1)},
                                                              "HSIB",  true)};
          sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H1", realSessInfo.getProductionRole());
        }
        // One prompt is added for either direction.
        prompts.add(areYouSure);

      }
      
      // These run for every command, after any branch prompt, so their prompts always follow it;
      // whether they add anything is decided inside CmdChecker.
      CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
      CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
            
      result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
      result.setSessionInfo(sessImage);
    } catch (Exception e) {
      // A failure here skips setting prompts and image, including the ones appended by the shared
      // checks.
      RMLog.log.exception(this,"checkCmd",e);
    }
    RMLog.log.exit(this,"checkCmd");
	}
  
  /**
  * Checks the pairs in Target Available state in the session when the session
  * itself is Target Available. If all of them are consistent, then the session
  * can be started.
  * @return boolean If true, session can be started
  */
  private boolean isSessionStartable(String sessionName) {
    // Starts as true, so a session that is not in "Target Available" is startable without any pair
    // lookup.
    boolean startAllowed = true;
    // The state is read through CSM's session manager, not the StateMgr that checkCmd uses.
    if(CSM.getSessionMgr().getSessionInfo(sessionName).getState().equals("Target Available"))
    {
        //go through the pairs of the H1-H2 sequence; start is allowed only if they are all consistent
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceAndState(sessionName, "H1-H2", "Target Available");            
        PairLocal[] targetAvailablePairs = pairs.toArray(new PairLocal[pairs.size()]);
        // The loop stops at the first inconsistent pair; an empty collection leaves the answer
        // true.
        for (int i=0;i<targetAvailablePairs.length;i++)
        {
           if(!targetAvailablePairs[i].getIsConsistent())
           {
              startAllowed = false;
              break;
           }
        }
    }
    // The trace is written only when the start is blocked.
    if(!startAllowed) {
        RMLog.log.trace(this, "isSessionStartable()", "In order for the session to be started, pairs will need to be deleted from the session.");
    }
    return startAllowed;
  }

}
