/*
 * Keeps one shared instance of this class that stores a single
 * QueryAsyncMasterStatusResultDetailed per master, keyed by session number, storage system name
 * and master LSS. getMasterStatusResult returns the stored object for the key built from a new
 * result. The first result seen for a key is cloned and stored, and later callers with the same
 * key get that same stored object back. removeMasterStatusResult drops an entry by the same three
 * values. Lookups, inserts and removals all lock on the map.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.server.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class creates a cache for QueryAsyncMasterStatusResultDetailed
 * objects.
 */
public class GMMasterStatusCache {

    private static GMMasterStatusCache histories = new GMMasterStatusCache();

    /**
     * Always returns the one instance created when the class loads, so every caller shares one
     * table.
     */
    public synchronized static GMMasterStatusCache getMasterStatusCache() {
	return histories;
    }

    protected GMMasterStatusCache() {
    }

    /* Key is session + storage system + masterLss */
    private Map<MasterUniqueIdentifier, QueryAsyncMasterStatusResultDetailed> table = new HashMap<MasterUniqueIdentifier, QueryAsyncMasterStatusResultDetailed>();

    
    /**
     * Returns the cached object, not originalResult, so a newer result with the same key never
     * replaces the stored entry; callers that want fresh values must remove the entry first.
     */
    public QueryAsyncMasterStatusResultDetailed
    	getMasterStatusResult(QueryAsyncMasterStatusResultDetailed originalResult)
    {
    	MasterUniqueIdentifier masterID = new MasterUniqueIdentifier(originalResult);
    	
    	Log.trace(this, "getMasterStatusResult", "looking for " + masterID);
    	// The get and the put run under one lock, so two threads asking for the same new key end
    	// up sharing one stored clone.
    	synchronized(table) {
        QueryAsyncMasterStatusResultDetailed cacheObject = table
            .get(masterID);

        if (cacheObject == null) {
        	Log.trace(this, "getMasterStatusResult", "Building a new status object.");
        	// Only the first result for a key is cloned and kept; originalResult itself is never
        	// put in the table.
        	cacheObject = originalResult.clone();
        	table.put(masterID, cacheObject);
        }
        Log.exit(this, "getMasterStatusResult", "returning cacheObject: " + cacheObject.toString());
        	return cacheObject;

    	} //end synchronized
    }
 
    /**
     * The arguments must match what getMasterStatusResult read from the result (session number,
     * master ESS name, master LSS), or the key will not be found.
     */
    public void removeMasterStatusResult(int sessionNumber, String storageSystem, int lss)
    {
    	
    	MasterUniqueIdentifier masterID = new MasterUniqueIdentifier(sessionNumber,
    			storageSystem, lss);
    	Log.trace(this, "removeMasterStatusResult", "removing = " + masterID);
    	QueryAsyncMasterStatusResultDetailed result = null;
    	
    	synchronized(table)
    	{
    		result = table.remove(masterID);
    	}
    	
        // A missing entry is only logged as a warning; nothing is thrown.
        if(result == null)
        {
        	Log.warning(this, "removeMasterStatusResult", "Warning: tried to remove a status object that wasn't there.");
        }	
    }
    
    public int cacheSize()
    {
    	return table.size();
    }

    /**
     * Identifies a master by session number, storage system and LSS.
     *
     */
    private static class MasterUniqueIdentifier
    {
    	final int sessionNumber;
    	final String storageSystem;
    	final int lss;
    	
    	private  MasterUniqueIdentifier(QueryAsyncMasterStatusResultDetailed originalResult)
    	{
    		sessionNumber = originalResult.getSessionNumber();
    		storageSystem = originalResult.getMasterEssName();
    		lss = originalResult.getMasterLss();
    	}
    	
     	private MasterUniqueIdentifier(int sessionNumber, 
    			String storageSystem, int lss)
     	{
     		this.sessionNumber = sessionNumber;
     		this.storageSystem = storageSystem;
     		this.lss = lss;
     	}
     	
    	public boolean equals(Object o)
    	{
            // Also returns false for null, because instanceof is false for null.
            if (! (o instanceof MasterUniqueIdentifier) )
            {
                return false;
            }

            MasterUniqueIdentifier v = (MasterUniqueIdentifier) o;
            
            if (sessionNumber != v.sessionNumber)
            {
                return false;
            }
            
            if (lss != v.lss)
            {
                return false;
            }

            // Compared last; a null storageSystem on this key throws NullPointerException here and
            // in hashCode.
            if (! storageSystem.equals(v.storageSystem))
            {
                return false;
            }           
            return true;		
    	}
    	
    	public int hashCode()
    	{
    		// Adds the three parts, so keys that are equal by equals always get equal hashes.
    		// Example: name hash h, lss 0x10, session 3 gives h + 19. Different keys can share a
    		// sum; equals tells them apart.
    		return storageSystem.hashCode() + lss + sessionNumber;
    	}
    	
    	public String toString()
    	{
    		return storageSystem + " lss = " + lss + 
    			" session = " + sessionNumber;

    	}
    }
}
