package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.PathBuildException;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.gm.SharedMasterConfig;
import com.ibm.csm.server.session.driver.internal.ResultPackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class for the ESS Global Mirror session. This class is responsible for
 * selecting candidate Master boxes and establishing pathing based on the Master
 * selection criteria.
 **/
public class ESSGMMasterSelector implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are read only by migrateMasterCandidate, which moves them into a
     * MasterCandidate.
     */
    private String masterESS = null; // ess id
    private AsyncPPRCControlPaths controlPaths = new AsyncPPRCControlPaths();
    
    private int masterLSS = 0; 
    private int masterSSID = 0;
    
    private MasterCandidate chosenMaster = null;
    
    private ESSGMDriver gmDriver = null;
    
    // used to hold a reference to the previous master config - ensuring backout 
    // of new master candidate if would result in a xd failure
    private transient MasterCandidate prev_chosenMaster = null;

    /**
     * This is shared with selectors copied from this one. Every path recorded by
     * establishControlPaths is added here.
     */
    public ArrayList pathsToBeDeleted = new ArrayList();
    
    Hashtable missingPaths = new Hashtable();     
	
    transient ESSManager proxy = null;
	
    /**
     * Both tables use the box id as key and value, serving as sets.
     */
    private Hashtable expectedBoxesNotSubs = new Hashtable();    
    private Hashtable boxesAlreadySubs = new Hashtable(); 
    
    // hold onto the essboxes (box -> lss/ssid table) for use by driver
    Hashtable<String, Hashtable<String, String>> gmSrcBoxHash = new Hashtable<String, Hashtable<String, String>>();
	
	/**
	 * properties file keys
	 */
	public static transient String GM_TRUST_CONTROLPATHS = "gm.trustcontrolpaths";
	/**
	 * The full key is this prefix, the gm role, "." and the session name.
	 */
	public static transient String USER_DEFINED_MASTER= "gm.master.";
    public static transient String PROP_ARG_SEPARATOR = ".";
	public static transient int MIN_MASTER_LSS_DEFINED = -1; // no master defined
	public static transient int MAX_MASTER_LSS_DEFINED = 0xFF;
	
    
    /**
     * Constructor
     */
    public ESSGMMasterSelector() {
        super();
    }


    /**
     * Constructor - used when rendering a Master selection from another selection object for the same Driver
     * @param driver            the driver owning this selection
     * @param masterSelector    Source selection object to copy the Master info from 
     */
    public ESSGMMasterSelector(ESSGMDriver driver, ESSGMMasterSelector masterSelector) {
        // The copy shares, not duplicates, the master candidate, the path lists and the box tables
        // of the source selector. Changes made through either selector are visible in both, and
        // boxChosen clearing boxesAlreadySubs affects both.
        super();

        gmDriver = driver;
        
        if (masterSelector != null) {
            chosenMaster = masterSelector.getMasterCandidate();        
            
            prev_chosenMaster = masterSelector.prev_chosenMaster;
            pathsToBeDeleted = masterSelector.pathsToBeDeleted;
            missingPaths = masterSelector.missingPaths;
            proxy = masterSelector.proxy;

            expectedBoxesNotSubs = masterSelector.expectedBoxesNotSubs;    
            boxesAlreadySubs = masterSelector.boxesAlreadySubs; 
            
            gmSrcBoxHash = masterSelector.gmSrcBoxHash;       
            
        }
    }
    
    /**
     * Returns the ESS hardware manager, looking it up if it is not cached yet
     * @return    the ESS hardware manager
     */
    public ESSManager getESSMgr() {
        // proxy is transient, so after deserialization the manager is fetched again on first use.
        if (proxy == null) {
            proxy = CSM.getEssHwMgr();
        }
        return proxy;
    }
    

    /**
     * Determines and sets up the Master connection for the given ESS Global Mirror session (candidate boxes)
     * using the boxes held by this selector.
     * If a Master has already been chosen for the driver and its paths are still valid the new selection will be the same.
     * If there is no Master or it is not valid then a new Master will be selected from the list of candidates.
     *  
     *
     * @param boxesAlreadyMaxMasters  a collection of boxes that we know won't work as Master (already hold the max number of masters)
     * @param resultPack           result set
     * @return true if we were able to select a suitable Master and establish control paths
     */
    public boolean setupMasterConnection(String sessionName, Collection<String> boxesAlreadyMaxMasters,  
            ResultPackage resultPack, ESSGMDriver driver, SharedMasterConfig sharedMasterConfig) {
    	// The box table stored by the last setupMasterConnection or setGmSrcBoxHash is reused.
    	return setupMasterConnection(getGmSrcBoxHash(), sessionName, boxesAlreadyMaxMasters,  
    		    resultPack, driver, sharedMasterConfig);
    }
    
    /**
     * Determines and sets up the Master connection for the given ESS Global Mirror session (candidate boxes).
     * If a Master has already been chosen for the driver and its paths are still valid the new selection will be the same.
     * If there is no Master or it is not valid then a new Master will be selected from the list of candidates.
     *  
     *
     * @param gmSrcBoxHash         the box ids and lss/ssids for the gm session
     * @param boxesAlreadyMaxMasters  a collection of boxes that we know won't work as Master (already hold the max number of masters)
     * @param resultPack           result set
     * @return true if we were able to select a suitable Master and establish control paths
     */
    public boolean setupMasterConnection(Hashtable<String, Hashtable<String, String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters,  
    		ResultPackage resultPack, ESSGMDriver driver) {
    	// With no shared config, masterConfigIsShared is always false in the call.
    	return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, 
    			driver, -1, null);
    }
    
    public boolean setupMasterConnection(Hashtable<String, Hashtable<String, String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters,  
    		ResultPackage resultPack, ESSGMDriver driver, SharedMasterConfig sharedMasterConfig) {
    	return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, 
    			driver, -1, sharedMasterConfig);
    }
    
    public boolean setupMasterConnection(Hashtable<String, Hashtable<String, String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters,  
    		ResultPackage resultPack, ESSGMDriver driver, int oldSessionID) {
    	return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters, resultPack, 
    			driver, oldSessionID, null);
    }
    
    /**
     * Determines and sets up the Master connection for the given ESS Global Mirror session (candidate boxes).
     * If a Master has already been chosen for the driver and its paths are still valid the new selection will be the same.
     * If there is no Master or it is not valid then a new Master will be selected from the list of candidates.
     *  
     *
     * @param gmSrcBoxHash         the box ids and lss/ssids for the gm session
     * @param boxesAlreadyMaxMasters  a collection of boxes that we know won't work as Master (already hold the max number of masters)
     * @param resultPack           result set
     * @return true if we were able to select a suitable Master and establish control paths
     */
    public boolean setupMasterConnection(Hashtable<String, Hashtable<String, String>> gmSrcBoxHash, String sessionName, Collection<String> boxesAlreadyMaxMasters,  
            ResultPackage resultPack, ESSGMDriver driver, int oldSessionID, SharedMasterConfig sharedMasterConfig) {
        RMLog.log.entry(this, "setupMasterConnection ", " ESSs "+ gmSrcBoxHash);
        
        boolean foundMaster = false;

        // It is stored because boxChosen reads it later to pick the default master LSS.
        this.gmSrcBoxHash = gmSrcBoxHash;
        
        gmDriver = driver;
        
        // Two copies of the box list: the potential masters have the excluded boxes removed, while
        // every box stays a target for control paths.
        ArrayList<String> potentialMasterBoxes = new ArrayList<String>(gmSrcBoxHash.keySet());
        ArrayList<String> allGMSourceBoxes = new ArrayList<String>(gmSrcBoxHash.keySet());
        
        MasterCandidate chosenCandidate = null;
        
        boolean keepSameMaster = false;
        boolean masterFromAnotherSession = false;
        
		// xdRelationshipSeq must contain "-"; otherwise indexOf is -1 and substring throws. For
		// example, "A-B" with session "s1" gives gmRole "A" and the key "gm.master.A.s1".
		String gmRole = driver.xdRelationshipSeq.substring(0, driver.xdRelationshipSeq.indexOf("-"));
        String userDefinedMasterString = USER_DEFINED_MASTER+gmRole+"."+sessionName;
        
        RMLog.log.trace(this,"setupMasterConnection", "Search prop file for "+userDefinedMasterString);
    	
        // look up the user defined master in the properties file if it exists
    	String userDefinedMaster = CSMConfiguration.get(userDefinedMasterString, null);
    	RMLog.log.trace(this,"setupMasterConnection", "userDefinedMaster is "+userDefinedMaster);
    	
    	boolean trustcontrolpaths = CSMConfiguration.get(GM_TRUST_CONTROLPATHS, false);
    	RMLog.log.trace(this,"setupMasterConnection", "trustControlPaths = "+trustcontrolpaths);
    	
        ArrayList<MasterCandidate> masterCandidateList = new ArrayList<MasterCandidate>(); 
        
        // A non-zero driver state with no master held is reset to 0. This keeps the
        // state-and-master tests below consistent.
        if (getMasterCandidate() == null && driver.getState() != 0){
        	driver.setState(0);
        }
    
        
        
        boolean masterConfigIsShared = false;
        // Sharing only matters when this selector already holds a master.
        if (getMasterCandidate() != null && sharedMasterConfig != null && sharedMasterConfig.isMasterConfigShared()){
        	masterConfigIsShared = true;
        }

		if(!foundMaster){
			// With one source box there are no subordinates, so no paths are checked.
			if(allGMSourceBoxes.size() == 1){
				// since there is only one gm source box to choose from skip this step
				RMLog.log.trace(this, "setupMasterConnection", "there is only one gm source box so no paths need to be checked");
				foundMaster = true;
				// Precedence matters here: && binds tighter than ||, so this reads as (session
				// running AND a master is held) OR the master config is shared.
				if(driver.getState() != 0 && null != getMasterCandidate() || masterConfigIsShared){
					// the session is still running don't blindly choose a new master 
					keepSameMaster = true;
					chosenCandidate = getMasterCandidate();
					RMLog.log.trace(this, "setupMasterConnection", "the session is still running and we don't need to check control paths...keep the same Master info");
				} else{
					// don't verify this master candidate because there's only one
					chosenCandidate = new MasterCandidate(allGMSourceBoxes.get(0));					
				}				
			} else if(driver.getState() != 0 && null != getMasterCandidate() || masterConfigIsShared) {
        		// a master candidate has already been selected - check its control paths
        		RMLog.log.trace(this, "SetupMasterConnection", "a Master has already been chosen...check control paths for "+getMaster());
        	
	        	chosenCandidate = getMasterCandidate();
	        	// targetBoxPathMap and candidateBoxLSSs are transient, so a deserialized master
	        	// has them null. initialize rebuilds them from the hardware before validation. It
	        	// does not reset chosenControlPaths, which is serialized, so validation can
	        	// compare the previous choice with what is on the hardware now.
	        	chosenCandidate.initialize(getMaster(), allGMSourceBoxes, true);
	        	// The candidate is kept in the list so its hardware results are reported if
	        	// selection fails.
	        	masterCandidateList.add(chosenCandidate); // it's in a list incase no suitable candidate found
	        	
	            if(!chosenCandidate.validateChosenControlPaths()){
	            	
	            	RMLog.log.trace(this, "setupMasterConnection","We were unable to validate the chosen paths");
	            	
	            	if (masterConfigIsShared) {
	            		RMLog.log.trace(this, "setupMasterConnection", "config is shared, setup master connection");
	            		// The nested call passes no shared config, so masterConfigIsShared is
	            		// false there. A shared master is then validated again and terminated only
	            		// if it still fails, rather than being terminated here.
	            		return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters,  
	            		            resultPack, driver);
	            	}

	            	try {
		            	// master in bad state, so terminate it
	            		driver.terminateMaster(RMUtil.getFormattedDate(new Date()), oldSessionID);
	            		// master state has changed so redo master selection
	            		RMLog.log.trace(this, "setupMasterConnection", "Master has terminated so now call setupMasterConnection again to redo the entire Master configuration");
	            		driver.setMasterSelection(this);
	            		return setupMasterConnection(gmSrcBoxHash, sessionName, boxesAlreadyMaxMasters,  
	            		            resultPack, driver);	            		
	            	} catch (ControlException e) {
	            		// foundMaster stays false, so the error branch below reports this
	            		// candidate's results.
	            		RMLog.log.exception(this,"exception terminating master session", e);
	            		// should never get here..but if we did will fall to error at end
	            		foundMaster=false;
	            	}
	            	
	            } else {
	            	keepSameMaster = true;
	            	foundMaster = true;
	            }
        	} else if(userDefinedMaster != null && allGMSourceBoxes.contains(userDefinedMaster)){
        		// a MASTER has been specified in the properties file - validate that it has all subordinate paths to do Global Mirror
        		RMLog.log.trace(this, "setupMasterConnection", "properties file has defined a Master "+userDefinedMaster);
        		        		        		
        		chosenCandidate = new MasterCandidate(userDefinedMaster, allGMSourceBoxes);
				masterCandidateList.add(chosenCandidate); // it's in a list incase no suitable candidate found
					
				// When control paths are trusted, no path is checked or created.
				// chosenControlPaths stays empty, so boxChosen records no control paths and no
				// subordinate boxes.
				if(trustcontrolpaths){
        			foundMaster = true;
				} else if (chosenCandidate.canGetTwoControlPathsToAllOtherBoxes()) {
					RMLog.log.trace(this, "setupMasterConnection", chosenCandidate.getBoxName()+" was able to get 2 control paths to all other boxes - user defined master is valid." );
					foundMaster = true;
				}
				// did not find two paths to every other box, but could find at least one path
				else if(chosenCandidate.getNumberOfConnectedBoxes() == chosenCandidate.getNumberOfSubordinateBoxes()) {
					RMLog.log.trace(this, "setupMasterConnection", chosenCandidate.getBoxName()+" was not able to get 2 control paths for all other boxes - but user defined master can still connect to all boxes." );
					foundMaster = true;
				} else {
					RMLog.log.trace(this, "setupMasterConnection", chosenCandidate.getBoxName()+" could not get connections to all of the boxes");					
				}
        	} else {
        		RMLog.log.trace(this, "setupMasterConnection", "Need to choose a Master out of all the gm src boxes");
        		
        		// A null exclusion list excludes nothing. Excluded boxes still count as
        		// subordinate targets of the other candidates.
        		if (boxesAlreadyMaxMasters != null)
        			potentialMasterBoxes.removeAll(boxesAlreadyMaxMasters);
        		
        		if (potentialMasterBoxes.isEmpty()) {
        			// Every source box already holds the maximum number of masters.
        			resultPack.setAdditionalMsg(new CmdResult("IWNR2731E", new String[0]));        			
        			RMLog.log.exit(this, "setupMasterConnection", "Could not choose master - all source boxes already have max masters on them");
        			return foundMaster;
        		}
        		
        		// add a master candidate for each source box and determine what paths already exist to all other boxes
        		for(String potentialMasterName : potentialMasterBoxes){
        			MasterCandidate candidate = new MasterCandidate(potentialMasterName, allGMSourceBoxes);
        			masterCandidateList.add(candidate);
        		}
        		
        		// sort to put box with most paths that connect to all boxes first
        		MasterCandidateComparator comparator = new MasterCandidateComparator();
        		// Ties in connected boxes put names starting with "2105" last. Other ties keep the
        		// key-set order, because Collections.sort is stable.
        		Collections.sort(masterCandidateList,comparator);
        		     		
        		Iterator<MasterCandidate> masterCandidateIter= masterCandidateList.iterator();
        		
        		// find a master candidate with control paths to all other boxes (most preferred)
        		while(!foundMaster && masterCandidateIter.hasNext()){
        			MasterCandidate candidate = masterCandidateIter.next();
        			RMLog.log.trace(this, "setupMasterConnection", "Checking to see if "+candidate.getBoxName()+" has 2 control paths to all other boxes" );
        			// hasTwoControlPathsToAllOtherBoxes records a chosen path for each box it
        			// passes before stopping at the first failure. A rejected candidate can
        			// therefore keep some entries in chosenControlPaths. Those entries change its
        			// getNumberOfConnectedBoxes result in the next loop and are skipped by
        			// canGetTwoControlPathsToBox.
        			if(candidate.hasTwoControlPathsToAllOtherBoxes()) {
        				RMLog.log.trace(this, "setupMasterConnection", candidate.getBoxName()+" already has control paths to all other boxes - use as master." );
        				foundMaster = true;
        				chosenCandidate = candidate;
        			}        			
        		}
        		/*
        		 * finally loop through the candidates trying to establish control paths
        		 */
        		masterCandidateIter= masterCandidateList.iterator();
        		
        		// could not find a master candidate with control paths to all other boxes
        		// establish additional connections to other sources if only connections to some boxes could have been found
        		while(!foundMaster && masterCandidateIter.hasNext()){
        			MasterCandidate candidate = masterCandidateIter.next();
        			RMLog.log.trace(this, "setupMasterConnection", "Checking to see if "+candidate.getBoxName()+" CAN establish 2 control paths to all other boxes" );        			
        			if(candidate.canGetTwoControlPathsToAllOtherBoxes()){
        				RMLog.log.trace(this, "setupMasterConnection", candidate.getBoxName()+" was able to get 2 control paths to all other boxes - use as master." );        				
        				foundMaster = true;
        				chosenCandidate = candidate;
        			} else if(candidate.getNumberOfConnectedBoxes() == candidate.getNumberOfSubordinateBoxes()){ 
        				RMLog.log.trace(this, "setupMasterConnection", candidate.getBoxName()+" was not able to get 2 control paths for all other boxes - but can still connect to all boxes." );
        				foundMaster = true;
        				chosenCandidate = candidate;
        			} else{
        				// no connections to all subordinates..clean up the paths just established for this candidate
        				candidate.cleanUpControlPaths();        			
					}        			
        		}   		
			}
		}

		if(!foundMaster){
			// no suitable Master could be found
			RMLog.log.error(this, "setupMasterConnection", "No master was found!!!!");
			
			// log all the results from the MasterCandidates so that we have further information on what went wrong
			for(MasterCandidate candidate : masterCandidateList){
				// The results of every candidate tried are passed back, not only the last one's.
				Iterator<CmdResult> candidateResults = candidate.results.iterator();
				while(candidateResults.hasNext()){
					CmdResult result = candidateResults.next();
					resultPack.setAdditionalMsg(result);
				}
			}
			
		} else {
			// With keepSameMaster false, boxChosen also picks the master LSS and SSID. With true,
			// it only rebuilds the control paths and the subordinate box list from
			// chosenControlPaths.
			if(!keepSameMaster) {
				RMLog.log.trace(this, "setupMasterConnection: new Master defined ", chosenCandidate.toString());
				// set the master info - order is important here
				if(masterFromAnotherSession){
					chosenCandidate.boxChosen(resultPack, sessionName, true);					
				} else {
					chosenCandidate.boxChosen(resultPack, sessionName,keepSameMaster);
				}
			}
			else {
				RMLog.log.trace(this, "setupMasterConnection Master is the same as before ", chosenCandidate.toString());
				// refresh the boxes already subs list from the chosen control paths
				chosenCandidate.boxChosen(resultPack, sessionName,keepSameMaster);
			}
		}         
        return foundMaster;
    }
    
    /**
     * @param targetESS
     * @param essBoxes
     * @return true if the control path from the Master was established
     */
    public boolean establishControlPath(String targetESS, Hashtable essBoxes)
    {
        RMLog.log.entry(this, "establishControlPath", " targetESS "+ targetESS);
        int targetLSS = 0;
        int targetSSID = 0;
        boolean pathAdded = false;
	    
	    Hashtable sourceBoxLssSsidTable = (Hashtable)essBoxes.get(targetESS);
	    
    	if (sourceBoxLssSsidTable == null){
    		RMLog.log.trace(this, "establishControlPath ", "No Hashtable entry for "+targetESS);
    		return false;
    	}
    		
	    Collection LSSList = sourceBoxLssSsidTable.keySet();
	    Object[] LSSarray = LSSList.toArray();
	    
	    // pick first LSS in list to be target LSS
	    targetLSS =  Integer.parseInt((String)LSSarray[0]);
	    targetSSID = Integer.parseInt(      (String)sourceBoxLssSsidTable.get(LSSarray[0]));       
	    	    
	    // getMaster() is null and the LSS and SSID are 0 when no master is selected.
	    ESSPathIdentification path = new ESSPathIdentification(getMaster(),getMasterSSID(),getMasterLSS(), targetESS, targetSSID, targetLSS);
	    RMLog.log.trace(this, "establishControlPath ", " path object = "+path);
	     
	    path.setPathType(1);
	        
	    PathFlags flags = new PathFlags(1, new int[]{1, 901});
	    pathAdded = hwPathCmd(path,flags);

    	return pathAdded;
    }
    
    /**
     * Paths from sourceESS to every box in essList are built one target at a time. It returns
     * false at the first target with no usable candidate port, query result or LSS, and paths
     * already made for earlier targets stay in controlPaths and pathsToBeDeleted.
     * queryPathSourceESSTable is updated in place, so per-LSS counts carry across calls that share
     * it.
     */
    public boolean establishControlPaths(String sourceESS, Collection essList, Hashtable essBoxes, AsyncPPRCControlPaths controlPaths, Hashtable queryPathSourceESSTable,  ArrayList groupResults, String sessionName, ESSPathIdentification alreadyEstPath)
    {
        RMLog.log.entry(this, "establishControlPaths", " sourceESS ="+ sourceESS+ " essList ="+essList);
        
	    Hashtable sourceBoxLssSsidTable = new Hashtable();
	    Object[] sourceLSSarray = null;	    
	    Hashtable targetBoxLssSsidTable = new Hashtable();
	    Object[] targetLSSarray = null; 
	    Hashtable sourceLSSObjectTable = new Hashtable();
	    queryPathsData qpData = null;
	    ArrayList ecLSSArrayList = new ArrayList();
	    Object []pathLSSArray = null;
	    ArrayList singlePathConnections = new ArrayList();
	    Object[] ecLSSarray = null;
	    
	    int targetLSS = 0;
	    int targetSSID = 0;
	    int sourceLSS = 0;
	    int sourceSSID = 0;
	    int sourcePortAlreadyUsed = -1;
	    int sourceLSSAlreadyUsed = - 1;
	    int targetPortAlreadyUsed = -1;
	    int targetLSSAlreadyUsed = -1;
	    boolean alreadyHaveOnePath = false;
	    
	    // this path already exists, save it to continue path build
	    if(alreadyEstPath != null){
	    	try {
	   		 	sourcePortAlreadyUsed =	alreadyEstPath.getPathSourcePorts()[0];
	   		 	sourceLSSAlreadyUsed = alreadyEstPath.getSourceLSS();
	   		 	targetPortAlreadyUsed = alreadyEstPath.getPathTargetPorts()[0];
	   		 	targetLSSAlreadyUsed = alreadyEstPath.getTargetLSS();
	   		 	alreadyHaveOnePath = true;
	   		 	RMLog.log.trace(this, "establishControlPaths", "Have this path "+alreadyEstPath.getSourceBoxName()+":"+sourceLSSAlreadyUsed+":"+sourcePortAlreadyUsed+"->"+alreadyEstPath.getTargetBoxName()+":"+targetLSSAlreadyUsed+":"+targetPortAlreadyUsed);
	    	} catch(Exception e){
	    		RMLog.log.exception(this,"exception",e);
	    	}
	    }
	    
	    
	    
	    boolean pathAdded = false;
	    
	    ECMgr ecMgr = CSM.getECMgr();

    	sourceBoxLssSsidTable = (Hashtable)essBoxes.get(sourceESS);
    	
    	if (sourceBoxLssSsidTable != null) {
    		
		    Collection sourceLSSList = sourceBoxLssSsidTable.keySet();
		    sourceLSSarray = sourceLSSList.toArray();
		    
		    RMLog.log.trace(this, "establishControlPaths", "1st sourceLSS "+sourceLSSarray[0]);
		    
	        sourceLSS =  Integer.parseInt((String)sourceLSSarray[0]);
	        
	 	    // The SSID is looked up by Integer.toString of the parsed LSS. A key such as "07"
	 	    // would parse but not be found again.
	 	    sourceSSID = Integer.parseInt(      (String)sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
	    }
	    else {
    		RMLog.log.trace(this, "establishControlPaths", " could not find a sourceBoxLssSsidTable for "+ sourceESS);
	    }
    	
  	    sourceLSSObjectTable = (Hashtable)queryPathSourceESSTable.get(sourceESS);	    
  	    if (sourceLSSObjectTable != null) {
  	    	Collection pathLSSList = sourceLSSObjectTable.keySet();
  	    	pathLSSArray = pathLSSList.toArray();
  	    }
	    
	    Iterator addPath = essList.iterator();
	    while (addPath.hasNext()) {
	    	String targetESS = (String)addPath.next();
	
	    	targetBoxLssSsidTable = (Hashtable)essBoxes.get(targetESS);
	    	
	    	if (targetBoxLssSsidTable == null){
	    		RMLog.log.trace(this, "establishControlPaths ", "***No Hashtable entry for "+targetESS);
	    		return false;
	    	}
	    		
		    Collection targetLSSList = targetBoxLssSsidTable.keySet();
		    targetLSSarray = targetLSSList.toArray();
		    
		    // pick first LSS in list to be target LSS
		    targetLSS =  Integer.parseInt(      (String)targetLSSarray[0]);
		    targetSSID = Integer.parseInt(      (String)targetBoxLssSsidTable.get(targetLSSarray[0]));
		    
		    
	        RMLog.log.trace(this, "establishControlPaths target info", " targetESS="+targetESS+" targetLSS="+targetLSS+" targetSSID="+targetSSID);
		    
	        // should only get one query back from each target, but build loop so can process multiple
	        QueryCandidatePathsResult qcPath = null;
	        String targetWWNN = null;
	        String sourceWWNN = null;
		    try {
		    	Hashtable ecTable = new Hashtable();
		        // The % on both sides matches any element id containing the box id. The last
		        // matching entity's nickname is taken as the WWNN.
		        ecTable.put("elementID", "%"+targetESS+"%");
		        ecTable.put("parentID", "PARENT");
		        ElementCatalogResult dbResult = ecMgr.getElement(ecTable);
		        Element elm = null;
			    if (dbResult.getResultType() == 0) {
				    for (int i = 0; i < dbResult.getEntities().length;i++ ) {
				        elm = (Element)dbResult.getEntities()[i];
				    }
		  		    targetWWNN = elm.getNickname();
				    RMLog.log.trace(this, "establishControlPaths ", " element catalog call worked for  "+targetESS );
			    }
			    else 
				    RMLog.log.trace(this, "establishControlPaths ", " element catalog call failed for  "+targetESS );
			    
		    	
		    	// The same query table is reused; both keys are overwritten, so nothing from the
		    	// target lookup remains.
		    	ecTable.put("elementID", "%"+sourceESS+"%");
		        ecTable.put("parentID", "PARENT");
		        ElementCatalogResult sdbResult = ecMgr.getElement(ecTable);
		        Element selm = null;
			    if (sdbResult.getResultType() == 0) {
				    for (int i = 0; i < sdbResult.getEntities().length;i++ ) {
				        selm = (Element)sdbResult.getEntities()[i];
				    }
		  		    sourceWWNN = selm.getNickname();
				    RMLog.log.trace(this, "establishControlPaths ", " element catalog call worked for  "+sourceESS );
			    }
			    else 
				    RMLog.log.trace(this, "establishControlPaths ", " element catalog call failed for  "+sourceESS );
			    
		        
	    		RMLog.log.trace(this, "establishControlPaths ", " queryCandidatePath , pathtype 1, sourceESS " + sourceESS + ", sourceLSS " +sourceLSS+ ", sourceSSID " + sourceSSID + ", sourceWWNN " + sourceWWNN+ ", targetESS " + targetESS + ", targetLSS " + targetLSS +  ", targetSSID " + targetSSID+", targetWWNN "+targetWWNN);
			    qcPath=getESSMgr().queryCandidatePaths(1, sourceESS, sourceLSS, sourceSSID , sourceWWNN, targetESS, targetLSS,  targetSSID, targetWWNN);
		    } catch (Exception e) {
			    RMLog.log.exception(this,"saveExceptionResults ",e); 
			    return false;
		    }   
			if (qcPath.getResultType() != 0) {	
	    		RMLog.log.trace(this, "establishControlPaths ", " queryCandidatePath failed with "+ qcPath.getMsgKey());
				return false;
	   		} 
			
			ESSPPRCCandidatePath [] candPaths = qcPath.getCandidatePaths();
			for (int i= 0; i< candPaths.length; i++)
			{
				ESSPPRCCandidatePath z = candPaths[i];
	    		RMLog.log.trace(this, "establishControlPaths ", " candidatePaths "+z);
			}

			// With no candidate ports to any one target, this source cannot be master, so no
			// further targets are tried.
			if(candPaths.length == 0){
				RMLog.log.trace(this, "establishControlPaths ", " No candidate paths were returned to target "+targetESS+".  This box "+sourceESS+" can not be master.");
				return false;
			}
			// candidate paths have been found for this source and target ESS
						
			boolean moreSourceLSSs = true;
			boolean abDriverHasLSSs = true;
			boolean builtLSSList = false;
			boolean gotPaths = false;
			int abIndex = 0;
			int ecIndex = 0; 
			// For each target, one source LSS is picked at a time and candidate ports are tried
			// until a path is recorded. ecIndex and abIndex persist across passes, so each picked
			// LSS moves the search forward.
			while(moreSourceLSSs && !gotPaths){				
				boolean haveLSSPathAssAvail = false;
	    		
	    		Hashtable ecTable = new Hashtable();
	    		ElementCatalogResult dbResult = new ElementCatalogResult();
	    		
	    		if(!builtLSSList){
		    		ecTable.put("elementID", "%"+sourceESS+":LSS%");
		    		
					try {
						dbResult = ecMgr.getElement(ecTable);
					} catch (Exception e) {
						RMLog.log.exception(this,"saveExceptionResults ",e);
						return false;
					}
	
			        Element elm = null;
				    if (dbResult.getResultType() == 0) {
					    for (int i = 0; i < dbResult.getEntities().length;i++ ) {
					        elm = (Element)dbResult.getEntities()[i];
					        String elementKey = elm.getInternalName();
					    	// The LSS is the text after the last colon of the internal name. It is
					    	// parsed as decimal below.
					    	int lastColon = elementKey.lastIndexOf(":");
					    	String LSSString= elementKey.substring(lastColon+1, elementKey.length());
					    	ecLSSArrayList.add(LSSString);		
					    }	    	
					    builtLSSList = true;
					    RMLog.log.trace(this, "establishControlPaths ", " element catalog call worked pulling LSSs for "+sourceESS );
				    }
				    else {
					    RMLog.log.trace(this, "establishControlPaths ", " element catalog call failed pulling LSSs for  "+sourceESS );
				    }	
	    		}
   	    		ecLSSarray = ecLSSArrayList.toArray();
	    		
				for(int i = ecIndex; i < ecLSSarray.length; i++){
	    			// look through entire list of lss for this source
					sourceLSS = Integer.parseInt((String)ecLSSarray[i]);
					boolean abLSS = false;
					// LSSs that belong to the session's own table are skipped in this first pass,
					// so other LSSs are preferred for control paths.
					for(int x = 0; x < sourceLSSarray.length; x++){
						int abSourceLSS = Integer.parseInt((String)sourceLSSarray[x]);
						if(sourceLSS == abSourceLSS){
							abLSS = true;
			    			RMLog.log.trace(this, "establishControlPaths ", " skipping AB LSS for sourceESS "+sourceESS+" LSS #"+sourceLSS ); 
						}
					}
					if(abLSS == true)
						continue; // go to the next lss in the list
					
					ecIndex++;
					if(sourceLSSObjectTable == null || !sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
	    			{
						//  no object on the table for this lss - okay to use
						RMLog.log.trace(this, "establishControlPaths ", " no path object for  "+sourceESS+" LSS "+sourceLSS +". LSS pulled from EC, will attempt to use it.");
	    				haveLSSPathAssAvail = true;
	    				break; // exit for loop and begin establishing paths on this LSS
	    			} else {
		    			qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS));
		    			
		    			//  is there still room to add paths?
		    			if(qpData.pathObjects.size() < 4 && qpData.totalNumPaths < 7){
		    				RMLog.log.trace(this, "establishControlPaths ", " path object found for  "+sourceESS+" LSS "+sourceLSS+". LSS pulled from EC, will attempt to use it." );    				
		    				haveLSSPathAssAvail = true;
		    				break; // exit for loop and begin establishing paths on this path object
		    			}		    				    			
	    			} 
				}
				
				if(haveLSSPathAssAvail == false){
					// none found on EC list - check AB list for appropriate object
					for(int i=abIndex; i < sourceLSSarray.length; i++){
						sourceLSS = Integer.parseInt((String)sourceLSSarray[i]);

						 // but look to see if an object already exists for this lss
		    			if(sourceLSSObjectTable == null || !sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
		    			{
		    				// no object on the table for this lss - try next LSS
		    				RMLog.log.trace(this, "establishControlPaths ", " expected path object not found on LSSObjectTable for "+sourceESS+" LSS "+sourceLSS );
		    				abIndex++;
		    				// A session LSS with nothing recorded yet is taken, and it is the last
		    				// LSS tried for this target.
		    				if (sourceBoxLssSsidTable!=null && sourceBoxLssSsidTable.containsKey(Integer.toString(sourceLSS)))
		    				{
		    					sourceSSID = Integer.parseInt((String)sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
				    			haveLSSPathAssAvail = true;
				    			moreSourceLSSs = false;
		    					break; // break from source LSS for loop becuase only 1 to try and we have not established paths on it yet
		    				}
		    			} else{
			    			qpData = (queryPathsData) sourceLSSObjectTable.get(Integer.toString(sourceLSS));
			    			abIndex++;
			    			RMLog.log.trace(this, "establishControlPaths ", "checking AB counts qpData.pathObjects.size()"+qpData.pathObjects.size()+" qpData.totalNumPaths "+qpData.totalNumPaths + " LSS "+sourceLSS );
			    			
			    			// does the list already have both paths on it?
			    			if(qpData.pathObjects.size() < 2 && qpData.totalNumPaths < 5){
			    				// not full okay to use
			    				
			    				if (sourceBoxLssSsidTable!=null && sourceBoxLssSsidTable.containsKey(Integer.toString(sourceLSS)))
			    				{
			    					sourceSSID = Integer.parseInt((String)sourceBoxLssSsidTable.get(Integer.toString(sourceLSS)));
					    			haveLSSPathAssAvail = true;
					    			RMLog.log.trace(this, "establishControlPaths ", "have AB lss available "+ sourceESS+" LSS "+sourceLSS );
			    					break;
			    				}
			    				else {
				    				RMLog.log.trace(this, "establishControlPaths ", " expected LSS not found on AB hash table for "+sourceESS+" LSS "+sourceLSS );
			    				}
			    			}
		    			}
					}
				}
				
				// Running out of LSSs for one target fails the whole call.
				if(haveLSSPathAssAvail == false){
	    			// no more possible LSSs to process
					RMLog.log.trace(this, "establishControlPaths ", " no more LSSs to try for this source  "+sourceESS );
					return false;
	    		}
				
	    		// lss still open okay to establish paths
				    			
				RMLog.log.trace(this, "establishControlPaths ", "about to query SSID: sourceESS  "+sourceESS+" LSS converted to hex "+Integer.toHexString(sourceLSS));
				
				// The element id needs two-digit uppercase hex: LSS 10 becomes "0A" and 255
				// becomes "FF".
				String lssStr = Integer.toHexString(sourceLSS).toUpperCase();
				if (lssStr.length() == 1)
					lssStr = "0"+ lssStr;
				
				// always need to query for the SSID if there is no existing object or object is not full
				ecTable.put("elementID", "%:"+sourceESS+":LSS:%" + lssStr);
				
				try {
					dbResult = ecMgr.getElement(ecTable);
				} catch (Exception e) {
					RMLog.log.exception(this,"saveExceptionResults ",e);
					return false;
				}

		        Element elm = null;
			    if (dbResult.getResultType() == 0) {
	
				    for (int i = 0; i < dbResult.getEntities().length;i++ ) {
				        elm = (Element)dbResult.getEntities()[i];
				    }
			    }
			    else {
				    RMLog.log.trace(this, "establishControlPaths ", " element catalog call failed for   sourceESS "+sourceESS +" sourceLSS "+sourceLSS+ " targetESS "+targetESS +" SSID attempt." );
				    break;
			    }
			    
			    if (elm == null){
				    RMLog.log.trace(this, "establishControlPaths ", " ERROR*** elm is NULL, for some reason we could not get this SSID from the element catalog");
				    return false;				    	
			    }
			    
			    RMLog.log.trace(this, "establishControlPaths ", " elm.getNickname() "+ elm.getNickname());
			    
			    // The SSID comes from the LSS element's nickname, parsed as decimal. It replaces
			    // any SSID taken from the session table.
			    sourceSSID =  Integer.parseInt(elm.getNickname());
			    
			    RMLog.log.trace(this, "establishControlPaths ", " element catalog call worked for   sourceESS "+sourceESS  +" sourceLSS "+sourceLSS+" pulled SSID "+sourceSSID+ " targetESS "+targetESS );
			    
			    int[] sourcePort = new int[1];
	            int[] targetPort = new int[1];
	            boolean[] autoGenPort = new boolean[1];
	            int[] sourcePorts = new int[2];
	            int[] targetPorts = new int[2];
	            boolean[] autoGenPorts = new boolean[2];
	            
	            int workingPath = -1;
	            boolean allPortsFailed = false;
	            
	            // The first pass finds the first candidate port pair that can be established
	            // alone, skipping the pair already in use by alreadyEstPath.
	            for(int i=0;i< candPaths.length;i++)
				{
	            	sourcePort[0] = candPaths[i].getSourcePort();
					targetPort[0] = candPaths[i].getTargetPort();
					autoGenPort[0] = true;
					
					if(alreadyHaveOnePath && (sourcePort[0] == sourcePortAlreadyUsed && targetPort[0] == targetPortAlreadyUsed)){
						// the previously established path is already in use
						// no need to try to establish this same path again.
						continue;
					}
			        ESSPathIdentification path = new ESSPathIdentification(sourceESS, sourceSSID, sourceLSS, targetESS, targetSSID, targetLSS, sourcePort, targetPort, autoGenPort);
			        
			        path.setPathType(1);
			        path.setSourceWWNN(sourceWWNN);
			        path.setTargetWWNN(targetWWNN);
	
			        PathFlags flags = new PathFlags(1, new int[]{1, 901});
			        pathAdded = hwPathCmd(path, flags);	  
			        
			        if(pathAdded){
			        	workingPath = i;
			        	RMLog.log.trace(this, "establishControlPaths ", " path added call worked for  "+path.toString());			        	

						// No later candidate exists to pair with. With 3 candidates working at
						// index 2, the single path is kept and recorded.
						if(workingPath+1 >= candPaths.length){
				        	// there are no other ports available to get paths on...keep the single path
							RMLog.log.trace(this, "establishControlPaths ", " got one..no other ports are available." );
							gotPaths = true;
						
							if(sourceLSSObjectTable == null){
								sourceLSSObjectTable = new Hashtable();
							}
							if(!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
							{
								qpData = new queryPathsData();
							} else {
								qpData = (queryPathsData)sourceLSSObjectTable.get(Integer.toString(sourceLSS));
							}
				    		qpData.totalNumPaths+= path.getNumberOfPaths();
			    			qpData.pathObjects.add(path);
			    			sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
									    			
							queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);						
						
							controlPaths.addControlPath(path);
							pathsToBeDeleted.add(path);
						}
						
			        	break; // do not try anymore candidate paths
			        }
				}
	            
	            if(workingPath == -1){
	            	allPortsFailed = true;
		        	RMLog.log.trace(this, "establishControlPaths ", " all ports failed for source LSS  "+sourceLSS +" targetLSS "+targetLSS);
		        } else if(!alreadyHaveOnePath){
		        
			        // The working port is paired with each later candidate as one two-port path.
			        // gotPaths is set before the attempt and cleared if it fails.
			        for(int i=workingPath+1; i < candPaths.length; i++){
			        	gotPaths = true; // turn false if path add fails
			        	RMLog.log.trace(this, "establishControlPaths ", " got one..trying to re-establish with two paths" );
				        	
			        	sourcePorts[0] = candPaths[workingPath].getSourcePort();
						targetPorts[0] = candPaths[workingPath].getTargetPort();
						autoGenPorts[0] = true;
						
						sourcePorts[1] = candPaths[i].getSourcePort();
						targetPorts[1] = candPaths[i].getTargetPort();
						autoGenPorts[1] = true;
						
				        ESSPathIdentification path = new ESSPathIdentification(sourceESS, sourceSSID, sourceLSS, targetESS, targetSSID, targetLSS, sourcePorts, targetPorts, autoGenPorts);
				        
				        path.setPathType(1);
				        path.setSourceWWNN(sourceWWNN);
				        path.setTargetWWNN(targetWWNN);
		
				        PathFlags flags = new PathFlags(1, new int[]{1, 901});
				        pathAdded = hwPathCmd(path, flags);
				        if(pathAdded){
				        	RMLog.log.trace(this, "establishControlPaths ", " 2 paths added call worked for  "+path.toString());
				        	// map is established with two paths and both are good
				        	// update maps 
				        	if(sourceLSSObjectTable == null){
				        		sourceLSSObjectTable = new Hashtable();
				        	}
				        	if(!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
				        	{
				        		qpData = new queryPathsData();
				        	} else {
							qpData = (queryPathsData)sourceLSSObjectTable.get(Integer.toString(sourceLSS));
				        	}
				        	qpData.totalNumPaths+= path.getNumberOfPaths();
				        	qpData.pathObjects.add(path);
				        	sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
									    			
				            queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
				    			
				            controlPaths.addControlPath(path);
				    			
				            // add to the cleanup list
				            pathsToBeDeleted.add(path);
				            break;				        	
				        }
				        
				        // paths didn't get established
				        RMLog.log.trace(this, "establishControlPaths ", " 2 paths call FAILED for  "+path.toString());
				        gotPaths=false;
			        }// for loop
		        } else{
		        	// establish paths for two routes: the new candidate path and the already defined path
		        	
		        	RMLog.log.trace(this, "establishControlPaths ", " got one..try adding in the one we already had");
		        	sourcePorts[0] = candPaths[workingPath].getSourcePort();
					targetPorts[0] = candPaths[workingPath].getTargetPort();
					autoGenPorts[0] = true;
					
					sourcePorts[1] = sourcePortAlreadyUsed;
					targetPorts[1] = targetPortAlreadyUsed;
					
					// have to check whether the already established path was also autogenerated
					//  otherwise the user defined path will get overwritten by the autogeneration
					
					RMLog.log.trace(this, "establishControlPaths ", " s->t: "+sourceLSS+"->"+targetLSS+"  already: "+sourceLSSAlreadyUsed+"->"+targetLSSAlreadyUsed);
					
					if(sourceLSS == sourceLSSAlreadyUsed && targetLSS == targetLSSAlreadyUsed){
						autoGenPorts[1] = false;
						RMLog.log.trace(this, "establishControlPaths ", " NOT Autogen");
					} else {
						autoGenPorts[1] = true;
						RMLog.log.trace(this, "establishControlPaths ", " Autogen");
					}
										
					ESSPathIdentification path = new ESSPathIdentification(sourceESS, sourceSSID, sourceLSS, targetESS, targetSSID, targetLSS, sourcePorts, targetPorts, autoGenPorts);		
        
					path.setPathType(1);
			        path.setSourceWWNN(sourceWWNN);
			        path.setTargetWWNN(targetWWNN);
	
			        PathFlags flags = new PathFlags(1, new int[]{1, 901});
			        pathAdded = hwPathCmd(path, flags);  
	
			        if(pathAdded){
			        	gotPaths = true; // when got all the paths stop looking
			        	RMLog.log.trace(this, "establishControlPaths ", " got two paths including original path  "+path.toString());
			        	// map is established with two paths and both are good
			        	// update maps 
			        	if(sourceLSSObjectTable == null){
			        		sourceLSSObjectTable = new Hashtable();
			        	}
			        	if(!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
			        	{
			        		qpData = new queryPathsData();
			        	} else {
						qpData = (queryPathsData)sourceLSSObjectTable.get(Integer.toString(sourceLSS));
			        	}
			        	qpData.totalNumPaths+= path.getNumberOfPaths();
			        	qpData.pathObjects.add(path);
			        	sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
								    			
			            queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
			    			
			            controlPaths.addControlPath(path);
			    			
			            // add to the cleanup list
			            pathsToBeDeleted.add(path);
			            break;			        	
			        } else {
				        RMLog.log.trace(this, "establishControlPaths ", " 2 paths call FAILED for  "+path.toString());
			        }
		        }// else
	            
	            // no 2 paths yet: try one more time to establish a single path to this target LSS
	            // using the path we already had
		        if(!gotPaths && alreadyHaveOnePath){
		        	RMLog.log.trace(this, "establishControlPaths ", " trying to re-establish single path");
		        	
		        	sourcePort[0] = sourcePortAlreadyUsed;
					targetPort[0] = targetPortAlreadyUsed;
					
					// autogen flag has to be set accordingly, since lss was looked up this time
					if(sourceLSS == sourceLSSAlreadyUsed && targetLSS == targetLSSAlreadyUsed){
						autoGenPort[0] = false;
					} else {
						autoGenPort[0] = true;
					}
		        	
			        ESSPathIdentification path = new ESSPathIdentification(sourceESS, sourceSSID, sourceLSS, targetESS, targetSSID, targetLSS, sourcePort, targetPort, autoGenPort);
			        
			        path.setPathType(1);
			        path.setSourceWWNN(sourceWWNN);
			        path.setTargetWWNN(targetWWNN);
	
			        PathFlags flags = new PathFlags(1, new int[]{1, 901});
			        pathAdded = hwPathCmd(path, flags);  
	
			        if(pathAdded == false){
			        	allPortsFailed = true;
			        } else{
			        	// path was re-established...continue
			        	RMLog.log.trace(this, "establishControlPaths ", " re-added 1 path worked for  "+path.toString());
			        	if(sourceLSSObjectTable == null){
			        		sourceLSSObjectTable = new Hashtable();
			        	}
			        	if(!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
			        	{
			        		qpData = new queryPathsData();
			        	} else {
						qpData = (queryPathsData)sourceLSSObjectTable.get(Integer.toString(sourceLSS));
			        	}
			        	qpData.totalNumPaths+= path.getNumberOfPaths();
			        	qpData.pathObjects.add(path);
			        	sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
									    			
			            queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
			    			
			            controlPaths.addControlPath(path);
			    			
			            // add to the cleanup list
			            pathsToBeDeleted.add(path);
			            singlePathConnections.add(path);
			            
				        break;
			        }			        	
			        
		        }
	            
		        // re-establish a single path on the port that worked
		        if(!gotPaths && !allPortsFailed){
		        	RMLog.log.trace(this, "establishControlPaths ", " trying to re-establish single path");
		        	
		        	sourcePort[0] = candPaths[workingPath].getSourcePort();
					targetPort[0] = candPaths[workingPath].getTargetPort();
					autoGenPort[0] = true;
		        	
			        ESSPathIdentification path = new ESSPathIdentification(sourceESS, sourceSSID, sourceLSS, targetESS, targetSSID, targetLSS, sourcePort, targetPort, autoGenPort);
			        
			        path.setPathType(1);
			        path.setSourceWWNN(sourceWWNN);
			        path.setTargetWWNN(targetWWNN);
	
			        PathFlags flags = new PathFlags(1, new int[]{1, 901});
			        pathAdded = hwPathCmd(path, flags);  
	
			        if(pathAdded == false){
			        	allPortsFailed = true;
			        	continue;
			        }
			        
        			gotPaths = true;
			        RMLog.log.trace(this, "establishControlPaths ", " re-added path worked for  "+path.toString());
	        	
			        if(sourceLSSObjectTable == null){
			        	sourceLSSObjectTable = new Hashtable();
			        }
			        if(!sourceLSSObjectTable.containsKey(Integer.toString(sourceLSS)))
			        {
			        	qpData = new queryPathsData();
			        } else {
			        	qpData = (queryPathsData)sourceLSSObjectTable.get(Integer.toString(sourceLSS));
			        }
			        qpData.totalNumPaths+= path.getNumberOfPaths();
			        qpData.pathObjects.add(path);
			        sourceLSSObjectTable.put(Integer.toString(sourceLSS), qpData);
							    			
			        queryPathSourceESSTable.put(sourceESS, sourceLSSObjectTable);
			    			
			        controlPaths.addControlPath(path);
			    			
			        // add to the cleanup list
			        pathsToBeDeleted.add(path);
			        
			        singlePathConnections.add(path);
			        
		        	break;
		        }
			 }//while moreSourceLSSs - have established paths for this source and target
		}// go to next target ESS
    	
	    //for each one path connection create a warning message
	    for(int i=0; i < singlePathConnections.size();i++){
	        RMLog.log.trace(this, "establishControlPaths ", "warning one control path 2727W set for  "+ ((ESSPathIdentification)singlePathConnections.get(i)).toString());
			groupResults.add(ESSGMDriver.messageCreate("IWNR2727W", new String[]{sessionName, ((ESSPathIdentification)singlePathConnections.get(i)).toString()}));	        	
	    }
    	return true;
    }

   
    
    /**
	 * Created to call hardware path command for all the places where establishing
	 * a control path is done.
	 * @param path
	 * @param flags
	 * @return true if the path command succeeded
	 */
	private boolean hwPathCmd(ESSPathIdentification path, PathFlags flags) {
		RMLog.log.entry(this, "hwPathCmd", " path"+ path.getPathString());
		// Issues one path command with the given flags and reports only whether it succeeded.
		CommandResult result = null;
		boolean pathAdded = false;
		
		RMLog.log.trace(this, "hwPathCmd","about to issue path command with  flags "+flags);

    	result = getESSMgr().pathCommand(flags,path);	
    	
		RMLog.log.trace(this, "hwPathCmd", "", 
				new String[]{"MsgKey :           "+ result.getMsgKey(),
				"ICAT return code : " + result.getCommandReturnCode()});
		
		// Only result type 0 counts as success; the failure message key is only logged.
		if(result.getResultType() != 0){
	    	RMLog.log.trace(this, "hwPathCmd", " failed with"+result.getMsgKey());
		} else{
			pathAdded = true;
	    }
		return pathAdded;
	}
    
	/**
	 * Per source LSS: the path objects recorded from it, and the running sum of their
	 * getNumberOfPaths values. The reuse limits above are checked against these.
	 */
	class queryPathsData{
		int totalNumPaths = 0;
		ArrayList pathObjects = new ArrayList();
	}
	
	class preallocatedControlPaths{
		ArrayList pathObjects = new ArrayList();		
	}
	
	/**
	 * Updates the current Master Selection configuration
	 * 
	 * @param master    new Master Candidate config
	 */
	public void setMaster(MasterCandidate master) {
		RMLog.log.entry(this, "setMaster", "Master info is being modified");
		
		// The current master is saved before it is replaced. A second setMaster overwrites that
		// saved value, so only one step can be undone.
		storeMasterConfig();
		
		// set the attributes of the candidate master as the current master
		chosenMaster = master;
		
		RMLog.log.exit(this, "setMaster", "new Master config: "+toString());
	}
	
	/* 
	 * Stores the previous Master Selection config in case we need to restore
	 */
	private void storeMasterConfig() {
		RMLog.log.entry(this, "storeMasterConfig", "storing previous master configuration before setting new one");
		
		RMLog.log.trace(this, "storeMasterConfig", "old Master config: "+toString());
		
		prev_chosenMaster =  getMasterCandidate();		
		RMLog.log.exit(this, "storeMasterConfig");
	}

    /*
     * Restores the previous Master Selection config
     */
    public void restoreMasterConfig() {
        RMLog.log.entry(this, "restoreMasterConfig", "restoring the previous master configuration");
        
        // This is a one-level undo. It clears the saved value, so a second restore without a new
        // setMaster sets chosenMaster to null. prev_chosenMaster is transient, so after
        // deserialization a restore also yields null.
        chosenMaster = prev_chosenMaster;
        prev_chosenMaster = null;

        RMLog.log.exit(this, "restoreMasterConfig");
    }
	
	/**
	 * Returns the currently selected Master Candidate, null if none has been chosen
	 * @return    MasterCandidate info
	 */
	public MasterCandidate getMasterCandidate() {
		return chosenMaster;
	}
	
	/**
	 * Clears the currently selected Master Candidate
	 */
	public void clearMasterCandidate() {
		chosenMaster = null;
	}
	
	/**
	 * Returns the ESS box id of the currently selected Master
	 * @return   Id of the Master box
	 */
	public String getMaster() {
		if (getMasterCandidate() == null)
			return null;
		
		return getMasterCandidate().getBoxName();
	}
	
	/**
	 * this method should be called whenever saved session info is
     * to be restored. 
     * It will migrate an existing master to a MasterCandidate.
     * 
	 * @return true if the masterESS String field is filled in
	 */
	public boolean migrateMasterCandidate() {

		RMLog.log.entry(this, "migrateMasterCandidate","check if migration necessary");
		boolean migrationNecessary = false;
		
		// After migration masterESS is null, so later calls return false and leave chosenMaster
		// alone. masterLSS and masterSSID are not cleared.
		if(masterESS != null){
			RMLog.log.trace(this, "migrateMasterCandidate", "Old master box field is filled in so migrate over to the new MasterCandidate");
			chosenMaster = new MasterCandidate(masterESS, masterLSS, masterSSID, controlPaths);
			masterESS = null;
			controlPaths = null;
			
			migrationNecessary = true;
		}
		RMLog.log.exit(this, "migrateMasterCandidate","migration necessary = "+migrationNecessary);
		return migrationNecessary;
	}
	
	/**
	 * Returns the control paths to the Master Candidate
	 * 
	 * @return Control paths to the Master Candidate from other boxes in the session
	 */
	public AsyncPPRCControlPaths getControlPaths() {
		if (getMasterCandidate() != null)
			return getMasterCandidate().getControlPaths();
		
		// Without a master this is a new empty object each time; changes to it are not kept.
		return new AsyncPPRCControlPaths();
	}
	
	/**
	 * Returns the lss on the Master that represents the LSS it will express in the control paths
	 * 
	 * @return   LSS number
	 */
	public int getMasterLSS() {
		if (getMasterCandidate() != null)
			return getMasterCandidate().getMasterLSS();
		
		// 0 is returned both for no master and for a master whose LSS is 0.
		return 0;
	}
	
	
/**
    * Returns the ssid on the Master for the LSS it will express in the control path
    * 
    * @return   SSID number
    */
	public int getMasterSSID() {
		if (getMasterCandidate() != null)
			return getMasterCandidate().getMasterSSID();
		
		return 0;
	}
	
	/**
	 * Builds the list of boxes that are expected in the session but are not subordinates
	 * @param drivers
	 */
	public void setBoxNotSubsList(Collection drivers)
	{
        // Each entry must be a DriverLocal whose getCgInfo is an ESSBaseDriver. The result
        // reflects boxesAlreadySubs as left by the last boxChosen.
        expectedBoxesNotSubs = new Hashtable(); 
        ESSBaseDriver dlbase;

        Iterator drivIt  = drivers.iterator();

        while (drivIt.hasNext())
        {
            DriverLocal dl = (DriverLocal)drivIt.next();
            dlbase =  (ESSBaseDriver)dl.getCgInfo();
            RMLog.log.trace(this, "setBoxNotSubsList","checking box "+dlbase.sourceBox);
            
            if (!(boxesAlreadySubs.get(dlbase.sourceBox) != null || dlbase.sourceBox.equals(getMaster())))
            {
            	RMLog.log.trace(this, "setBoxNotSubsList","box was not a subordinate - add to list");
                expectedBoxesNotSubs.put(dlbase.sourceBox,dlbase.sourceBox);

            }
        }
	}
	
	public Hashtable getExpectedBoxesNotSubs(){
		return expectedBoxesNotSubs;
	}
	
    /**
     * Looks up the box element in the element catalog
     * @return the box element, null if none was found
     */
    public Element getBoxElement(String boxName){
		Hashtable ecTable = new Hashtable();
        Element boxElement = null;
        
        // The % on both sides can match more than one box. The first returned entity wins, and
        // null is returned on failure or no match.
        ecTable.put("elementID", "%"+boxName+"%");
        ecTable.put("parentID", "PARENT");
        
        ElementCatalogResult dbResult = CSM.getECMgr().getElement(ecTable);
        
        if(dbResult.getResultType() == 0){
        	
        	if(dbResult.getEntities().length > 0)
        		boxElement = (Element)dbResult.getEntities()[0];
        	
           	RMLog.log.trace(this, "getBoxElement ", " retrieved the box Element");
        } else {
        	RMLog.log.trace(this, "getBoxElement ", " unable to retrieve box Element for "+boxName);
        }
        return boxElement;
    }

	
	/**
	 * Inner class for holding information on a Master candidate.
	 * Once a Candidate is chosen, it becomes the Master Selection.
	 * 
	 */
	public class MasterCandidate implements Serializable {
		/**
		 * This is a non-static inner class. Serializing a candidate also serializes the enclosing
		 * selector, and its methods read and write the selector's state (gmSrcBoxHash,
		 * boxesAlreadySubs, setMaster). Field initializers are not re-run on deserialization, so
		 * the transient fields below are null afterwards.
		 */
		static final long serialVersionUID = 1689611852108355036L;

		private String boxName = null;
		private int masterLSS = 0; 
	    private int masterSSID = 0;
	    private AsyncPPRCControlPaths controlPaths = new AsyncPPRCControlPaths();
	    
	    // result objects returned from checking control paths with hardware
	    // if the Master checking process fails, XD will return these error messages
	    // this only gets populated if there is a failure
	    transient ArrayList<CmdResult> results = new ArrayList<CmdResult>(); 
	    
	    // list of target boxes and paths to them from this candidate
	    // key = box name value ArrayList of control paths to that box  (0 size if no paths currently)
	    private transient Hashtable targetBoxPathMap = new Hashtable();
	    
	    // cache the element catalog info for the Master Candidate
	    transient Element candidateBoxElement = null;
    	transient Element[] candidateBoxLSSs = null;	
	    
	    // keeps track of what paths were chosen to ensure they remain valid  
	    //key target box name, value = the chosen master control path object
	    private Hashtable chosenControlPaths = new Hashtable();
	    
	    // these are the paths that were established during this iteration of the
	    // Master selection process which are to be cleaned up on failure
	    private ArrayList pathsToCleanUp = new ArrayList();

	    
	    /**
	     * Constructor
	     * 
	     * @param boxName
	     */
	    public MasterCandidate(String boxName, Collection boxes) {
	    	// The candidate box is excluded from its own targets.
	    	RMLog.log.entry(this,"MasterCandidate()","creating MasterCandidate for "+boxName);
	    	initialize(boxName, boxes, true);
	    }
	    
	    /**
	     * Constructor for a Master that will not have subordinates
	     * @param boxName
	     */
	    public MasterCandidate(String boxName) {
	    	// With no targets, the path map and chosen paths stay empty.
	    	// hasTwoControlPathsToAllOtherBoxes and validateChosenControlPaths return true for it,
	    	// and boxChosen records no subordinates.
	    	RMLog.log.entry(this,"MasterCandidate()","creating MasterCandidate for "+boxName+" which will not have subordinates");
	    	setBoxName(boxName);
	    }
	    
	    /**
	     * A candidate built this way has no chosen control paths. validateChosenControlPaths on it
	     * returns false unless it has no targets.
	     */
	    public MasterCandidate(String boxName, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPaths) {
	    	setBoxName(boxName);
	    	setMasterLSS(masterLSS);
	    	setMasterSSID(masterSSID);
	    	setControlPaths(controlPaths);
	    }
	    
	    
	    /**
	     * The copy shares the source's AsyncPPRCControlPaths object. chosenControlPaths and the
	     * transient lookup data are not copied.
	     */
	    public MasterCandidate(MasterCandidate mc) {
	    	setBoxName(mc.getBoxName());
	    	setMasterLSS(mc.getMasterLSS());
	    	setMasterSSID(mc.getMasterSSID());
	    	setControlPaths(mc.getControlPaths());
	    }
	    
	    
	    public void initialize(String sourceBoxName, Collection boxes, boolean excludeSourceFromTargets){
	    	
	    	setBoxName(sourceBoxName);
	    	candidateBoxElement = getBoxElement(getBoxName());
	    	
	    	// get the LSSs for the candidate box from Element catalog
	    	Hashtable masterCandidateLSSQuery = new Hashtable();
	    	
	    	// The box must exist in the element catalog; its children are taken as its LSS
	    	// elements.
	    	masterCandidateLSSQuery.put("parentID", candidateBoxElement.getElementID());
	    	ElementCatalogResult dbResult = CSM.getECMgr().getElement(masterCandidateLSSQuery);
	        
	        if (dbResult.getResultType() == 0) {
	        	candidateBoxLSSs = (Element[])dbResult.getEntities();
	        } else {
	        	RMLog.log.trace(this, "initialize","could not get the Master lss list");
	        }
	    	
	    	// initialize the target box hash table
	    	targetBoxPathMap = new Hashtable();
	    	
	    	Iterator boxIterator = boxes.iterator();
	    	while(boxIterator.hasNext()) {
	    		String targetBoxName = (String)boxIterator.next();
	    		// Names that differ only in case are treated as the candidate itself and left out
	    		// of the targets.
	    		if (excludeSourceFromTargets && boxName.equalsIgnoreCase(targetBoxName)){
	    			continue;
	    		}
	    		
	    		targetBoxPathMap.put(targetBoxName, new ArrayList());
	    	}
	    		    	
	    	// iterate through paths to see which ones go to which of the target boxes
	    	RMLog.log.trace(this, "initialize", "begin querying paths for sourceBox "+sourceBoxName+" *************************************************");
	    	ESSPathStateResult pathQueryResult = getESSMgr().queryAllPaths(sourceBoxName);
	    	RMLog.log.trace(this, "initialize", "end querying paths for sourceBox "+sourceBoxName+" ****************************************************");
	    			    	
	    	ESSPathIdentification[] paths = pathQueryResult.getThePaths();
			// An error is recorded only when the query both failed and returned no paths. Paths
			// returned together with a failure result are still used.
			if(paths.length == 0 && pathQueryResult.getResultType()!=0){
				RMLog.log.error(this,"initialize", pathQueryResult.toString());
				results.add(new CmdResult("IWNR2706E", new String[]{pathQueryResult.getMsgKey(), getBoxName()}));
			}

			RMLog.log.trace(this, "initialize","Found "+paths.length+" paths on "+sourceBoxName);
			for(int i=0; i < paths.length; i++){			
				// Paths to boxes outside the session, and paths whose every path is in error, are
				// ignored.
				ArrayList pathList = (ArrayList)targetBoxPathMap.get(paths[i].getTargetBoxName());
				// place the paths into the map for each target box
				// for now only care about paths to subordinates
				if(pathList != null){
					if(paths[i].getNumberOfErrorPaths() == paths[i].getNumberOfPaths())				 
						RMLog.log.trace(this, "initialize", "All paths were in an error state...not adding to the targetBoxPahtMap");
		            else {
		            	RMLog.log.trace(this, "intialize", "Adding path to targetBoxPathMap: Source box "+paths[i].getSourceBoxName()+", Source LSS "+paths[i].getSourceLSS()+" Target Box "+paths[i].getTargetBoxName()+", Target LSS "+paths[i].getTargetLSS());
		            	pathList.add(paths[i]);  
		            }
				} 
			}
			
			// sort the target boxes so that paths with most available will be first
			Enumeration targetBoxPathLists = targetBoxPathMap.elements();
			while (targetBoxPathLists.hasMoreElements()){
				ArrayList pathsToTarget = (ArrayList)targetBoxPathLists.nextElement();
				// Path objects with the most good paths come first in each target's list.
				Collections.sort(pathsToTarget, new ESSPathIdComparator());
			}
	    }
	    		
		
		// getters/setters
		public String getBoxName() {
			return boxName;
		}
		
		private void setBoxName(String boxName) {
			this.boxName = boxName;
		}
		
		
		/**
		 * Gets the number of target boxes this candidate has possible control paths for.
		 * This is utilized for keeping track of the best master candidate to first consider.
		 *
		 * @return
		 */
		public int getNumberOfConnectedBoxes(){
			// if no chosen paths then check what was discovered as existing previously
			if(chosenControlPaths.isEmpty()){
				int count = 0;
				Enumeration targetBoxPathsEnum = targetBoxPathMap.elements();
				while (targetBoxPathsEnum.hasMoreElements()){
					ArrayList pathList = (ArrayList)targetBoxPathsEnum.nextElement();
					if(!pathList.isEmpty()){
						count++;
					}
				}
				return count;
			} else {
				return chosenControlPaths.size();
			}
		}
		
		/**
		 * returns the number of boxes this candidate is supposed to have subordinates
		 * @return
		 */
		public int getNumberOfSubordinateBoxes(){				
			// This counts every target box, whether or not any path to it exists.
			return targetBoxPathMap.size();
		}

		/**
		 * Returns true if this Master Candidate has the required control paths to meet the Master criteria.
		 * For now it is:
		 * 	has two control paths to any other box in the session.
		 * 
		 * @return   true if has the required control paths
		 */
		public boolean hasTwoControlPathsToAllOtherBoxes() {
			RMLog.log.entry(this, "hasTwoControlPathsToAllOtherBoxes");
			
			// check to see that it has at least 2 paths to any other box in the session
			Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
			
			boolean hasControlPaths = true;
			while (hasControlPaths && targetBoxNamesEnum.hasMoreElements()){
				String targetBoxName = (String)targetBoxNamesEnum.nextElement();
				hasControlPaths &= hasTwoControlPathsToBox(targetBoxName);
			}
			RMLog.log.exit(this, "hasTwoControlPathsToAllOtherBoxes", "hasControlPaths="+hasControlPaths);
			return hasControlPaths;
		}
		
		public boolean hasTwoControlPathsToBox(String targetBoxName){
			RMLog.log.entry(this, "hasTwoControlPathsToBox", targetBoxName);
			ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
			
			if (pathList == null) {
				RMLog.log.exit(this, "hasTwoControlPathsToBox", "invalid box passed in");
				return false;
			}
			
			Iterator pathIterator = pathList.iterator();
			while(pathIterator.hasNext()) {
				ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
				// The first path object with at least 2 good paths becomes the chosen path for
				// this box, replacing any earlier entry.
				if (essPathId.getNumberOfGoodPaths() >= 2) {
					RMLog.log.exit(this, "hasTwoControlPathsToBox", getBoxName()+" has 2 good paths to "+targetBoxName+
							 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
					chosenControlPaths.put(targetBoxName,essPathId);
					return true;
				}				
			}
			
			RMLog.log.exit(this, "hasTwoControlPathsToBox", getBoxName()+" does NOT have 2 good paths to "+targetBoxName);
			return false;
		}
		
		/** 
		 * Checks that the chosen control paths to every subordinate box are still usable
		 * @return true if all chosen control paths are valid
		 */
	    public boolean validateChosenControlPaths(){
	    	RMLog.log.entry(this,"validateChosenControlPaths");
	    	
			
	         // check to see that its chosen control paths are still valid
	         Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
	    		
	         // A candidate with no targets validates as true. Otherwise every target must have a
	         // chosen path that equals a path currently on the hardware with at least 1 good path.
	         // That is weaker than the 2-path rule used when selecting. A failed re-establish
	         // still passes if any queried path is good, or if the state query itself fails.
	         boolean pathsValid = true;
	         String targetBoxName;
	         while (pathsValid && targetBoxNamesEnum.hasMoreElements()){
	         	targetBoxName = (String)targetBoxNamesEnum.nextElement();
	         	RMLog.log.trace(this,"validateChosenControlPaths","checking sub box: "+targetBoxName);
	         	ESSPathIdentification tpath = (ESSPathIdentification)chosenControlPaths.get(targetBoxName);
	         	if (tpath == null){
	         		pathsValid = false;
	         		break;
	         	}
		    		
	     		RMLog.log.entry(this,"validateChosenControlPaths","verifying chosen control path for sub box "+targetBoxName+" : "+tpath.toString());
	     		ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
	   		
	     		if (pathList == null){
	     			continue;
	     		}
		    		
	     		Iterator pathIterator = pathList.iterator();
		    		
	     		boolean chosenPathFound = false;
	     		while(!chosenPathFound && pathIterator.hasNext()) {
	     			ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
	     			if (tpath.equals(essPathId)){
	     				RMLog.log.trace(this,"validateChosenControlPaths","chosen control path matches a path currently defined on the hw");
	     				if (essPathId.getNumberOfGoodPaths() >= 1) {
	     					chosenPathFound = true;
	     					RMLog.log.trace(this,"validateChosenControlPaths", getBoxName()+" has at least 1 good path to "+targetBoxName+
	     							 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
	     				} else {
	     					RMLog.log.trace(this,"validateChosenControlPaths", getBoxName()+" does not have one or more good paths to "+targetBoxName+
	     							 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS()+
	     							 " attempt to reestablish the chosen path");
	    	                
	     					PathFlags controlPathFlags = new PathFlags(1, new int[]{901});
	     					controlPathFlags.setLogPathResults(false);
	     					// This changes the stored chosen path object itself, so the entry in
	     					// chosenControlPaths now asks for 2 paths.
	     					tpath.setNumberOfPaths(2);
	     					CommandResult estResult = getESSMgr().pathCommand(controlPathFlags,tpath);
	     					if(estResult.getResultType() == 0){
	     						RMLog.log.exit(this,"validateChosenControlPaths","successfully reestablished chosen path from "+getBoxName()+" to "+targetBoxName+
	                                    " from Master LSS "+tpath.getSourceLSS()+" to Sub LSS "+tpath.getTargetLSS());
	     						chosenPathFound = true;
	     					} else {
	     						ESSPathStateResult epsr = getESSMgr().queryPathState(tpath);
	     						if(epsr.getResultType() == 0){
	     							ESSPathIdentification[] qpaths = epsr.getThePaths();
	     							for(int k=0; k < qpaths.length; k++){
	     								ESSPathIdentification queriedPath = qpaths[k];
	     								if (queriedPath.getNumberOfGoodPaths() >= 1) {
	     									chosenPathFound = true;
	     									RMLog.log.trace(this,"validateChosenControlPaths", getBoxName()+" recreated at least 1 good path to "+targetBoxName+
	     											 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
	     								} else {
	     									RMLog.log.trace(this,"validateChosenControlPaths", getBoxName()+" failed recreating chosen path to "+targetBoxName+
	     											 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
	     								}
	     							}
	     						}
	     						else{
	     							// the state of the path could not be determined - assume it is still valid
	     							RMLog.log.trace(this,"validateChosenControlPaths", getBoxName()+" couldn't determine state of reestablish for chosen path to box "+targetBoxName+
	     									 " from Master LSS "+tpath.getSourceLSS()+" and Sub LSS "+tpath.getTargetLSS()+" assume path is still valid");
	    		                
	     							chosenPathFound = true;
	     						}
	     					}
	     				}
	     			}
	     		}
	     		if (!chosenPathFound){
	     			pathsValid = false;
	     			break;
	     		}
	         }
	         
	    	RMLog.log.exit(this,"validateChosenControlPaths","pathsValid:"+pathsValid);
	    	return pathsValid;
		}
		
	    

		/**
		 * Tries to get two control paths from this candidate to every other box
		 * @return true if two control paths could be had to all other boxes
		 */
		public boolean canGetTwoControlPathsToAllOtherBoxes() {
			RMLog.log.entry(this, "canGetTwoControlPathsToAllOtherBoxes");
			Enumeration targetBoxNamesEnum = targetBoxPathMap.keys();
			
			boolean canGetControlPaths = true;
			// Unlike hasTwoControlPathsToAllOtherBoxes, this loop does not stop at the first
			// failing box. Every target gets an attempt, so chosenControlPaths fills for every box
			// reachable by at least one path. The connected-box equality check in
			// setupMasterConnection depends on that.
			while (targetBoxNamesEnum.hasMoreElements()){
				String targetBoxName = (String)targetBoxNamesEnum.nextElement();
				canGetControlPaths &= canGetTwoControlPathsToBox(targetBoxName);
			}
			RMLog.log.exit(this, "canGetTwoControlPathsToAllOtherBoxes", "could get 2 control paths from "+ getBoxName() + " to all other boxes = "+canGetControlPaths);
			return canGetControlPaths;
		}
		
		/**
		 * Tries to get two control paths from this candidate to the given box
		 * @param targetBoxName
		 * @return true if two control paths could be had to the box
		 */
		public boolean canGetTwoControlPathsToBox(String targetBoxName){
			
			RMLog.log.entry(this, "canGetTwoControlPathsToBox", targetBoxName);
			ArrayList pathList = (ArrayList)targetBoxPathMap.get(targetBoxName);
			
			if (pathList == null) {
				RMLog.log.exit(this, "canGetTwoControlPathsToBox", "invalid box passed in");
				return false;
			}
			
			// Any entry already recorded counts as success here, including a one-path entry left
			// by an earlier call.
			if(chosenControlPaths.containsKey(targetBoxName)){
				RMLog.log.exit(this, "canGetTwoControlPathsToBox", getBoxName()+" already has 2 good paths to "+targetBoxName);
				return true;
			}			
			RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" doesn't have 2 good paths to "+targetBoxName);
			ESSPathIdentification potentialPathId = null;
			
			Iterator pathIterator = pathList.iterator();
			while(pathIterator.hasNext()) {
				ESSPathIdentification essPathId = (ESSPathIdentification)pathIterator.next();
				// if already exists a path that has only 1 then attempt to get the 2nd
				if(essPathId.getNumberOfGoodPaths() == 1){
					RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" has 1 good path to  "+targetBoxName+
							 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS()+"...attempt to get another");
	                
					ESSPathIdentification newControlPaths = new ESSPathIdentification(essPathId);
					newControlPaths.clearPathPorts();
					newControlPaths.setNumberOfPaths(2);
					PathFlags controlPathFlags = new PathFlags(1, new int[]{901});
					controlPathFlags.setLogPathResults(false);
					CommandResult estResult = getESSMgr().pathCommand(controlPathFlags,newControlPaths);
					if(estResult.getResultType() == 0){
						RMLog.log.exit(this, "canGetTwoControlPathsToBox", getBoxName()+" established has 2 good paths to "+targetBoxName+
                                " from Master LSS "+newControlPaths.getSourceLSS()+" to Sub LSS "+newControlPaths.getTargetLSS());
						chosenControlPaths.put(targetBoxName, newControlPaths);
						return true;
					} else {
						ESSPathStateResult epsr = getESSMgr().queryPathState(newControlPaths);
						if(epsr.getResultType() == 0){
							ESSPathIdentification[] qpaths = epsr.getThePaths();
							for(int k=0; k < qpaths.length; k++){
								ESSPathIdentification queriedPath = qpaths[k];
								if (queriedPath.getNumberOfGoodPaths() >= 1) {
									// could not get 2..but it still has 1
									RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" failed to get 2 but still have 1 good path to  "+targetBoxName+
											 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
									// Re-establishing failed but a good path remains. It is kept
									// as a fallback, and the last such object found wins.
									potentialPathId = newControlPaths;
								} else {
									RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" no longer even has 1 good path "+targetBoxName+
											 " from Master LSS "+essPathId.getSourceLSS()+" to Sub LSS "+essPathId.getTargetLSS());
								}
		                     }
		                  } else {
							RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" could not get 2 good paths and couldn't determine state of previous good path to box "+targetBoxName+
									 " from Master LSS "+newControlPaths.getSourceLSS()+" and Sub LSS "+newControlPaths.getTargetLSS());
							potentialPathId = newControlPaths;
		                  }
                    }
                }
			}
			
			
			// if this point is reached then did not have 2 control paths to this box and could not establish one
			// but likely this still has a connection - in which case it will still be added to the potential list in case it's needed
			if(potentialPathId != null){
				RMLog.log.exit(this, "canGetTwoControlPathsToBox",getBoxName()+" only has 1 good path to "+targetBoxName+" from Master LSS "+potentialPathId.getSourceLSS()+" to Sub LSS "+potentialPathId.getTargetLSS());
				chosenControlPaths.put(targetBoxName, potentialPathId);
				
				/*
				 *  this path which already had 1 path to the target will NOT be cleaned up
				 *  
				 *  because it is undecideable whether
				 *  	1) the path was established at this time in which case it should be cleaned up
				 *      2) or there is an existing control path which we shouldn't take out and should strive to keep around
				 */
				return false;
			} else {
				RMLog.log.trace(this, "canGetTwoControlPathsToBox",getBoxName()+" has no paths defined to "+targetBoxName);
				// no defined paths exist to that box try to establish some
				
			}
			
			Element targetBoxElement = getBoxElement(targetBoxName);
			
			// get the target boxes LSSs
	     	Element[] targetBoxLSSs = null;
	        Hashtable targetBoxLSSQuery = new Hashtable();
	        
	        targetBoxLSSQuery.put("parentID", targetBoxElement.getElementID());
	        
			ElementCatalogResult dbResult = CSM.getECMgr().getElement(targetBoxLSSQuery);

	    
	        if (dbResult.getResultType() == 0) {
	        	targetBoxLSSs = (Element[])dbResult.getEntities();
	        } else {
		    	RMLog.log.exit(this, "cangettwoControlPathsToBox","Unable to query for lsses on target box "+targetBoxName);
		    	return false;
	        }
		   	     
		    // Every candidate LSS is paired with every target LSS, both parsed as decimal from the
		    // text after the last ':'. The first pair that gets 2 paths is chosen and marked for
		    // clean up.
		    for (int i = 0; i < candidateBoxLSSs.length; i++){
		    	int candidateSSID = Integer.parseInt(candidateBoxLSSs[i].getNickname());
		    	String candidateLSSstr = candidateBoxLSSs[i].getInternalName();
		    	candidateLSSstr = candidateLSSstr.substring(candidateLSSstr.lastIndexOf(':')+1);
		    	int candidateLSSNum = Integer.parseInt(candidateLSSstr);
		    	String candidateWWNN = candidateBoxElement.getNickname();
		    		
		    	for (int j = 0; j < targetBoxLSSs.length; j++){
		    		int targetSSID = Integer.parseInt(targetBoxLSSs[j].getNickname());
		    		String targetLSSstr = targetBoxLSSs[j].getInternalName();
		    		targetLSSstr = targetLSSstr.substring(targetLSSstr.lastIndexOf(':')+1);
		    		int targetLSSNum = Integer.parseInt(targetLSSstr);
		    		String targetWWNN = targetBoxElement.getNickname();


		    		ESSPathIdentification potentialControlPath = new ESSPathIdentification(getBoxName(), candidateSSID, candidateLSSNum, targetBoxName, targetSSID, targetLSSNum);
		    		potentialControlPath.setSourceWWNN(candidateWWNN);
		    		potentialControlPath.setTargetWWNN(targetWWNN);
		    		potentialControlPath.setNumberOfPaths(2);
		    			
		    		RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" attempt to get paths to "+targetBoxName+
                            " from Master LSS "+potentialControlPath.getSourceLSS()+" to Sub LSS "+potentialControlPath.getTargetLSS());
		    		PathFlags controlPathFlags = new PathFlags(1, new int[]{901});
		    		controlPathFlags.setLogPathResults(false);
		    		CommandResult estResult = getESSMgr().pathCommand(controlPathFlags,potentialControlPath);
		    			
		    		if(estResult.getResultType() == 0){
		    				RMLog.log.exit(this, "canGetTwoControlPathsToBox", getBoxName()+" established has 2 good paths to "+targetBoxName+
                                    " from Master LSS "+potentialControlPath.getSourceLSS()+" to Sub LSS "+potentialControlPath.getTargetLSS());
		    				chosenControlPaths.put(targetBoxName, potentialControlPath);

		    				// paths established here are cleaned up if this candidate is not chosen
		    				pathsToCleanUp.add(potentialControlPath);
		    				return true;
		    		} else {

		    			// no candidate paths from this Master LSS - try the next one
		    			if (estResult.getMsgKey().equals("IWNH1111E")){
		    				RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" has no candidate paths "+
                                 " from Master LSS "+potentialControlPath.getSourceLSS()+" to "+targetBoxName+" try the next Master LSS in the list");
		    				break;
		    			}
		    			
		    			ESSPathStateResult epsr = getESSMgr().queryPathState(potentialControlPath);
		    			if(epsr.getResultType() == 0){
		    				ESSPathIdentification[] qpaths = epsr.getThePaths();
		    				for(int k=0; k < qpaths.length; k++){
		    					ESSPathIdentification queriedPath = qpaths[k];
		    					// A pair with some good paths is recorded as the chosen path and
		    					// marked for clean up, and the search stops with false.
		    					if (queriedPath.getNumberOfGoodPaths() > 0) {
		    						RMLog.log.exit(this, "canGetTwoControlPathsToBox", getBoxName()+" established has at least 1 good paths to "+targetBoxName+
		                                     " from Master LSS "+queriedPath.getSourceLSS()+" to Sub LSS "+queriedPath.getTargetLSS());
		    						chosenControlPaths.put(targetBoxName,queriedPath);
		    						pathsToCleanUp.add(queriedPath);
		    						return false;
		    					} else {
		    						RMLog.log.trace(this, "canGetTwoControlPathsToBox", getBoxName()+" were not able to get ANY paths to "+targetBoxName+
		                                     " from Master LSS "+potentialControlPath.getSourceLSS()+" to Sub LSS "+potentialControlPath.getTargetLSS());
		    					}
		    				}
		    			}
		    			else{
		    				// When the state is unknown, the attempted path is marked for clean up
		    				// but not chosen.
		    				RMLog.log.exit(this, "canGetTwoControlPathsToBox", getBoxName()+" had an error on establishing paths and couldn't determine how many paths might have been established to box "+targetBoxName+
                                    " from Master LSS "+potentialControlPath.getSourceLSS()+" to Sub LSS "+potentialControlPath.getTargetLSS());
		    				pathsToCleanUp.add(potentialControlPath);		    				
		    				return false; 
		    			}
		    		}
		    	}
		    }
		        
			RMLog.log.exit(this, "canGetTwoControlPathsToBox",getBoxName()+" were NOT able to get 2 good paths to box "+targetBoxName);
			return false;
		}
		
		/**
		 * Removes the paths that were established while checking this candidate
		 */
		public void cleanUpControlPaths() {
			// Only paths this candidate created are tracked; pre-existing paths are never removed
			// here.
			RMLog.log.entry(this, "cleanUpControlPaths");

			if(pathsToCleanUp.isEmpty()){
				RMLog.log.exit(this, "cleanUpControlPaths", "Nothing to clean up");
				return;
			}
			
			Iterator it = pathsToCleanUp.iterator();

			while(it.hasNext()) {
				ESSPathIdentification pathId = (ESSPathIdentification)it.next();
				
				// Each removal result is only logged; a failure does not stop the rest. The list
				// is not emptied, so calling this again reissues every removal.
				PathFlags pathFlags = new PathFlags(0);
		        CommandResult result = getESSMgr().pathCommand(pathFlags, pathId);
		        RMLog.log.trace(this,"cleanUpControlPaths", result.toString());
			}
			
			RMLog.log.exit(this, "cleanUpControlPaths");
		}
		
		
		/**
		 * Marks the master box as chosen.  Also sets the new subordinates to include the
		 * paths that were established to validate selection as candidate.
		 * @param resultPack
		 */
		public void boxChosen(ResultPackage resultPack, String sessionName, boolean keepSameMaster){
			final String METHOD = "boxChosen";
			
			// The subordinate box table is rebuilt only from chosenControlPaths. A box reached by
			// no chosen path is left out, and setBoxNotSubsList will list it.
			boxesAlreadySubs.clear();
			
			AsyncPPRCControlPaths asyncControlPaths = new AsyncPPRCControlPaths();
			Enumeration targetBoxes = chosenControlPaths.keys();
			
			while(targetBoxes.hasMoreElements()){
				String targetBox = (String)targetBoxes.nextElement();
				
				boxesAlreadySubs.put(targetBox,targetBox);
				ESSPathIdentification pathId = (ESSPathIdentification)chosenControlPaths.get(targetBox);
				asyncControlPaths.addControlPath(pathId);
				
				// A one-good-path connection is accepted, but it produces warning IWNR2727W for
				// that box.
				if(pathId.getNumberOfGoodPaths()==1){
				    resultPack.setAdditionalMsg("IWNR2727W", new String[] {sessionName, targetBox});
				}
			}
			
			setControlPaths(asyncControlPaths);
			
			if(!keepSameMaster){
								
				boolean masterLSSfound = false;
				
	            // The master LSS property key is this prefix followed by the session name.
	            String userDefinedMasterString = CSMConfiguration.GM_USER_DEFINED_MASTER_LSS + sessionName;
	            
	            String masterLSSStr = CSMConfiguration.get(userDefinedMasterString);
	            
	            if (masterLSSStr != null) {
	            	try {
						// The property value is parsed as hex, so "1A" gives LSS 26. The element
						// id uses uppercase hex without zero padding, so LSS 10 is looked up as
						// "...:LSS:A".
						masterLSS = Integer.valueOf(masterLSSStr, 16);
		                String masterLSSwithHex = masterLSS+"(0x"+ Integer.toString(masterLSS, 16).toUpperCase()+ ")";
		
		                Log.trace(this,METHOD, "User Defined Master LSS found in properties file: "+masterLSSwithHex);
		
		                Hashtable<String, String> attributes = new Hashtable<String, String>();
		                
		                attributes.put("elementID", "%" + getBoxName() + ":LSS:" + Integer.toString(masterLSS, 16).toUpperCase());
		                
		                ElementCatalogResult ecr = CSM.getECMgr().getElement(attributes);
						if (ecr.isSuccessful())
						{
							// Every returned Element is applied in turn, so the last one sets the
							// SSID.
							for (Entity entity : ecr.getEntities()) {
								if (entity instanceof Element)
								{
									Element element = (Element) entity;
				                    Log.trace(this,METHOD, "Setting Master LSS to: "+ masterLSSwithHex + " SSID: " + element.getNickname());
									setMasterLSS(masterLSS);
									setMasterSSID(Integer.valueOf(element.getNickname()));
									masterLSSfound = true;
								}
							}
						}
	            	}catch(NumberFormatException e){
	            		Log.exception(this, METHOD, e);
	            	}
	            }
	            
	            if(!masterLSSfound){
					Log.trace(this,METHOD, "No Master LSS defined for session "+sessionName+" or defined value was invalid.  Using default");
					
					// no user defined master LSS in properties file
					// pick up all the LSSs of the master box
		            Hashtable sourceBoxLssSsidTable = (Hashtable)gmSrcBoxHash.get(getBoxName());
		            Set LSSList = sourceBoxLssSsidTable.keySet();
		            
		            String[] LSSarray =  (String[])LSSList.toArray(new String[0]);
		            
			    	// pick first LSS in list to be the master LSS
		            setMasterLSS(Integer.parseInt(      LSSarray[0]));
		            
		            setMasterSSID(Integer.parseInt(      (String)sourceBoxLssSsidTable.get(LSSarray[0])));
	            }
			}
			// setMaster runs last, after the control paths and master LSS/SSID are set, so the
			// configuration it logs and keeps is complete. It is also called when keepSameMaster
			// is true; then the saved previous master is this same object.
			setMaster(this);
         }
		
		@Override
		public String toString() {
		    StringBuffer strbuf = new StringBuffer();
		    
		    strbuf.append("Master Box = ").append(getMaster())
	        .append(" Master LSS = ").append(getMasterLSS())
	        .append(" Master SSID = ").append(getMasterSSID());
		
	        Enumeration paths = chosenControlPaths.elements();
		    strbuf.append(" ControlPaths = {").append(System.getProperty("line.separator"));
	        
		    for (int i = 0; paths.hasMoreElements(); i++)
		    {
		    	ESSPathIdentification path = (ESSPathIdentification)paths.nextElement();
		    	
		    	if (i != 0)
		    		strbuf.append(", ").append(System.getProperty("line.separator"));
		    	
		    	strbuf.append(path.toHexString());
		    }
		    strbuf.append("}");
	        
	        return strbuf.toString();
		}
		
		public AsyncPPRCControlPaths getControlPaths() {
			return controlPaths;
		}

		public int getMasterLSS() {
			return masterLSS;
		}

		public int getMasterSSID() {
			return masterSSID;
		}

		private void setControlPaths(AsyncPPRCControlPaths controlPaths) {
			this.controlPaths = controlPaths;
		}

		private void setMasterLSS(int masterLSS) {
			this.masterLSS = masterLSS;
		}
		
		private void setMasterSSID(int masterSSID) {
			this.masterSSID = masterSSID;
		}


		/**
		 * @return the chosenControlPaths
		 */
		public Hashtable getChosenControlPaths() {
			return chosenControlPaths;
		}
	}

	/**
	 * Inner class used to compare path identification objects based on
	 * how many good paths exist for that object.
	 */
	private class ESSPathIdComparator implements Comparator, Serializable {

		@Override
		public int compare(Object arg0, Object arg1) {
			// Path objects with more good paths sort first. Good-path counts are small, so the
			// subtraction cannot overflow.
			ESSPathIdentification path1 = (ESSPathIdentification)arg0;
			ESSPathIdentification path2 = (ESSPathIdentification)arg1;
			// want the one with more good paths to be higher priority than the one with less
				
			return path2.getNumberOfGoodPaths() - path1.getNumberOfGoodPaths();
		}
	}
	
	
	/**
	 * Inner class used to compare master candidates based on 
	 * how many target boxes they could get control paths to.
	 */
	private class MasterCandidateComparator implements Comparator, Serializable {

		@Override
		public int compare(Object arg0, Object arg1) {
			// Candidates with more connected boxes sort first.
			MasterCandidate thisCandidate = (MasterCandidate)arg0;
			MasterCandidate thatCandidate = (MasterCandidate)arg1;
			int connectedBoxDifference = thatCandidate.getNumberOfConnectedBoxes() - thisCandidate.getNumberOfConnectedBoxes();
			if (connectedBoxDifference == 0){
				// on a tie, boxes whose name starts with 2105 are sorted after the others

				if (thisCandidate.getBoxName().startsWith("2105") && !thatCandidate.getBoxName().startsWith("2105")) {
					return 1;
				} else if (!thisCandidate.getBoxName().startsWith("2105") && thatCandidate.getBoxName().startsWith("2105")){
					return -1;
				}
			} 
			return connectedBoxDifference;
		}
	}
	
	@Override
	public String toString(){
		StringBuffer strbuf = new StringBuffer();
	    
		strbuf.append("Current MASTER SELECTION INFO:").append(System.getProperty("line.separator"));
		
	    strbuf.append("Master Box = ").append(getMaster())
        .append(" Master LSS = ").append(getMasterLSS())
        .append(" Master SSID = ").append(getMasterSSID());
	
	    // If the paths cannot be built, the listing is cut short but still closed with "}".
	    try {
	    	ESSPathIdentification[] paths = getControlPaths().getAllControlPathsAsPaths();
	    	strbuf.append(" ControlPaths = {").append(System.getProperty("line.separator"));
	    	for (int i = 0; i < paths.length; i++)
	        {
	        	ESSPathIdentification path = paths[i];
	        	if (i != 0)
	        		strbuf.append(", ").append(System.getProperty("line.separator"));
	        	
	        	strbuf.append(path.toHexString());
	        }
		   
	    } catch (PathBuildException e) {
	    	RMLog.log.exception(this,"exception: unable to print out control path information", e);
	    }
	    strbuf.append("}");
        
        return strbuf.toString();
	}


	public Hashtable<String, Hashtable<String, String>> getGmSrcBoxHash() {
		return gmSrcBoxHash;
	}


	public ESSGMDriver getGmDriver() {
		return gmDriver;
	}


	public void setGmSrcBoxHash(Hashtable<String, Hashtable<String, String>> gmSrcBoxHash) {
		this.gmSrcBoxHash = gmSrcBoxHash;
	}


	public void setGmDriver(ESSGMDriver gmDriver) {
		this.gmDriver = gmDriver;
	}

}
