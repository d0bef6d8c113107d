/*
 * Keeps a process-wide map from session group name to the number of sessions in it, and keeps the
 * database group table in step with it. startup seeds the map once, and updateSessionGroup moves
 * one session between groups. A group is added to the database when its first session joins and
 * removed when its count reaches zero. getInstance, startup and updateSessionGroup all synchronize
 * on the static LOCK.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Group Manager keeps track of the session groups and
 * the number of sessions in each group.
 * 
 */
public class GroupMgr implements CSMComponent {

	private static GroupMgr instance = null;
	/**
	 * Guards both singleton creation and every change to the groups map.
	 */
	private static Object LOCK = new Object();
	
	private boolean isStarted = false;
	/**
	 * Group name to session count; entries that fall to zero or below are removed.
	 */
	private Map<String,Integer> groups = new HashMap<String,Integer>();
	
	public static GroupMgr getInstance() {
		if(instance == null) {
			synchronized(LOCK) {
				if(instance == null) {
					instance = new GroupMgr();
				}
			}
		}
		return instance;
	}
	
	private GroupMgr() {}
	
	/**
	 * Example: a session moves from "A" (count 1) to "B" (absent). "A" drops to 0, so it is
	 * removed from the map and the database, and "B" is added to the database with count 1. Null
	 * or empty names mean no group and are never counted.
	 */
	public  void updateSessionGroup(StateMgr session, String group)
	        throws CSMDBException {
		final String METHOD = "updateSessionGroup";
		String sessionName = session.getSessionName();
		synchronized(LOCK) {
			SessionDBCmdHandler dbh = new SessionDBCmdHandler();
			try {
				String oldGroup = session.getSessionInfo().getGroup();
				// Null-safe equality, so null to null counts as unchanged and nothing is written.
				if( oldGroup == null ? group == null : oldGroup.equals(group) ) {
					    Log.trace(this, METHOD, "Group name " + group + 
									" for session " + sessionName + " is unchanged, returning");
					    return;
				}
				dbh.updateSessionGroup(sessionName, group);
				session.setGroup(group);
				if( oldGroup != null && !oldGroup.isEmpty() ) {
					// If the old group is missing from the map (for example after a failed
					// startup), no count is decremented.
					if(groups.containsKey(oldGroup)) {
						int count = groups.get(oldGroup).intValue();
						if(--count <=0) {
							Log.trace(this, METHOD, "Removing now empty group " + oldGroup);
							groups.remove(oldGroup);
							SessionDBCmdHandler.removeSessionGroup(oldGroup);
						} else {
							groups.put(oldGroup,count);
						}
					}
				}
				if(group != null && !group.isEmpty()) {
					if (!groups.containsKey(group)) {
						Log.trace(this, METHOD, "Adding new session group " + group);
						SessionDBCmdHandler.addSessionGroup(group);
						groups.put(group,1);
					} else {
						int count = groups.get(group).intValue();
						count++;
						groups.put(group,count);
					}
				}
			} finally {
				if (dbh!=null)
					try { dbh.close(); } catch (CSMDBException e1) {
					    Log.exception(this, METHOD + ": internal exception closing dbh"
									, e1);
					}
			}
		 }
	}
	

	public void shutdown() {
	}

	/**
	 * Runs at most once. isStarted is set even when loading throws, so a failed load is not
	 * retried and the map may be incomplete.
	 */
	public void startup() {
		final String METHOD = "startup";
		Log.entry(this, METHOD);
		synchronized(LOCK) {
			if(isStarted) { return; }
			try {
				// Each stored group starts at 0, so a group with no sessions is purged below.
				List<String> groupList = SessionDBCmdHandler.getAllSessionGroups();
				for(String group: groupList ) {
					groups.put(group, 0);
				}
				Map<String,Integer> groupMap = SessionDBCmdHandler.getAllSessionGroupsAndCounts();
				// Replaces the seeded zeros with real session counts.
				updateGroupWithMap(groupMap);
				purgeEmptyGroups();
			} catch(Exception e)  {
				Log.exception(this, METHOD, e);
				Log.trace(this,METHOD,"Error trying to start the group manager!");
			}
			isStarted = true;
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * Gathers names first and removes them afterwards, because removing entries while iterating
	 * keySet would throw ConcurrentModificationException.
	 */
	private void purgeEmptyGroups() throws CSMDBException {
		final String METHOD ="purgeEmptyGroups";
		ArrayList<String> purge = new ArrayList<String>();
		for ( String group : groups.keySet() ) {
			if(groups.get(group).intValue() <=0) {
				Log.trace(this, METHOD, "Found empty group " + group);
				SessionDBCmdHandler.removeSessionGroup(group);
				purge.add(group);
			}
		}
		for ( String group : purge) {
			groups.remove(group);
		}
	}
	
	/**
	 * Groups that sessions reference but the group table lacks are added to the database before
	 * their counts are set.
	 */
	private void updateGroupWithMap(Map<String, Integer> groupMap) throws CSMDBException {
		final String METHOD="updateGroupWithMap";
		Set<String> groupSet = groupMap.keySet();
		for(String group: groupSet ) {
			if (!groups.containsKey(group)) {
				Log.trace(this,METHOD,"Found group " + group + " with session but wasn't in the group table.");
				SessionDBCmdHandler.addSessionGroup(group);
			}
			groups.put(group, groupMap.get(group));
		}
	}
}
