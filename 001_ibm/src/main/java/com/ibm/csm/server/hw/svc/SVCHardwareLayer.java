/*
 * Routes SVC copy, consistency-group, path, volume, event-log and system queries from the rest of
 * the server to per-cluster hardware clients, and turns most missing clients and exceptions into
 * result objects with message keys instead of thrown errors. Startup reads the stored server
 * locations and their clusters and registers a hardware mapping for each cluster; shutdown stops
 * the data exposure monitor that startup creates. Multi-pair operations split their pairs into one
 * worker per client hardware location, queue the workers on the shared "SVCTHR" thread service,
 * wait for each, and rebuild per-pair results in the caller's order using a "source->target"
 * element-ID key. Remote copy consistency-group commands that succeed also add the group to, or
 * remove it from, the data exposure monitor, which a shared lock guards.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCCopyTypeFlags;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareInterfaces;
import com.ibm.csm.server.hw.svc.cli.SVCCLIHardwareClient;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This layer will be the one with higher level API.  This is what the other components
 * should call when they want SVC stuff done.  This layer may do some pre and post
 * processing on commands passed to it.
 */
public class SVCHardwareLayer extends HardwareLayer implements ISVCHardwareLayer {

	private static final long serialVersionUID = 1898643188000001L;

	/**
	 * Guards every read and write of svcDataExposureMonitor, which startup assigns, shutdown stops
	 * and remoteCopyConsistencyGroupCommand updates from caller threads; the field stays null
	 * until startHardwareLayerImpl runs, and each user checks for null under this lock.
	 */
	private final Object svcDataExposureMonitorLock = new Object();
	private SVCDataExposureMonitor svcDataExposureMonitor;

	public SVCHardwareLayer() {
		super(new SVCHardwareClientManager());
	}

	/**
	 * Reports the default device type constant rather than a per-box value, so every SVC box
	 * handled by this layer shares one type.
	 */
	@Override
	public String getHardwareLayerDeviceType() {
		return SVCECConstants.deviceTypeConstantDefault();
	}

	/**
	 * Uses the same SVCElementCreator call that startHardwareLayerImpl uses to look up a cluster's
	 * site, so both produce matching IDs for the same name.
	 */
	@Override
	public String getBoxElementID(String boxName) {
		return SVCElementCreator.createDeviceElementID(boxName);
	}
	
	/**
	 * Creates the data exposure monitor first, then registers one hardware mapping per cluster of
	 * every stored server location. The monitor is assigned even when no locations exist, so the
	 * early return below still leaves consistency-group commands able to update it.
	 */
	protected void startHardwareLayerImpl() {
		String METHOD = "startHardwareLayerImpl";
		Log.entry(this, "startHardwareLayerImpl");

        synchronized (svcDataExposureMonitorLock) {
        	svcDataExposureMonitor = new SVCDataExposureMonitor();
        }
		
		Collection<ServerLocationMapping> locations =
			ServerMappingHelper.getAllServerLocations();

		if(locations.isEmpty()) {
			debugMessage(METHOD, "There are no Hardware Clients to start up.");
			return;
		}

		//Now load up clients
		Iterator<ServerLocationMapping> mapIter = locations.iterator();

		while(mapIter.hasNext()) {
			ServerLocationMapping loc = mapIter.next();
			String hwLoc = loc.getServerLocation();

			Log.debug(this, METHOD, "Starting location " + hwLoc);

			// Holds the result of the last cluster's addHardwareMapping; it stays null when a
			// location has no clusters, which the check after the loop reports as IWNH9999E.
			ServerMappingResult addResult = null;
			List<ClusterServerMapping> clusters =
				ServerMappingHelper.getClustersFromServerLocation(loc.getServerLocation());
			// loc is shared by all clusters of this location, so a cluster whose box has no site
			// of its own takes the location's site again, not the site of the cluster before it.
			int locationSiteID = loc.getSiteLocationID();
			// The same loc object is changed and handed to every SVCDeviceParameters, so its site
			// ID has to be set again for each cluster before the parameters are built.
			for (ClusterServerMapping clusterMapping : clusters) {
				String clusterName = clusterMapping.getClusterName();
				String boxName = SVCElementCreator.createDeviceElementID(clusterName);
				SiteLocation siteLoc = HardwareManager.findSiteLocationByBoxId(boxName);
				if(siteLoc != null){
					loc.setSiteLocationID(siteLoc.getSiteLocationID());
				}else{
					loc.setSiteLocationID(locationSiteID);
				}
					
				// A null cluster name is logged but not skipped; the mapping is still added, and
				// createDeviceElementID above has already been called with the null name.
				if(null == clusterName){
					HWLog.log.error(this, "startHardwareLayer()","clusterName was null for hwLoc: "+hwLoc);
				}
				SVCDeviceParameters deviceParameters =
					new SVCDeviceParameters(loc, clusterMapping);
				addResult = addHardwareMapping(deviceParameters);
				
			}
			// Only the last cluster's result reaches these checks, because addResult is
			// overwritten on each pass; any key other than IWNH1000I is traced with its inserts,
			// and startup moves on to the next location either way.
			if(addResult == null){
				debugMessage(METHOD, "(IWNH9999E) The result from adding the SVCHW mapping was null");
			}else if(!addResult.getMsgKey().equals("IWNH1000I")){
				Log.trace(this, METHOD, 
						"Error starting SVCHW at " + hwLoc + ": (" + addResult.getMsgKey() + ")", 
						addResult.getInserts());
			}
		}
	}

	/**
	 * Stops the monitor under the same lock used to create it; if startup never ran, the field is
	 * null and nothing is stopped.
	 */
	@Override
	protected void specificShutdown() {
        synchronized (svcDataExposureMonitorLock) {
        	if (svcDataExposureMonitor != null) {
        		svcDataExposureMonitor.stopMonitoring();
        	}
        }
	}

	protected void resetDeviceBoxMappingDB() {
		//Do nothing
	}
	
	
	/**
	 * This method determines if this location is the only location
	 * that manages the box.
	 * 
	 * @param serverLocation The ECID of the location to compare against
	 *  if its the only location that owns the box.
	 * @param deviceName The elementID of the device to check if there
	 *  is only 1 location that has access to it.
	 * 
	 * @return boolean True if no location other than the one specified
	 *  manages the device specified. False if another location in the
	 *  database manages the device.
	 */
	public final boolean isSoleBoxOwner(String serverLocation, String deviceName) {
		String METHOD = "isSoleBoxOwner";
		Log.entry(this, METHOD, serverLocation, deviceName);
		
		List<ClusterServerMapping> serverLocations =
			ServerMappingHelper.getLocationFromClusterName(deviceName);

		Log.debug(this, METHOD, "Found " + serverLocations.size() +
				" locations managing " + deviceName);

		// No stored mapping for the device counts as sole ownership, so an unknown device returns
		// true.
		if(serverLocations.isEmpty()) {
			Log.exit(this, METHOD, "No server locations");
			return true;
		}

		// Each non-null mapping must name the given location, compared case-insensitively, and the
		// first mismatch returns false. Example: stored "LocA" and "loca" with serverLocation
		// "LOCA" return true, while "LocA" and "LocB" return false. Null rows are skipped, so a
		// list holding only nulls also returns true.
		for (ClusterServerMapping mapping : serverLocations) {
			if(mapping == null) {
				Log.error(this, METHOD, "Server Location Mapping in the database was null????");
				continue;
			}
			Log.debug(this, METHOD, "Database location = " + mapping.getServerLocation() +
					", specified mapping = " + serverLocation);
			if(!serverLocation.equalsIgnoreCase(mapping.getServerLocation())) {
				Log.exit(this, METHOD, false);
				return false;
			}
		}
		Log.exit(this, METHOD, true);
		return true;
	
	}

	/**
	 * Runs a flash copy command over many pairs through copyCommand. Any Throwable escaping it
	 * becomes one IWNH1215E result with no per-pair results, so callers can't count on
	 * getTheResults() being filled on failure.
	 */
	protected CommandResult fcCommand(DeviceServerMapping[] location,
			FCFlags flags, SVCVolumeIdentification[] sourceVolume,
			SVCVolumeIdentification[] targetVolume) {
		HWLog.log.entry(this, "fcCommand(...)");

		CommandResult theResult = null;
		//Now try catching ClassCastExceptions and exposing a more palatable
		//exception to CSM at large
		try{
			theResult = copyCommand(location, flags, sourceVolume, targetVolume);
		}catch(Throwable t){
			HWLog.log.exception(this, "fcCommand(...) - exception running command", t);
			theResult = new CommandResult("IWNH1215E", new String[]{});
		}
		HWLog.log.exit(this, "fcCommand(...)", theResult);
		return theResult;
	}
	
	/**
	 * Sends one flash copy consistency-group command to the client mapped to location. A missing
	 * client yields IWNH1204E with the location's string as insert; a client of another type fails
	 * the cast and, like any other Exception from the call, is logged and returned as IWNH1215E.
	 */
	protected CommandResult fcCGroupCommand(DeviceServerMapping location,
			FCCGFlags flags, SVCFCConsistencyGroup cGroup,
			SVCPITRelationship relationship) {
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new CommandResult("IWNH1204E", new String[]{location.toString()});
			}
			return client.fcCGroupCommand(flags, cGroup, relationship);	
		}catch(Exception ex){
			HWLog.log.trace(this, "fcCGroupCommand(DeviceServerMapping,FCCGFlags,SVCFCConsistencyGroup,SVCPITRelationship)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "fcCGroupCommand(DeviceServerMapping,FCCGFlags,SVCFCConsistencyGroup,SVCPITRelationship)",ex);
			return new CommandResult("IWNH1215E", new String[]{});
		}
	}

	/**
	 * Sync copies reuse the remote copy path, so SyncFlags travel through copyCommand typed as
	 * RemoteCopyFlags.
	 */
	protected CommandResult syncCopyCommand(DeviceServerMapping[] location,
			SyncFlags flags, SVCVolumeIdentification[] sourceVolume,
			SVCVolumeIdentification[] targetVolume) {
		return remoteCopyCommand(location,flags,sourceVolume,targetVolume);
	}
	
	/**
	 * Same wrapper as fcCommand but for remote copy flags; copyCommand already catches Throwable
	 * itself, so this outer catch is a second guard around the call.
	 */
	protected CommandResult remoteCopyCommand(DeviceServerMapping[] location,
			RemoteCopyFlags flags, SVCVolumeIdentification[] sourceVolume,
			SVCVolumeIdentification[] targetVolume) {
		HWLog.log.entry(this, "remoteCopyCommand(...)");

		CommandResult theResult = null;
		//Now try catching ClassCastExceptions and exposing a more palatable
		//exception to CSM at large
		try{
			theResult = copyCommand(location, flags, sourceVolume, targetVolume);
		}catch(Throwable t){
			HWLog.log.exception(this, "remoteCopyCommand(...) - exception running command", t);
			theResult = new CommandResult("IWNH1215E", new String[]{});
		}
		HWLog.log.exit(this, "remoteCopyCommand(...)", theResult);
		return theResult;
	}

	/**
	 * Splits the pairs by hardware location, runs one CopyCommandWorker per location in parallel,
	 * then builds one result per input pair in input order. targets must be at least as long as
	 * sources and locations exactly as long; a shorter targets array throws in buildPairList and
	 * ends in a single IWNH1215E, while a locations length mismatch yields an empty worker map, so
	 * every pair is later reported missing.
	 */
	private CommandResult copyCommand(DeviceServerMapping[] locations,
			SVCCopyTypeFlags flags, SVCVolumeIdentification[] sources,
			SVCVolumeIdentification[] targets) { // flash copy and remote copy
		
        // Starts from the success key with one slot per source; a failing worker or pair switches
        // it to IWNH1001E with result type 2, and nothing switches it back.
        CommandResult overallResult = new CommandResult("IWNH1000I", new String[]{});
        overallResult.setTheResults(new CommandResult[sources.length]);

        try {
			// Breakdown to small grain level
			List<SVCPair> pairs = buildPairList(sources,targets);
			// Keyed by each client's hardware location, so pairs on the same cluster share one
			// worker and one client call.
			Map clientToPairsMap = breakdownByClient(locations, pairs, CopyCommandWorker.class);
			// Create the worker for each small grain
	        Iterator workers = clientToPairsMap.values().iterator();
	        // Flags must be set before addWork, because the worker reads them in performWork on a
	        // pool thread.
	        while (workers.hasNext()) {
	        	CopyCommandWorker worker = (CopyCommandWorker)workers.next();
	            worker.setFlags(flags);
	            ThreadService.getThreadService("SVCTHR", HWLog.log).addWork(worker);
	        }
	        // wait for the completion
	        Map resultsMap = new HashMap(sources.length);
	        workers = clientToPairsMap.values().iterator();
	        // All workers are queued before the first wait, so they can run concurrently while
	        // this thread blocks on each in turn.
	        while (workers.hasNext()) {
	        	CopyCommandWorker worker = (CopyCommandWorker)workers.next();
	            worker.waitForComplete();
				CommandResult workersResult = worker.getResult();
				SVCVolumeIdentification[] workersSources = worker.getSources();
				SVCVolumeIdentification[] workersTargets = worker.getTargets();
				boolean exceptionAlreadyLogged = false;
				for (int i = 0; i < workersSources.length; i++) {
					// aggregate status if any failure is found
					if (workersResult.getResultType() != 0) {
						overallResult.setMsgKey("IWNH1001E");
						overallResult.setResultType(2);
					}
					// Two input pairs with identical source and target element IDs share one map
					// entry, so both receive whichever result was stored last.
					String key = workersSources[i].getElementID()+"->"+workersTargets[i].getElementID();
					try {
						// Index i in the worker's results matches its i-th pair because getSources
						// and getTargets list pairs in the order they were added. A results array
						// shorter than the pair count yields null for the tail, and null becomes
						// IWNH1215E.
						CommandResult thePairResult =
							workersResult.getTheResults().length > i ?
							workersResult.getTheResults()[i] :
							null;
						if(thePairResult == null){
							thePairResult = new CommandResult("IWNH1215E", new String[]{});
						}
						// An exception before this put, such as a null results array from the
						// worker, leaves the pair out of resultsMap; the merge loop below then
						// fills it with IWNH1215E.
						resultsMap.put(key,thePairResult);
						if (thePairResult.getResultType() != 0) {
							overallResult.setMsgKey("IWNH1001E");
							overallResult.setResultType(2);
						}
					} catch(Throwable t) {
						//Only log an exception if once -- if not, log would get a mass of the same exception
						//once per pair
						if(!exceptionAlreadyLogged) {
							HWLog.log.exception(this, "copyCommand(...) - Error processing results", t);
							exceptionAlreadyLogged = true;
						}
					}
				}
	        }
	        // merge all results
	        for (int i = 0; i < sources.length; i++) {
	            // Rebuilds in the caller's source order, so entry i belongs to sources[i]
	            // whichever worker handled it.
	            String key = sources[i].getElementID()+"->"+targets[i].getElementID();
	            CommandResult pairResult = (CommandResult)resultsMap.get(key);
	            // A pair no worker reported, for example every pair when breakdownByClient
	            // returned an empty map, is filled with IWNH1215E and fails the overall result.
	            if (pairResult == null) {
	                HWLog.log.error(this, "remoteCopyCommand(...)", "Could not find pair result for "+key);
					pairResult = new CommandResult("IWNH1215E", new String[]{});
	                overallResult.setMsgKey("IWNH1001E");
	                overallResult.setResultType(2);
	            }
	            overallResult.getTheResults()[i] = pairResult;
	            overallResult.getTheResults()[i].setStorageIdentifier(sources[i]);
	        }
	        HWLog.log.exit(this, "remotecopyCommand(...)", "OverallResult = "+overallResult);
        } catch (Throwable t) {
            HWLog.log.exception(this, "remoteCopyCommand(...)", t);
            // Replaces the partly built result wholesale, dropping all per-pair entries; this also
            // catches the RuntimeException breakdownByClient throws when a worker can't be
            // created.
            overallResult = new CommandResult("IWNH1215E", new String[]{});
        }
        return overallResult;
	}
 
    /**
     * Pairs sources[i] with targets[i]; one target is read per source, so a shorter targets array
     * throws ArrayIndexOutOfBoundsException and extra targets are ignored.
     */
    private List<SVCPair> buildPairList(SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets)
    {
        List<SVCPair> pairs = new ArrayList<SVCPair>(sources.length);
        for (int i = 0; i < sources.length; i++) {
            pairs.add(new SVCPair(sources[i], targets[i]));
        }
        return pairs;
    }	

	/**
	 * Sync consistency-group commands reuse the remote copy path, including its data exposure
	 * monitor updates.
	 */
	protected CommandResult syncCopyCGroupCommand(DeviceServerMapping location,
			SyncCGFlags flags, SVCSyncConsistencyGroup cGroup,
			SVCContinuousRelationship relationship) {
		return remoteCopyConsistencyGroupCommand(location,flags,cGroup,relationship);
	}
	
	/**
	 * Sends one remote copy consistency-group command to the location's client and, when it
	 * succeeds, keeps the monitor's set of groups in step. A missing client gives IWNH1204E; a
	 * wrong client type or any Exception, including one thrown by the monitor, gives IWNH1215E.
	 */
	protected CommandResult remoteCopyConsistencyGroupCommand(DeviceServerMapping location,
			RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup cGroup,
			SVCContinuousRelationship relationship) {
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new CommandResult("IWNH1204E", new String[]{location.toString()});
			}
			CommandResult theResult = client.remoteCopyConsistencyGroupCommand(flags, cGroup, relationship);	

            if ( theResult.isSuccessful() ) {
                synchronized (svcDataExposureMonitorLock) {
                    if (svcDataExposureMonitor != null) {
                        // The monitor is touched only after a successful command and only once
                        // startup has created it. Command 5 with cycle mode multi adds the group;
                        // since && binds tighter than ||, removal happens for command 101, or for
                        // command 5 with cycle mode none. Example: command 5 with any other cycle
                        // mode, or any other command, changes nothing.
                        if (RemoteCopyCGFlags.CYCLE_MODE_MULTI.equals(flags.getCycle_mode()) && flags.isCommand(5)) {
                            // Consistency Groups started in multi cycling mode are
                            // added to the SVCDataExposureMonitor
                            svcDataExposureMonitor.addCGToMonitor( cGroup.getCGroupName() );
                        }
                        else
                            if ( flags.isCommand(101) ||
                                    RemoteCopyCGFlags.CYCLE_MODE_NONE.equals(flags.getCycle_mode()) && flags.isCommand(5) ) {
                            // Consistency Groups started without cycling mode, or deleted,
                            // are removed from the SVCDataExposureMonitor
                            svcDataExposureMonitor.removeCGFromMonitor( cGroup.getCGroupName() );
                        }
                    }
                }
            }
            
            return theResult;
		}catch(Exception ex){
			HWLog.log.trace(this, "remoteCopyConsistencyGroupCommand(DeviceServerMapping,SyncCGFlags," +
					"SVCSyncConsistencyGroup,SVCContinuousRelationship)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "remoteCopyConsistencyGroupCommand(DeviceServerMapping,SyncCGFlags," +
					"SVCSyncConsistencyGroup,SVCContinuousRelationship)",ex);
			return new CommandResult("IWNH1215E", new String[]{});
		}
	}
	
	/**
	 * Sends one path command; a missing client and exceptions map to IWNH1204E and IWNH1215E as in
	 * fcCGroupCommand.
	 */
	protected CommandResult pathCommand(DeviceServerMapping location,
			PathFlags flags, SVCPathIdentification thePath) {
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new CommandResult("IWNH1204E", new String[]{location.toString()});
			}
			return client.pathCommand(flags, thePath);	
		}catch(Exception ex){
			HWLog.log.trace(this, "pathCommand(DeviceServerMapping,PathFlags,SVCPathIdentification)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "pathCommand(DeviceServerMapping,PathFlags,SVCPathIdentification)",ex);
			return new CommandResult("IWNH1215E", new String[]{});
		}
	}


	/**
	 * COPY_TYPE_ANY makes each QueryPairsWorker call queryRelationships on its client, so
	 * relationships of every copy type are returned.
	 */
	protected RelationshipResult queryRelationships(
			DeviceServerMapping[] location,
			SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes) {
		HWLog.log.entry(this, "queryRelationships(DeviceServerMapping,SVCVolumeIdentification[],SVCVolumeIdentification[])");

		RelationshipResult theResult = null;
		//Now try catching ClassCastExceptions and exposing a more palatable
		//exception to CSM at large
		try{
			theResult = relationshipQuery(location, sourceVolumes, targetVolumes, QueryPairsWorker.COPY_TYPE_ANY);
		}catch(Throwable t){
			HWLog.log.exception(this, "remoteCopyCommand(...) - exception running command", t);
			theResult = new RelationshipResult("IWNH1215E", new String[]{});
		}
		HWLog.log.exit(this, "queryRelationships(...)", theResult);
		return theResult;
	}

	/**
	 * Follows the same split, run and merge steps as copyCommand, passing copyType to every
	 * worker. Unlike copyCommand, pairs with no stored result stay null in both merged arrays
	 * rather than being filled with an error, and the overall key is copied from a failing worker
	 * instead of being set to IWNH1001E.
	 */
	@SuppressWarnings("unchecked")
	private RelationshipResult relationshipQuery(DeviceServerMapping[] locations,
			SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets, int copyType) {

        RelationshipResult theResult =
        	new RelationshipResult("IWNH1000I", new String[]{});
        // Both arrays are sized to sources and filled by position in the merge loop at the end.
        theResult.setTheResults(new RelationshipResult[sources.length]);
        theResult.setTheRelationships(new Relationship[sources.length]);

        try {
			// breakdown to small grain level
			List<SVCPair> pairs = buildPairList(sources,targets);
			Map<String, QueryPairsWorker> pairsToLocationMap = breakdownByClient(locations, pairs, QueryPairsWorker.class);
	        
	        // Create the worker for each small grain
	        for(QueryPairsWorker worker : pairsToLocationMap.values())
	        {
	        	// Set before queuing so performWork picks the matching client query.
	        	worker.setCopyType(copyType);
	            ThreadService.getThreadService("SVCTHR", HWLog.log).addWork(worker);
	        }
	
	        // wait for the completion
	        Map<String, RelationshipResult> resultsMap = new HashMap<String, RelationshipResult>(sources.length);
	        Map<String, Relationship> relationshipsMap = new HashMap<String, Relationship>(sources.length);
	        for(QueryPairsWorker worker : pairsToLocationMap.values())
	        {
	            worker.waitForComplete();
				RelationshipResult workersResult = worker.getRelationshipResult();
				SVCVolumeIdentification[] workersSources = worker.getSources();
				SVCVolumeIdentification[] workersTargets = worker.getTargets();
				for (int i = 0; i < workersSources.length; i++) {
					// collect safe result
					String key = workersSources[i].getElementID()+"->"+workersTargets[i].getElementID();
					// A worker whose results array is null contributes nothing, so its pairs end
					// up null in the merged arrays while the overall key can still be IWNH1000I if
					// the worker's own key is.
					if ( workersResult.getTheResults() == null )
					{
						HWLog.log.warning(this, "queryRelationships(DeviceServerMapping[], SVCVolumeIdentification[]" +
									 ",SVCVolumeIdentification[])", "The results for the worker are null!!!");
					}
					else
					{
						HWLog.log.trace(this, "queryRelationships(DeviceServerMapping[], SVCVolumeIdentification[]" +
								 ",SVCVolumeIdentification[])", "Storing result '"+workersResult.getTheResults()[i]+"' by "+key);
						resultsMap.put(key,workersResult.getTheResults()[i]);
						// Null relationships aren't stored; relationshipsMap.get then returns null
						// for that pair, the same value it would have held.
						if (workersResult.getTheRelationships()[i] != null) {
							relationshipsMap.put(key, workersResult.getTheRelationships()[i]);
						}
					}
				}
				// Each failing worker overwrites the key and inserts, so with several failures the
				// one kept comes from the last worker in the HashMap's iteration order, which is
				// not defined.
				if (!workersResult.getMsgKey().equals("IWNH1000I")) {
	            	// do only if there is something failed
					theResult.setMsgKey(workersResult.getMsgKey());
					theResult.setInserts(workersResult.getInserts());
				}
	        }
	        // merge all results
	        for (int i = 0; i < sources.length; i++) {
	            String key = sources[i].getElementID()+"->"+targets[i].getElementID();
				// resultsMap.get returns null for pairs no worker reported, and that null is
				// stored as is.
				theResult.getTheResults()[i] = resultsMap.get(key);
				theResult.getTheRelationships()[i] = relationshipsMap.get(key);
	        }
        
        }catch (Throwable ex) {
        	HWLog.log.exception(this, "queryRelationships(DeviceServerMapping[], SVCVolumeIdentification[]" +
					 ",SVCVolumeIdentification[])", ex);
            // On any Throwable the partly merged arrays are discarded and the result carries no
            // per-pair entries.
            theResult = new RelationshipResult("IWNH1215E", new String[]{});
        }
        HWLog.log.exit(this, "queryRelationships(DeviceServerMapping,SVCVolumeIdentification[],SVCVolumeIdentification[])", theResult);
		return theResult;
	}

	/**
	 * COPY_TYPE_FLASH_COPY routes each worker to queryFlashCopyRelationships on its client.
	 */
	protected RelationshipResult queryFCRelationships(
			DeviceServerMapping[] location,
			SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes) {
		HWLog.log.entry(this, "queryFCRelationships(...)");

		RelationshipResult theResult = null;
		//Now try catching ClassCastExceptions and exposing a more palatable
		//exception to CSM at large
		try{
			theResult = relationshipQuery(location, sourceVolumes, targetVolumes, QueryPairsWorker.COPY_TYPE_FLASH_COPY);
		}catch(Throwable t){
			HWLog.log.exception(this, "queryFCRelationships(...) - exception running command", t);
			theResult = new RelationshipResult("IWNH1215E", new String[]{});
		}
		HWLog.log.exit(this, "queryFCRelationships(...)", theResult);
		return theResult;
	}

	protected RelationshipResult queryRemoteCopyRelationships(
			DeviceServerMapping[] location,
			SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes, int copyType) {
		HWLog.log.entry(this, "queryRemoteCopyRelationships(...)");

		RelationshipResult theResult = null;
		//Now try catching ClassCastExceptions and exposing a more palatable
		//exception to CSM at large
		try{
			// Maps the caller's copy type onto the worker constants: 3 and 2 select the metro and
			// global mirror queries, and any other value passes through unchanged, so 4 runs a
			// flash copy query and values outside 2, 3 and 4 fall to the worker's default query of
			// any type.
			int queryType = copyType;
			if (copyType == 3) {
				queryType = QueryPairsWorker.COPY_TYPE_METRO_MIRROR;
			}
			else if (copyType == 2) {
				queryType = QueryPairsWorker.COPY_TYPE_GLOBAL_MIRROR;
			}
			theResult = relationshipQuery(location, sourceVolumes, targetVolumes, queryType);
		}catch(Throwable t){
			HWLog.log.exception(this, "queryRemoteCopyRelationships(...) - exception running command", t);
			theResult = new RelationshipResult("IWNH1215E", new String[]{});
		}
		HWLog.log.exit(this, "queryRemoteCopyRelationships(...)", theResult);
		return theResult;
	}
	
	/**
	 * The group must be an SVCConsistencyGroup; a failed cast is caught as an Exception and
	 * returned as IWNH1215E.
	 */
	protected QueryConsistencyGroupResult queryConsistencyGroup(DeviceServerMapping location,
			CGFlags flags,
			ConsistencyGroup consistencyGroup) {
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new QueryConsistencyGroupResult("IWNH1204E", new String[]{location.toString()});
			}
			
			QueryConsistencyGroupResult result = client.queryConsistencyGroup(flags, (SVCConsistencyGroup)consistencyGroup);
						
			return result;
		}catch(Exception ex){
			HWLog.log.trace(this, "queryConsistencyGroup(DeviceServerMapping,ConsistencyGroup)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "queryConsistencyGroup(DeviceServerMapping,ConsistencyGroup)",ex);
			return new QueryConsistencyGroupResult("IWNH1215E", new String[]{});
		}
	}
	
	/**
	 * Passes the filter map to the client unchanged; a missing client gives IWNH1204E and any
	 * Exception IWNH1215E, as in the other single-location queries.
	 */
	protected SVCEventLogResult queryEventLog(DeviceServerMapping location, HashMap<String,String[]> filters){
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new SVCEventLogResult("IWNH1204E", new String[]{location.toString()});
			}
			
			SVCEventLogResult queryResult = client.queryEventLog(filters);
			
			return queryResult;
		}catch(Exception ex){
			HWLog.log.trace(this, "queryEventLog(DeviceServerMapping,Filters)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "queryEventLog(DeviceServerMapping,Filters)",ex);
			return new SVCEventLogResult("IWNH1215E", new String[]{});
		}
	}
	
	/**
	 * Queries one volume by name at the location's client, with the same IWNH1204E and IWNH1215E
	 * fallbacks.
	 */
	protected SVCSingleVolumeQueryResult queryVDisk(DeviceServerMapping location, String name){
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new SVCSingleVolumeQueryResult("IWNH1204E", new String[]{location.toString()});
			}
			
			SVCSingleVolumeQueryResult queryResult = client.queryVDisk(name);
			
			return queryResult;
		}catch(Exception ex){
			HWLog.log.trace(this, "queryVDisk(DeviceServerMapping,name)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "queryVDisk(DeviceServerMapping,Name)",ex);
			return new SVCSingleVolumeQueryResult("IWNH1215E", new String[]{});
		}
	}
	
	/**
	 * Same pattern for the system details of the cluster behind location.
	 */
	protected SVCDetailsResult querySystemDetails(DeviceServerMapping location){
		try{
			ISVCHardwareClient client = (ISVCHardwareClient)getHardwareClient(location);
			if(client == null){
				return new SVCDetailsResult("IWNH1204E", new String[]{location.toString()});
			}
			
			SVCDetailsResult queryResult = client.querySystemDetails();
			
			return queryResult;
		}catch(Exception ex){
			HWLog.log.trace(this, "querySystemDetails(DeviceServerMapping)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "querySystemDetails(DeviceServerMapping)",ex);
			return new SVCDetailsResult("IWNH1215E", new String[]{});
		}
	}	
	
	/**
	 * Needs the concrete SVCCLIHardwareClient, not just ISVCHardwareClient; a missing client,
	 * another client type or any Exception all return null, so a null return doesn't say which of
	 * these happened.
	 */
	protected String getNtpIP(DeviceServerMapping location){
	    try{		
			SVCCLIHardwareClient client = (SVCCLIHardwareClient)getHardwareClient(location);
			if(client == null) return null;
			return client.getNtpIP();
		}
		catch(Exception ex){
			HWLog.log.trace(this, "getNTPStatus(DeviceServerMapping)",
					"The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, "getNTPStatus(DeviceServerMapping)",ex);
			return null;
		} 
	}	
	
	/**
	 * Queries every path concurrently, one worker per path rather than per client, and returns one
	 * result per path at the same index. location is read by index up to thePaths.length, so it
	 * must be at least that long. A failing path sets the overall key to IWNH1001E while the other
	 * paths keep their own answers.
	 */
	protected SVCPathQueryResult queryPaths(DeviceServerMapping[] location, SVCPathIdentification[] thePaths){
		try{
			final int arrLen = thePaths.length;
			// Built from thePaths so getThePaths() has a slot per index, overwritten below with
			// the path each query returns.
			SVCPathQueryResult result = new SVCPathQueryResult(thePaths);
			result.setTheResults(new SVCPathQueryResult[arrLen]);
			final ISVCHardwareClient[] hwClient = new ISVCHardwareClient[arrLen];
			
			//Some code to do the command concurrently
			//Here is the thread code.
			final class CommandWork extends WorkerThread{

				/**
				 * Each worker holds its own client and index; thePaths is captured from the
				 * enclosing method, which Java allows because the parameter is never reassigned.
				 */
				private final ISVCHardwareClient hwClient;
				private final int index;
				
				/**
				 * Written by performWork on a pool thread and read by queryPaths only after
				 * waitForComplete.
				 */
				protected SVCPathQueryResult result = null;
				
				CommandWork(ISVCHardwareClient hwClient, int index){
					this.hwClient = hwClient;
					this.index = index;
				}
				@Override
				protected final void performWork() {
					result = hwClient.queryPath(thePaths[index]);
				}
			}
			CommandWork[] workerList = new CommandWork[arrLen];
			
			for(int i = 0; i<arrLen; i++){
				// Only a ClassCastException is caught here; any other exception from
				// getHardwareClient reaches the outer catch and fails the whole query with
				// IWNH1215E.
				try{
					hwClient[i] = (ISVCHardwareClient)getHardwareClient(location[i]);
				}catch(ClassCastException ex){
					HWLog.log.trace(this, "queryPaths(String[],SVCPathIdentification[])",
							"The wrong type of Hardware Client has been returned: " + ex.getMessage());
					HWLog.log.exception(this, "queryPaths(String[],SVCPathIdentification[])",ex);
					result.getTheResults()[i] = new SVCPathQueryResult("IWNH1215E", new String[]{});
					hwClient[i] = null;
					workerList[i] = null;
					continue;
				}
				// A null client gets no worker; the collection loop reports that path as IWNH1204E
				// with the device name.
				if(hwClient[i] != null){
					workerList[i] = new CommandWork(hwClient[i], i);
					ThreadService.getThreadService("SVCTHR", HWLog.log).addWork(workerList[i]);
				}
			}
			
			// Collects results in index order, blocking on each worker in turn.
			for(int i = 0; i<arrLen; i++){
				SVCPathQueryResult pathStateResult;
				if(hwClient[i] == null){
					result.getTheResults()[i] = new SVCPathQueryResult(
							"IWNH1204E",
							new String[]{location[i].getDeviceName()});
					result.setMsgKey("IWNH1001E");
					continue;
				}else if(workerList[i] == null){
					HWLog.log.trace(this, "queryPaths(String[],SVCPathIdentification[])",
							"The worker for the path state thread pool is null for the path " +
							thePaths[i] + " at the location " + location[i]);
					result.getTheResults()[i] = new SVCPathQueryResult("IWNH1215E", new String[]{});
					result.setMsgKey("IWNH1001E");
					continue;
				}
				workerList[i].waitForComplete();
				pathStateResult = workerList[i].result;
				if(pathStateResult == null){
					HWLog.log.trace(this, "queryPaths(String[],SVCPathIdentification[])",
							"pathStateResult is null from query");
					result.getTheResults()[i] = new SVCPathQueryResult("IWNH1215E", new String[]{});
					result.setMsgKey("IWNH1001E");
					continue;
				}
				// A null result or results array marks only this path as IWNH1215E; the other
				// paths keep their answers.
				if(pathStateResult.getTheResults() == null){
					HWLog.log.trace(this, "queryPaths(String[],SVCPathIdentification[])",
							"pathStateResult.getTheResults() is null from query");
					result.getTheResults()[i] = new SVCPathQueryResult("IWNH1215E", new String[]{});
					result.setMsgKey("IWNH1001E");
					continue;
				}
				// Each worker queried a single path, so only element 0 of its results and paths is
				// used.
				result.getTheResults()[i] = pathStateResult.getTheResults()[0];
				result.getThePaths()[i] = pathStateResult.getThePaths()[0];
				// A path whose own key isn't IWNH1000I fails the overall result but keeps its
				// entry.
				if(!result.getTheResults()[i].getMsgKey().equals("IWNH1000I")){
					result.setMsgKey("IWNH1001E");
				}
				
			}
			return result;
		}catch(Throwable ex){
			HWLog.log.exception(this, "queryPaths(String[],SVCPathIdentification[])",ex);
			return new SVCPathQueryResult("IWNH1215E", new String[]{});
		}
	}
	
	/**
	 * Asks every hardware client for all its generic paths and concatenates the paths of clients
	 * answering IWNH1000I, in iterator order. Clients answering with another key add a failure
	 * report and set the overall key to IWNH1001E; with no clients at all the key becomes
	 * IWNH1208I and the path array is empty.
	 */
	@SuppressWarnings("unchecked")
	public GenericPathStateResult queryAllGenericPaths(){
		GenericPathStateResult theResult = new GenericPathStateResult("IWNH1000I", new String[]{});
		List pathList = new ArrayList();
		List failureList = new ArrayList();
		boolean hasHWClients = false;

		for(Iterator theIterator = getHardwareClientIterator();theIterator.hasNext();){
			hasHWClients = true;
			IHardwareInterfaces hwClient = (IHardwareInterfaces)theIterator.next();
			GenericPathStateResult pathResult = hwClient.queryAllGenericPaths();
			if(pathResult.getMsgKey().equals("IWNH1000I")){
				GenericPathIdentification[] aPath = pathResult.getThePaths();
				// A successful client may return no path array; it then adds nothing.
				if(aPath != null){
					pathList.addAll(Arrays.asList(aPath));
				}
			}else{
				//For failure conditions, only the message key and inserts are kept
				GenericPathStateResult failure = new GenericPathStateResult(
						pathResult.getMsgKey(), pathResult.getInserts());
				failureList.add(failure);
			}
		}
		
		if(!failureList.isEmpty()){
			theResult.setFailureReport(
					(GenericPathStateResult[])
					failureList.toArray(new GenericPathStateResult[failureList.size()]));
			theResult.setMsgKey("IWNH1001E");
		}
		
		// With no clients the failure list is also empty, so IWNH1208I is never overwritten by
		// IWNH1001E.
		if(!hasHWClients){
			theResult.setMsgKey("IWNH1208I");
		}
		
		//Now stuff in the PathIds
		theResult.setThePaths(
				(GenericPathIdentification[])pathList.toArray(
						new GenericPathIdentification[pathList.size()]));
		
		return theResult;
	}
	
	/**
	 * Writes to HWLog at trace level.
	 */
	private void debugMessage(String method, String message) {
		HWLog.log.trace(this, method, message);
	}
	
	/**
	 * Groups operands by the hardware location of each one's client, creating one worker of
	 * clientWorkerType per distinct location and adding operands in input order. Example: operands
	 * 0, 1 and 2 whose clients report "h1", "h2" and "h1" give two workers, h1 holding operands 0
	 * and 2 and h2 holding operand 1. An empty locations array or a length mismatch returns an
	 * empty map.
	 */
	private <T extends SVCClientWorker> Map<String, T> breakdownByClient(DeviceServerMapping[] locations, List<? extends Object> operands, Class<T> clientWorkerType) 
	{
		String METHOD = "breakdownByClient";
		// Operands are grouped into one worker per hardware location of their client.
		Map<String, T> pairsToLocationMap = new HashMap<String, T>();
		if (locations.length <= 0){
			return pairsToLocationMap;
		}
		if(locations.length != operands.size()){
			Log.error(this, METHOD, "Sizes not equal:" + locations.length + ", " + operands.size());
			return pairsToLocationMap;
		}
		
		for (int i=0;i<locations.length;i++) {
			
			HardwareClient client = getHardwareClient(locations[i]);
			String hardwareLocation;
			// A null client also lands here, since null fails instanceof; its worker gets a null
			// client and reports IWNH1044E when it runs.
			if(!(client instanceof ISVCHardwareClient)) {
				HWLog.log.error(this, "breakdownByClient(...)", "HardwareClient is not of the right type!!!! - it is of type "+client);
				hardwareLocation = locations[i].getServerLocation()[0]; // fall back to the first server location as the grouping key
			}
			else {
				hardwareLocation = client.getHardwareLocation();
			}
			
			// Looking up by location first is what merges operands from different mappings that
			// resolve to the same hardware location into one worker.
			T clientWorker = pairsToLocationMap.get(hardwareLocation);
			if (clientWorker == null) {
				try {
					// newInstance needs a public no-argument constructor, which each worker class
					// here has; a failure is rethrown unchecked and aborts the whole breakdown.
					clientWorker = clientWorkerType.newInstance();
					clientWorker.setHardwareClient((ISVCHardwareClient) client);
					clientWorker.setHardwareLocation(hardwareLocation);
					pairsToLocationMap.put(hardwareLocation, clientWorker);
				} 
				catch (Exception ex) {
					HWLog.log.exception(this, "breakdownByClient(...) - Error occured creating an instance of "+clientWorkerType, ex);
					throw new RuntimeException(ex);
				}
			}
			if (clientWorker != null) {
				clientWorker.addObject(operands.get(i));
			}
		}
		return pairsToLocationMap;
	}
	
	/**
	 * Base worker for breakdownByClient: it carries one client, that client's hardware location
	 * and the operands assigned to it, and subclasses implement performWork against them.
	 */
	public static abstract class SVCClientWorker<T> extends WorkerThread
	{
		/**
		 * Filled by addObject on the building thread before the worker is queued, then read by
		 * performWork on a pool thread.
		 */
		protected ArrayList<T> operands = new ArrayList<T>();
		protected ISVCHardwareClient hardwareClient = null;
		protected String hardwareLocation = null;
		
		/**
		 * Needed by breakdownByClient, which creates workers reflectively and sets the client
		 * afterwards.
		 */
		public SVCClientWorker() {
			
		}
		
		public SVCClientWorker(ISVCHardwareClient hardwareClient) {
			this.hardwareClient = hardwareClient;
		}
		
		public void addObject(T obj) {
			operands.add(obj);
		}
		
		/**
		 * Read-only view of the live list, so later addObject calls show through it.
		 */
		public List<T> getObjects()
		{
			return Collections.unmodifiableList(operands);
		}

		public ISVCHardwareClient getHardwareClient() {
			return hardwareClient;
		}
		
		public void setHardwareClient(ISVCHardwareClient hardwareClient) {
			this.hardwareClient = hardwareClient;
		}

		public String getHardwareLocation() {
			return hardwareLocation;
		}

		public void setHardwareLocation(String hardwareLocation) {
			this.hardwareLocation = hardwareLocation;
		}
	}

	
	
	
	/**
	 * Worker whose operands are SVCPair objects; subclasses pass them to the client as parallel
	 * source and target arrays.
	 */
	public static abstract class SVCPairClientWorker extends SVCClientWorker<SVCPair> {
		public SVCPairClientWorker() {
			super();
		}
		
		public SVCPairClientWorker(ISVCHardwareClient hwClient) {
			super(hwClient);
		}

		/**
		 * Rebuilds the array on each call from the pairs in insertion order, so index i here
		 * matches index i of getTargets and of the client's per-pair results.
		 */
		public SVCVolumeIdentification[] getSources() {
			List<SVCPair> pairs = getObjects();
			SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
			for (int i=0;i<sources.length;i++) {
				sources[i] = pairs.get(i).source;
			}
			return sources;
		}
		public SVCVolumeIdentification[] getTargets() {
			List<SVCPair> pairs = getObjects();
			SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
			for (int i=0;i<targets.length;i++) {
				targets[i] = pairs.get(i).target;
			}
			return targets;
		}
	}
	
	/**
	 * Runs one relationship query for all pairs of one client and keeps the RelationshipResult for
	 * relationshipQuery to read after waitForComplete.
	 */
	public static class QueryPairsWorker extends SVCPairClientWorker {
		
		/**
		 * The mirror values are also passed on to the client's queryRemoteCopyRelationships as its
		 * copy type.
		 */
		public static final int COPY_TYPE_ANY = -1;
		public static final int COPY_TYPE_FLASH_COPY = 4;
		public static final int COPY_TYPE_METRO_MIRROR = 3;
		public static final int COPY_TYPE_GLOBAL_MIRROR = 2;
		
		private RelationshipResult result = null;
		/**
		 * Defaults to any type, so a worker queued without setCopyType queries all relationships.
		 */
		private int copyType = COPY_TYPE_ANY;
		
		public QueryPairsWorker() {
			super();
		}
		
		public QueryPairsWorker(ISVCHardwareClient hardwareClient)
		{
			super(hardwareClient);
		}
		public RelationshipResult getRelationshipResult() {
			return result;
		}

		public void setCopyType(int copyType) {
			this.copyType = copyType;
		}
		
		public int getCopyType() {
			return copyType;
		}
		
		@SuppressWarnings("unchecked")
		public void performWork() 
		{
			try {
				// A null client, left by breakdownByClient when the location had no usable client,
				// yields IWNH1044E with the hardware location as insert.
				if (hardwareClient == null) {
					result = new RelationshipResult("IWNH1044E",new String[]{getHardwareLocation()});
					return;
				}
				
				// Values other than the three named types fall to the default branch and query
				// relationships of any type.
				switch (getCopyType()) {
					case COPY_TYPE_GLOBAL_MIRROR:
					case COPY_TYPE_METRO_MIRROR:
						result = hardwareClient.queryRemoteCopyRelationships(getSources(), getTargets(), getCopyType());
						break;
					case COPY_TYPE_FLASH_COPY:
						result = hardwareClient.queryFlashCopyRelationships(getSources(), getTargets());
						break;
					case COPY_TYPE_ANY:
					default:
						result = hardwareClient.queryRelationships(getSources(), getTargets());
						break;
				}
			}
			catch(Throwable t) {
				// Any Throwable from the client becomes IWNH1215E, so result is set on every path
				// out of performWork.
				HWLog.log.exception(this, "performWork()", t);
				result = new RelationshipResult("IWNH1215E", new String[]{});
			}
		}
	}

	/**
	 * Runs one copy command for all pairs of one client; copyCommand sets the flags before queuing
	 * and reads the CommandResult after waitForComplete.
	 */
	public static class CopyCommandWorker extends SVCPairClientWorker 
	{
		private CommandResult result = null;
		private SVCCopyTypeFlags flags = null;
		
		public CopyCommandWorker() {
			super();
		}
		
		public CopyCommandWorker(ISVCHardwareClient hardwareClient) 
		{
			super(hardwareClient);
		}
		public CommandResult getResult() {
			return result;
		}

		public void setFlags(SVCCopyTypeFlags flags) {
			this.flags = flags;
		}

		public SVCCopyTypeFlags getFlags() {
			return flags;
		}
		
		public void performWork()
		{
			try {
				if (hardwareClient == null) {
					result = new CommandResult("IWNH1044E", new String[]{getHardwareLocation()});
					return;
				}
				
				// FCFlags are tested before RemoteCopyFlags, so flags of both types would run as a
				// flash copy command; null flags match neither and give IWNH1215E.
				if (getFlags() instanceof FCFlags) 
				{
					FCFlags fcFlags = (FCFlags) getFlags();
					result = hardwareClient.fcCommand(fcFlags, getSources(), getTargets());
				}
				else if (getFlags() instanceof RemoteCopyFlags) 
				{
					RemoteCopyFlags rcFlags = (RemoteCopyFlags) getFlags();
					result = hardwareClient.remoteCopyCommand(rcFlags, getSources(), getTargets());
				}
				else {
					HWLog.log.error(this, "performWork()", "Flags specified are of an unknown type - "+getFlags());
					result = new CommandResult("IWNH1215E", new String[]{});
				}
			}
			catch(Throwable t) {
				//Now try catching ClassCastExceptions and exposing a more palatable
				//exception to CSM at large
				result = new CommandResult("IWNH1215E", new String[]{});
			}
		}
	}

	/**
	 * Sends all volume IDs of one client in a single queryVolumes call; only the CommandResult is
	 * kept, and queryVolumes below checks just its success.
	 */
	public static class VolumeQueryClientWorker extends SVCClientWorker<SVCVolumeIdentification> {
		private CommandResult result = null;
		
		protected void performWork() {
			final String METHOD = "performWork";
			try{
				if(hardwareClient == null){
					result = new CommandResult("IWNH1044E",new String[]{getHardwareLocation()});
					Log.error(this, METHOD, "Hardware Client is null");
					return;
				}
				// getObjects hands the client a read-only view of this worker's list.
				result = hardwareClient.queryVolumes(getObjects());
			}
			catch(Exception e) {
				Log.exception(this, METHOD, e);
				result = new CommandResult("IWNH1215E", new String[]{});
			}
		}
		
		public CommandResult getResult() {
			return result;
		}
	}
	
	/**
	 * Queries volumes across clients in parallel, one worker per hardware location, and reduces
	 * the outcome to a single key. A failing worker makes the result carry that failure's key and
	 * inserts; with several failures the one kept is from the last worker waited on, in the map's
	 * undefined order. When mappings and volumeIds differ in length no workers run and the result
	 * reports IWNH1000I.
	 */
	public SVCVolumeQueryResult queryVolumes(DeviceServerMapping[] mappings, List<SVCVolumeIdentification> volumeIds) {
        Map<String, VolumeQueryClientWorker> workers = breakdownByClient(mappings, volumeIds, VolumeQueryClientWorker.class);
        for (VolumeQueryClientWorker worker : workers.values()) {
            ThreadService.getThreadService("SVCTHR", HWLog.log).addWork(worker);
        }
        CommandResult lastFailure = null;
        for (VolumeQueryClientWorker worker : workers.values()) { 
            worker.waitForComplete();
            if (!worker.getResult().isSuccessful()) {
                lastFailure = worker.getResult();
            }
        }
       	
       	if (lastFailure != null) {
           	return new SVCVolumeQueryResult(lastFailure.getMsgKey(), lastFailure.getInserts());
        }
        else {
           	return new SVCVolumeQueryResult("IWNH1000I");
        }
	}	
	
	/**
	 * Holds one source and its target so breakdownByClient can move them together into the same
	 * worker.
	 */
	private static class SVCPair {
		private final SVCVolumeIdentification source;
		private final SVCVolumeIdentification target;
		private SVCPair(SVCVolumeIdentification source, SVCVolumeIdentification target) {
			this.source = source;
			this.target = target;
		}
		public SVCVolumeIdentification getSource() {
			return source;
		}
		public SVCVolumeIdentification getTarget() {
			return target;
		}
	}

	/**
	 * Like getNtpIP this needs the concrete SVCCLIHardwareClient; a missing client gives IWNH1204E
	 * with the location string, and a client of another type or any Exception gives IWNH1215E.
	 */
	protected SVCClockResult querySystemClock(DeviceServerMapping location) {
		String METHOD = "querySystemClock";
		try{		
			SVCCLIHardwareClient client = (SVCCLIHardwareClient)getHardwareClient(location);
			if(client == null){
				HWLog.log.trace(this, METHOD, "Client could not be found");
				return new SVCClockResult("IWNH1204E", new String[]{location.toString()});
			}
			return client.querySystemClock();
		}
		catch(Exception ex){
			HWLog.log.trace(this, METHOD, "The wrong type of Hardware Client has been returned: " + ex.getMessage());
			HWLog.log.exception(this, METHOD,ex);
			return new SVCClockResult("IWNH1215E", new String[]{});
		} 
	}	
}
