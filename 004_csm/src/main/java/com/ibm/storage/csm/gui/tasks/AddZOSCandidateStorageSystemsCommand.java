/*
 * Sends each candidate to the server's z/OS add call in turn and counts each returned result as a
 * success, warning or error. It then records one combined result built from those counts. Whether
 * the loop finished or threw, a hardware discovery task is queued afterwards.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;

/**
 * This command attempts to add a storage system to z/OS Global Mirror
 */
public class AddZOSCandidateStorageSystemsCommand extends Command {
    /**
     * Identifiers passed to the server one per call, in array order.
     */
    private String[] candidates;
	
	/**
	 * Delay handed to the hardware discovery command queued at the end of doWork.
	 */
	private static final long DISCOVERY_COMMAND_DELAY = 100L;
    
	/**
	 * AddZOSCandidateStorageSystemsCommand constructor
	 */
    public AddZOSCandidateStorageSystemsCommand( String[] _candidates)
    {    
        this.candidates = _candidates;
    }
    
    
    /**
     * Do the work of mapping the storage system
     */
    @Override
    public void doWork()
    {
     logger.entry("doWork");
     
     InternalClient client = getClient();
     
     if (client == null) {
         logger.error("doWork", "Unable to get a valid connection to the CSM Server.");
         return;
     }
     
     ArrayList<CmdResult> resultList = new ArrayList<CmdResult>();
     int numSuccess = 0;
     int numWarning = 0;
     int numError = 0;

     
     ServerMappingResult result = null;
     
     RMCmdResult overAllResult = null;
     
     try {
         
      // The first exception ends the loop. Later candidates are not tried and no combined result
      // is recorded, but discovery is still queued.
      for (int i = 0; i < candidates.length; i++) {
     
         logger.info("doWork()", "Adding candidate " + candidates[i]);

         result = client.getESSMgr().addStorageSystemToZOS(candidates[i]);

         resultList.add(result);
         // result types: 0 success, 1 warning, 2 error
         switch(result.getResultType()){
             case 0: 
                 numSuccess++;
                 break;
             case 1:
                 numWarning++;
                 break;
             case 2:
                 numError++;
                 break;
             default:
                 break;
         }
      }

     // For example, 3 candidates with 3 successes picks the first key, with no per-candidate
     // results attached. 3 errors picks the second key with all 3 results. 2 successes and 1
     // warning falls through to the third key. An empty array gives 0 == 0 and selects the first
     // key.
     if (numSuccess == candidates.length){
         overAllResult = new RMCmdResult("IWNG4012I", new String[0]);
     } else if (numError == candidates.length){
         overAllResult = new RMCmdResult("IWNG4013E", new String[0], 
                 resultList.toArray(new CmdResult[resultList.size()]));
     } else
         overAllResult = new RMCmdResult("IWNG4014W", new String[0],
                 resultList.toArray(new CmdResult[resultList.size()]));
         
     // Reached only when every candidate call returned.
     addResult(overAllResult);
         
        
     } catch( CSMException csme )
     {
         logger.error( "doWork()", "Encountered exception", csme );
         addException( csme );
     } catch( Exception e ) {
         // Exceptions other than CSMException are only logged and are not added to the command's
         // exceptions.
         logger.error( "doWork()", "Encountered exception", e );
     }
     
     // Now raise a discovery command
     CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(DISCOVERY_COMMAND_DELAY));
     
     logger.exit("doWork()");
    }
	
}
