/*
 * Keeps a table of Session objects, keyed by name, that mirrors the server's sessions, plus the
 * copy rules the server offers. getAllSessions, getSession on a miss and updateSessionDetails call
 * refreshSessions, which asks the session manager for all overviews. It updates existing Session
 * objects in place, adds new ones and drops names the server no longer lists. Details events come
 * in through sessionInfoChange, which can add a session before the next refresh. The session types
 * live in a volatile array replaced only by queryAvailableSessionTypes, so
 * getAvailableSessionTypes gives an empty array until that succeeds.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.SessionMgrClientImpl;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The sessions of the server as the GUI shows them, by name, read again from the server whenever
 * the list is asked for, and the session types (copy rules) the server offers.
 */
public class SessionHandler {

	private static final Logger log = LoggerFactory.getLogger("ServletLogger", SessionHandler.class);

	/**
	 * Single gets and puts from unsynchronized callers rely on Hashtable's own locking; a whole
	 * refresh runs under this handler's lock.
	 */
	private final Hashtable<String, Session> sessions = new Hashtable<String, Session>();

	/**
	 * Always replaced whole, never changed in place; volatile so readers see the latest array.
	 */
	private volatile CopyRules[] sessionTypes = new CopyRules[0];

	private InternalClient getClient() {
		return ConnectionFactory.getClient(null);
	}

	/**
	 * Reads the overviews of all sessions and brings the list in line with them.
	 */
	private synchronized void refreshSessions() {
		InternalClient client = getClient();
		SessionMgrInterface mgr = (client == null) ? null : client.getSessionMgr();
		// Only that client implementation offers getSessionOverviews; with no client, no manager
		// or another implementation the table stays as it was.
		if (!(mgr instanceof SessionMgrClientImpl)) {
			return;
		}
		SessionList list;
		try {
			list = ((SessionMgrClientImpl) mgr).getSessionOverviews();
		} catch (CSMException e) {
			log.error("refreshSessions", e.getMessage(), e);
			return;
		}
		// A null answer keeps the old table, but an empty array of overviews empties it through
		// the retainAll below.
		if (list == null || list.getOverviews() == null) {
			return;
		}
		Set<String> names = new HashSet<String>();
		for (SessionOverview overview : list.getOverviews()) {
			names.add(overview.getSessionName());
			// Existing Session objects are updated, not replaced, so callers holding one see the
			// new overview and keep any details.
			Session session = sessions.get(overview.getSessionName());
			if (session == null) {
				sessions.put(overview.getSessionName(), new Session(overview));
			} else {
				session.setOverview(overview);
			}
		}
		// Removing through the key set drops every session the server no longer listed.
		sessions.keySet().retainAll(names);
	}

	/**
	 * @return the sessions, by name
	 */
	public Session[] getAllSessions() {
		refreshSessions();
		Session[] all = sessions.values().toArray(new Session[0]);
		// Sorted with String.compareTo, so case matters: "B" sorts before "a".
		Arrays.sort(all, (a, b) -> a.getSessionName().compareTo(b.getSessionName()));
		return all;
	}

	/**
	 * @return the session with the name, or null when the server has none
	 */
	public Session getSession(String name) {
		if (name == null) {
			return null;
		}
		// A cached session is returned without asking the server; only a miss triggers a refresh.
		Session session = sessions.get(name);
		if (session == null) {
			refreshSessions();
			session = sessions.get(name);
		}
		return session;
	}

	public boolean isSessionKnown(String name) {
		return getSession(name) != null;
	}

	/**
	 * @return how many sessions are normal (or inactive), warning and severe
	 */
	public int[] getSessionCounts() {
		int[] counts = new int[3];
		for (Session session : getAllSessions()) {
			int status = session.getOverview().getStatus();
			// A status below 0 counts as normal, 1 as warning, and 2 or more as severe; for
			// example statuses -1, 0, 1 and 5 give {2, 1, 1}.
			counts[(status < 0) ? 0 : Math.min(status, 2)]++;
		}
		return counts;
	}

	/**
	 * Takes the details the server gave for a session.
	 */
	public void sessionInfoChange(SessionInfoEvent event) {
		SessionInfo info = event.getSessionInfo();
		Session session = sessions.get(info.getSessionName());
		// A session not yet in the table is added from the details themselves, and then also gets
		// them as its details.
		if (session == null) {
			sessions.put(info.getSessionName(), new Session(info));
			session = sessions.get(info.getSessionName());
		}
		session.setSessionInfo(info);
	}

	/**
	 * Reads the details of the session now, a new one included.
	 */
	public void updateSessionDetails(String name) {
		// Refreshing first lets a session created since the last list be found.
		refreshSessions();
		Session session = sessions.get(name);
		if (session != null) {
			session.refreshSessionDetails(true);
		}
	}

	/**
	 * @return the session types the server offered when last asked
	 */
	public CopyRules[] getAvailableSessionTypes() {
		return sessionTypes;
	}

	/**
	 * Reads the session types the server offers under its licence.
	 */
	public void queryAvailableSessionTypes() {
		InternalClient client = getClient();
		if (client == null) {
			return;
		}
		try {
			CopyRulesResult result = client.getSessionMgr().getAvailableCopyRules();
			// A failed or empty answer keeps the previous types; a CSMException is only logged.
			if (result != null && result.isSuccessful() && result.getRules() != null) {
				sessionTypes = result.getRules();
			}
		} catch (CSMException e) {
			log.error("queryAvailableSessionTypes", e.getMessage(), e);
		}
	}
}
