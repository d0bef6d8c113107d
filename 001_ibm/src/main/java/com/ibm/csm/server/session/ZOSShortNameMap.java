/*
 * Keeps a two-way mapping between a session and sequence name pair and a short name, held in two
 * HashMaps that put and the remove methods change together. Every method is synchronized on the
 * instance, so a reader never sees one map updated without the other. Lookups build a fresh
 * SessionSequenceName key on each call, which works because that key compares by value. The
 * single-argument forms stand for an entry stored with an empty sequence name.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.server.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A simple bidirectional mapping between the sessionName and sessionShortName.
 */
public class ZOSShortNameMap {
	
	private final Map<SessionSequenceName, String> sessionNameToSessionShortNameMap = new HashMap<SessionSequenceName, String>();
	private final Map<String, SessionSequenceName> sessionShortNameToSessionNameMap = new HashMap<String, SessionSequenceName>();
	
	/**
	 * Writes the forward and reverse entries in one locked step; an existing entry for the same
	 * key or short name is replaced, not rejected.
	 */
	protected synchronized void put(String sessionName, String sequenceName, String sessionShortName){
		final String METHOD = "ZOSShortNameMap.put()";
		Log.entry(this, METHOD, sessionName + "|" + sequenceName + " is mapped to short name " + sessionShortName);
	
		sessionNameToSessionShortNameMap.put(new SessionSequenceName(sessionName, sequenceName), sessionShortName);
		sessionShortNameToSessionNameMap.put(sessionShortName, new SessionSequenceName(sessionName, sequenceName));
	}
	
	protected synchronized boolean containsSessionName(String sessionName, String sequenceName){
		return sessionNameToSessionShortNameMap.containsKey(new SessionSequenceName(sessionName, sequenceName));
	}
	
	protected synchronized String getShortName(String sessionName, String sequenceName){
		return sessionNameToSessionShortNameMap.get(new SessionSequenceName(sessionName, sequenceName));
	}
	
	/**
	 * Matches only an entry stored with an empty sequence name, not any sequence of this session.
	 */
	protected synchronized boolean containsSessionName(String sessionName){
		return sessionNameToSessionShortNameMap.containsKey(new SessionSequenceName(sessionName, ""));
	}
	
	protected synchronized String getShortName(String sessionName){
		return getShortName(sessionName, "");
	}	
	
	/**
	 * Returns null when the short name is not mapped.
	 */
	protected synchronized String getSessionName(String sessionShortName){
		SessionSequenceName entry = sessionShortNameToSessionNameMap.get(sessionShortName); 
		if (entry != null) {
			return entry.getSessionName();
		}
		return null;
	}
	
	protected synchronized String getSequenceName(String sessionShortName){
		SessionSequenceName entry = sessionShortNameToSessionNameMap.get(sessionShortName); 
		if (entry != null) {
			return entry.getSequenceName();
		}
		return null;
	}
	
	protected synchronized boolean containsSessionShortName(String sessionShortName){
		return sessionShortNameToSessionNameMap.containsKey(sessionShortName);
	}
	
	/**
	 * Removes every sequence of the session: each matching forward entry gives the short name to
	 * drop from the reverse map, and the iterator's own remove keeps the loop from failing with a
	 * ConcurrentModificationException.
	 */
	protected synchronized void removeSessionName(String sessionName){		
		
		Iterator<Map.Entry<SessionSequenceName, String>> itr = sessionNameToSessionShortNameMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<SessionSequenceName, String> entry = itr.next();
			if (entry.getKey().getSessionName().equals(sessionName)) {
				sessionShortNameToSessionNameMap.remove(entry.getValue());
				itr.remove();
			}
		}
	}
	
	/**
	 * The reverse entry is dropped only when the forward entry existed, since its value is the
	 * short name used as the reverse key.
	 */
	protected synchronized void removeSessionName(String sessionName, String sequenceName){		
		String shortName = sessionNameToSessionShortNameMap.remove(new SessionSequenceName(sessionName, sequenceName));
		if (shortName != null) {
			sessionShortNameToSessionNameMap.remove(shortName);
		}
	}
	
	protected synchronized void clear(){
		sessionNameToSessionShortNameMap.clear();
		sessionShortNameToSessionNameMap.clear();
	}
	
	/**
	 * Map key whose equals and hashCode both use the two names and allow nulls, so equal names
	 * always find the same entry.
	 */
	private static class SessionSequenceName {
		private final String sessionName;
		private final String sequenceName;
		
		public SessionSequenceName(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}
		
		private String getSessionName() {
			return sessionName;
		}
		
		private String getSequenceName() {
			return sequenceName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((sequenceName == null) ? 0 : sequenceName.hashCode());
			result = prime * result + ((sessionName == null) ? 0 : sessionName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SessionSequenceName other = (SessionSequenceName) obj;
			if (sequenceName == null) {
				if (other.sequenceName != null)
					return false;
			} else if (!sequenceName.equals(other.sequenceName))
				return false;
			if (sessionName == null) {
				if (other.sessionName != null)
					return false;
			} else if (!sessionName.equals(other.sessionName))
				return false;
			return true;
		}

	}
}
