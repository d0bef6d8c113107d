package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.Work;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.FCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.RCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;

import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * De-coupled means for detecting 
 * and firing changes to the consistency group
 **/
public class SVCCLIConsistencyGroupPoller implements Work {
	private static final long serialVersionUID = 1L;
	private SVCCLIHardwareClient hardwareClient = null;
	private Hashtable<String, ConsistencyGroupEntry> consistencyGroups = new Hashtable<String, ConsistencyGroupEntry>();
	private Semaphore semaphore = new Semaphore(1);
	
	/**
	 * Default maximum age of a cached consistency group: 600 seconds (10 minutes).
	 */
	private static final int DEFAULT_MAX_AGE_IN_SEC = 600;
	
	/**
	 * Default upper bound for the maximum age: 1500 seconds (25 minutes).
	 */
	private static final int DEFAULT_MAX_MAX_AGE_IN_SEC = 25 * 60;
	
	/**
	 * Default lower bound for the maximum age: 150 seconds (2.5 minutes).
	 */
	private static final int DEFAULT_MIN_MAX_AGE_IN_SEC = 150;

	/** 
	 * @param hardwareClient client used to query the hardware
	 */
	public SVCCLIConsistencyGroupPoller(SVCCLIHardwareClient hardwareClient) {
		this.hardwareClient = hardwareClient;
	}
	
	/**
	 * Queries the flashcopy and remote copy consistency groups from the hardware,
	 * converts them into consistency group objects and fires an event for each
	 * group that is new or has changed.
	 * 
	 * Only one thread runs this routine at a time for this instance; other callers
	 * return immediately.
	 */
	@Override
	public void work() {
		final String METHOD = "work [" + hardwareClient.getBoxName() + "]";
		
		// Non-blocking on purpose: an overlapping run is skipped rather than queued. This return
		// sits outside the try, so release only happens for a caller that acquired the permit.
		if (!semaphore.tryAcquire()) {
			Log.exit(this, METHOD, "Another thread is already running");
			return;
		}
		
		try {
			// Taken once per poll, so every group seen in this run gets the same timestamp for
			// change and expiry checks.
			long currentTime = System.currentTimeMillis();
			
			// Connection state 0 means connected
			if (hardwareClient.getConnectionStates()[0] != 0) {
				Log.debug(this, METHOD, "Not connected - will try again later");
				return;
			}
			
			//Access the local cluster object. Used to retrieve the local system name and alias.
			Cluster localCluster = null;
			try {
				ClusterQueryResult clusters = (ClusterQueryResult) hardwareClient.executeCommand(
					new ClusterQuery(), ClusterQueryResult.class);
				
				if(clusters.isSuccess()) {
					localCluster = clusters.getLocalCluster();
				} else {
					Log.warning(this, METHOD, "Error querying for clusters. " + clusters.getMessage());
					return;
				}
			} catch (Exception ex) {
				Log.exception( this, METHOD, ex);
				return;
			}
			CSMConfiguration.forceGet("svc.polling.consistgrp.maxAge", DEFAULT_MAX_AGE_IN_SEC);
			
			//Consistency groups will be retrieved from the control devices and compared against
			//our cache and if different than fire is called to show a change is needed.
			try { 
				FCConsistencyGroupQuery fcCGQuery = new FCConsistencyGroupQuery();
				FCConsistencyGroupQueryResult fcCGQueryResult = (FCConsistencyGroupQueryResult) hardwareClient.executeCommand(
						fcCGQuery, FCConsistencyGroupQueryResult.class);
	
	            if (!fcCGQueryResult.isSuccess()) {
	            	Log.error(this, METHOD, "Failed the query for the flashcopy consistency groups: " + 
	                        fcCGQueryResult.getMessage());
	                return;
	            }
	
	            FlashCopyConsistencyGroup[] fcConsistGroups = fcCGQueryResult.getConsistencyGroups();
	            for (int i = 0; i < fcConsistGroups.length; i++) {
	                String fccgId = Integer.toString(fcConsistGroups[i].getId());
	                SVCFCConsistencyGroup fcConsistencyGroup = new SVCFCConsistencyGroup(localCluster.getAlias(),
	                        fcConsistGroups[i].getName(), fccgId);
	                //We have little information available on the flashcopy consistency groups. The status only reports if
	                //the consistency group is on or off.
	                fcConsistencyGroup.setGroupState(fcConsistGroups[i].getStatus());
	                if (consistencyGroupChanged(fcConsistencyGroup, currentTime)) {
	                    fireConsistencyGroupChangedEvent(fcConsistencyGroup);
	                }
	            }
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
			
			// This pass has no catch of its own: an exception leaves work() after the finally
			// releases the semaphore.
			RCConsistencyGroupQuery consistencyGroupQuery = new RCConsistencyGroupQuery();
			RCConsistencyGroupQueryResult rcCGQueryResult = (RCConsistencyGroupQueryResult) hardwareClient.executeCommand(consistencyGroupQuery, RCConsistencyGroupQueryResult.class);
			if (!rcCGQueryResult.isSuccess()) {
				Log.error(this, METHOD, "Failed the query for the remote copy consistency groups: " + rcCGQueryResult.getMessage());
				return;
			}
			
			RemoteCopyConsistencyGroup rcConsistGroups[] = rcCGQueryResult.getConsistencyGroups();
			
			for (int i=0; i < rcConsistGroups.length; i++) {
				
				// The system name stays "UNKNOWN" unless the local cluster is the master. The ID
				// is set in both branches.
				SVCRemoteCopyConsistencyGroup rcConsistGroup = new SVCRemoteCopyConsistencyGroup("UNKNOWN", rcConsistGroups[i].getName(), rcConsistGroups[i].getCopyType());
				if (localCluster.getName().equalsIgnoreCase(rcConsistGroups[i].getMasterClusterName())) {
					rcConsistGroup.setSystemName(localCluster.getAlias());
					rcConsistGroup.setSystemConsistencyGroupID(Integer.toString(rcConsistGroups[i].getId()));
				} else {
					rcConsistGroup.setSystemConsistencyGroupID(Integer.toString(rcConsistGroups[i].getId()));	
				}
				
				//The native state of the consistency group holds the information about the current status.
				rcConsistGroup.setNativeState(rcConsistGroups[i].getState());
				
				//Set the primary for the cluster.
				switch (rcConsistGroups[i].getPrimary()) {
					// Primary codes: 1 maps to Master, 2 to Auxiliary, 0 and 3 to None, and
					// anything else to Unknown.
					case 1: 
						rcConsistGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Master);
						break;
					case 2:
						rcConsistGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Auxiliary);
						break;
					case 0:	
					case 3:
						rcConsistGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.None);
						break;
					default:
						Log.debug(this, "SVCCLIConsistencyGroupPoller", "Unknown primary state");
						rcConsistGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Unknown);
				}
								
				if (consistencyGroupChanged(rcConsistGroup, currentTime)) {
					fireConsistencyGroupChangedEvent(rcConsistGroup);
				}
			}
		} finally {
			semaphore.release();
		}
	}
	
	/**
	 * Update the map if the consistency group has been modified or doesn't currently exist.
	 * 
	 * @param consistencyGroup
	 * @param modificationTime
	 * @return true if this is a new change to the consistency group.
	 */
	private boolean consistencyGroupChanged(SVCConsistencyGroup consistencyGroup, long modificationTime) {
		// Builds the cache entry for a new group, or reports a change when the group state, the
		// remote copy native state or the primary differs from the cached copy.
		final String METHOD = "consistencyGroupChanged [" + hardwareClient.getHardwareLocation() + "]";
		
		boolean changed = false;
		// Locked because removeConsistencyGroupFromMap can change the table from another thread
		// while a poll is running.
		synchronized (consistencyGroups) {
			String key = ConsistencyGroupEntry.generateKey(consistencyGroup);
			ConsistencyGroupEntry cGroupEntry = consistencyGroups.get(key);
			if (cGroupEntry == null) {
				cGroupEntry = new ConsistencyGroupEntry(consistencyGroup, modificationTime);
				Log.debug(this, METHOD, "Found new consistency group: " + consistencyGroup.getCGroupName() + " key = " + key);
				consistencyGroups.put(key, cGroupEntry);
				changed = true;
			} else {
				SVCConsistencyGroup mappedGroup = cGroupEntry.getConsistencyGroup();
				if (mappedGroup.getGroupState() != consistencyGroup.getGroupState()) {	
					Log.debug(this, METHOD, "Consistency group " + consistencyGroup.getCGroupName() + " changed state to " + consistencyGroup.getGroupState());
					changed = true;
				} else {
					if (consistencyGroup instanceof SVCRemoteCopyConsistencyGroup) {
						if (((SVCRemoteCopyConsistencyGroup)consistencyGroup).getNativeState() != 
							((SVCRemoteCopyConsistencyGroup)mappedGroup).getNativeState()) {
							
							Log.debug(this, METHOD, "Consistency group + " + consistencyGroup.getCGroupName() + " changed native states to " + ((SVCRemoteCopyConsistencyGroup)consistencyGroup).getNativeState());
							changed = true;
						} else {
							
							// Check to see if the primary has changed. Don't look
							// for a change event if the new value is unknown or none
		
							SVCConsistencyGroup.PrimaryCluster newPrimary = consistencyGroup.getPrimary();
							SVCConsistencyGroup.PrimaryCluster oldPrimary = mappedGroup.getPrimary();
							
							// A move to Unknown or None fires nothing; the cached primary is kept
							// until some other change replaces the entry.
							if (newPrimary != oldPrimary && newPrimary != SVCConsistencyGroup.PrimaryCluster.Unknown && 
								newPrimary != SVCConsistencyGroup.PrimaryCluster.None) {
								Log.debug(this, METHOD, "Consistency group + " + consistencyGroup.getCGroupName() + " switched direction. Primary is " + consistencyGroup.getPrimary().toString());
								changed = true;
							} 
						}
					}
				}
            }
			
			// Entries expire by age, not by change: modificationTime only moves when a change is
			// recorded, so an unchanged group is dropped once the bound passes and the next poll
			// re-adds it as new and fires again. With the 600 s default, a group first seen at t=0
			// is dropped by the first poll after t=600 s. If it also changed in this call, the
			// update below lands on the removed entry.
			if (modificationTime - cGroupEntry.getModificationTime() > getMaxAgeInMillis()) {
					consistencyGroups.remove(key);
			}
			
			if (changed) {
				cGroupEntry.setConsistencyGroup(consistencyGroup, modificationTime);
			}
		}
		return changed;
	}
	
	/**
	 * @return the maximum age in milliseconds, bounded by the configured minimum and maximum.
	 */
	private long getMaxAgeInMillis() {
		int maxAgeInSecs = CSMConfiguration.get("svc.polling.consistgrp.maxAge", DEFAULT_MAX_AGE_IN_SEC);
		// Widened to long before multiplying so that large second values cannot overflow int.
		long maxAgeInMillis = (long)maxAgeInSecs * 1000;
		
		long maximumMaxAgeInMillis = getMaximumMaxAgeInMillis();
		// The upper bound is checked first, so if the configured minimum exceeds the maximum, an
		// oversized value comes back as the maximum. Example: a setting of 3600 gives 3,600,000
		// ms, which exceeds 1,500,000 and returns 1,500,000.
		if (maxAgeInMillis > maximumMaxAgeInMillis) {
			Log.warning( this, "getMaxAgeInMillis()", "Max age specified in property (" + maxAgeInMillis + ") exceeds maximum max age (" + maximumMaxAgeInMillis + ")- using maximum max age");
			return maximumMaxAgeInMillis;
		}
		
		long minimumMaxAgeInMillis = getMinimumMaxAgeInMillis();
		// Example: a setting of 60 gives 60,000 ms, which is below 150,000 and returns 150,000.
		if (maxAgeInMillis < minimumMaxAgeInMillis) {
			Log.warning( this, "getMaxAgeInMillis()", "Max age specified in property (" + maxAgeInMillis + ") is less than minimum max age (" + minimumMaxAgeInMillis + ")- using minimum");
			return minimumMaxAgeInMillis;
		}
		
		return maxAgeInMillis;
	}
	
	/**
	 * @return Return the maximum possible age as a long.
	 */
	private long getMaximumMaxAgeInMillis() {
		int maximumMaxAge = CSMConfiguration.get("svc.polling.consistgrp.maximumMaxAge", DEFAULT_MAX_MAX_AGE_IN_SEC);
		long maximumMaxAgeInMillis = (long)maximumMaxAge * 1000;
		return maximumMaxAgeInMillis;
	}
	
	/**
	 * @return Return the minimum possible age as a long.
	 */
	private long getMinimumMaxAgeInMillis() {
		int minimumMaxAge = CSMConfiguration.get("svc.polling.consistgrp.minimumMaxAge", DEFAULT_MIN_MAX_AGE_IN_SEC);
		long minimumMaxAgeInMillis = (long)minimumMaxAge * 1000;
		return minimumMaxAgeInMillis;
	}
	
	/**
	 * Send an event to the hardware manager to update the hardware model
	 * @param consistencyGroup Consistency group to deliver to the model
	 */
	private void fireConsistencyGroupChangedEvent(SVCConsistencyGroup consistencyGroup) {
		ConsistencyGroupEvent event = new ConsistencyGroupEvent(consistencyGroup);
		CSM.getSvcHwMgr().sendEvent(event);
	}
	
	/**
	 * Remove the consistency group from the cache.
	 * 
	 * @param consistencyGroup consistency group to remove
	 */
	public void removeConsistencyGroupFromMap( SVCConsistencyGroup consistencyGroup) {
		final String METHOD = "removeConsistencyGroupFromMap";
		
		// The key is built from the system ID and not the name; the name check here only guards
		// the call.
		if ( consistencyGroup == null || consistencyGroup.getConsistencyGroupName() == null ) {
			return;
		}
		
		String key = ConsistencyGroupEntry.generateKey(consistencyGroup);
		Log.debug(this, METHOD, "Going to remove " + consistencyGroup.getCGroupName() + "; key = " + key);
		ConsistencyGroupEntry entry;
		synchronized (consistencyGroups) {
			entry = consistencyGroups.remove( key );
		}
		if ( entry == null ) {
			Log.debug(this, METHOD, "Nothing removed from consistencyGroups table for " + consistencyGroup.getCGroupName() + "; key = " + key);
		}
	}
	
	/**
	 * Cached consistency group with the time it was last updated.
	 */
	static class ConsistencyGroupEntry {
		
		SVCConsistencyGroup consistencyGroup;
		long modificationTime;
		
		/**
		 * @param consistencyGroup
		 * @param modificationTime
		 */
		public ConsistencyGroupEntry(SVCConsistencyGroup consistencyGroup, long modificationTime) {
			// Fields start cleared and are then set through the same path used for later updates.
			this.consistencyGroup = null;
			this.modificationTime = 0;
			
			setConsistencyGroup(consistencyGroup, modificationTime);
		}
		
		/**
		 * Generate the key for a consistency group
		 * 
		 * @param cg
		 * @return key
		 */
		public static String generateKey(SVCConsistencyGroup cg) {
			String localCgId = cg.getSystemConsistencyGroupID();
			String type = cg.getClass().getName();
			
			// The class name is part of the key, so a flashcopy group and a remote copy group with
			// the same ID get separate entries. The name is not part of the key.
			String key = type + ":" + localCgId;
			return key;
		}		
		
		/**
		 * Update the consistency group data
		 * 
		 * @param consistencyGroup
		 * @param modificationTime
		 */
		public void setConsistencyGroup(SVCConsistencyGroup consistencyGroup, long modificationTime) {
			this.consistencyGroup = consistencyGroup;
			this.modificationTime = modificationTime;
		}
		
		public SVCConsistencyGroup getConsistencyGroup() {
			return consistencyGroup;
		}
		
		public long getModificationTime() {
			return modificationTime;
		}
	}

	@Override
	public String toString() {
		return "SVCCLIConsistencyGroupPoller for [" + hardwareClient.getHardwareLocation() + "]";
	}
	
	@Override
	public int hashCode() {
		// Kept consistent with equals: both use toString, which holds only the hardware location.
		return toString().hashCode();
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( obj == null ) {
			return false;
		}
		// Two pollers for the same hardware location are equal. Any object whose toString gives
		// the same text also compares equal.
		return toString().equals(obj.toString());
	}
}
