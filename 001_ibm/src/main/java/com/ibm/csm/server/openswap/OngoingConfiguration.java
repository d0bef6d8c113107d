package com.ibm.csm.server.openswap;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * An OngoingConfiguration is a Configuration that can change state.
 * Each session command returns a SessionList, and connection-specific
 * information is added to instances of this class
 *
 */
public class OngoingConfiguration<P extends Pair> implements Configuration<P> {

	/**
	 * May be null. The pair map then starts with no expected pairs and accepts host sessions of
	 * any name.
	 */
	private Session<P> serverSession;
    /**
     * Built lazily from the sessions map. Every mutator discards it, so the next read rebuilds it
     * from current data.
     */
    private PairMap<P> pairMap;
    private Map<Connection, Collection<Session<P>>> sessionsMap;
    private Map<Connection, ResponseCode> responseCodeMap;
    /**
     * This only ever grows. Nothing here removes checks, and clearing the pair map leaves it
     * untouched.
     */
    private Collection<PrerequisiteCheck> failedPrerequisiteChecks = new ArrayList<PrerequisiteCheck>();


    /**
     * Create a new Configuration for the given server session
     *
     * @param serverSession the server session
     */
    public OngoingConfiguration(Session<P> serverSession) {
        this.serverSession = serverSession;
        init();
    }

    private void init() {
        sessionsMap = new HashMap<Connection, Collection<Session<P>>>();
        responseCodeMap = new HashMap<Connection, ResponseCode>();
    }

    /**
     * Add a configuration to this configuration
     * 
     * @param configuration the configuration to add
     */
    public void add(OngoingConfiguration<P> configuration) {

        // add all sessions
        for (Connection con : configuration.getSessionsMap().keySet()) {
            // Sessions of a connection present in both replace this configuration's sessions. The
            // other configuration's response codes are not copied.
            getSessionsMap().put(con, configuration.getSessionsMap().get(con));
        }

        // The sessions have changed, so the cached pair map no longer reflects them.
        clearPairMap();
    }

    /**
     * Add the sessions for the given connection
     *
     * @param sessions the sessions from the connection
     * @param c the connection
     * @param responseCode the response code from the connection
     */
    public void add(Collection<Session<P>> sessions, Connection c, ResponseCode responseCode) {
        // A second add for the same connection replaces both its sessions and its response code.
        getSessionsMap().put(c, sessions);
        getResponseCodeMap().put(c, responseCode);
        clearPairMap();
    }

    /**
     * Get all connections that define at least one pair
     * 
     * @return a set of active connections
     */
    public Set<Connection> getActiveConnections() {
        return getPairMap().getActiveConnections();
    }
    
    /**
     * Get all of the connections related to this command
     * @return the set of connections
     */
	public Set<Connection> getAllConnections() {
        // This is the live key view of the sessions map, not a copy.
        return getSessionsMap().keySet();
    }

    
    /**
     * Remove the given connection from this OngoingConfiguration
     * @param c the connection to remove
     */
    public void removeConnection(Connection c) {
        getSessionsMap().remove(c);
        getResponseCodeMap().remove(c);
        clearPairMap();
    }

    /**
     * Get the sessions for the given connection
     *
     * @param c the connection
     * @return the sessions for that connection, or an empty collection
     * if no sessions are defined for this connection
     */
    public Collection<Session<P>> getSessions(Connection c) {
        Collection<Session<P>> sessions = getSessionsMap().get(c);
        // A new empty list is returned on each call, so adding to it stores nothing here.
        if (sessions == null)
            sessions = new ArrayList<Session<P>>();

        return sessions;
    }
    
    public Collection<Session<P>> getSessions(ConnectionDescriptor desc) {
        Collection<Session<P>> sessions = new ArrayList<Session<P>>();
        
        // Only the first connection whose descriptor matches contributes. When several match,
        // HashMap iteration order decides which one.
        for(Map.Entry<Connection, Collection<Session<P>>> entry : getSessionsMap().entrySet()) {
        	if(entry.getKey().getDescriptor().equals(desc)) {
        		sessions.addAll(entry.getValue());
        		break;
        	}
        }
        
        return sessions;
    }

    /**
     * Get the response code for the given connection
     * @param c the connection
     * @return the response code, or null if no response has been executed
     */
    public ResponseCode getResponseCode(Connection c) {
        return getResponseCodeMap().get(c);
    }
    
    /**
     * Get the response codes from the connections
     */
    public Set<ResponseCode> getResponseCodes() {
        // Equal codes collapse. Three connections that all return the same code give a one-element
        // set.
        Set<ResponseCode> codes = new HashSet<ResponseCode>();
        codes.addAll(getResponseCodeMap().values());
        return codes;
    }

    /**
     * Get the host session for the given connection
     *
     * @param c the connection
     * @return the session for that connection, or null
     */
	public Session<P> getSession(Connection c) {
        Collection<Session<P>> sessions = getSessions(c);

        // Returns the first session whose name exactly equals the server session's name, or the
        // first session when there is no server session.
        for (Session<P> session : sessions)
            if (hostSessionNameMatches(session))
                return session;

        return null;
    }
    
    public Session<P> getSession(ConnectionDescriptor desc) {
        Collection<Session<P>> sessions = getSessions(desc);

        for (Session<P> session : sessions)
            if (hostSessionNameMatches(session))
                return session;

        return null;
    }

    /**
     * Get the server session
     * @return the server session
     */
    public Session<P> getServerSession() {
        return serverSession;
    }

    /**
     * Get the pairs that do not have connection information
     *
     * @return a collection of orphaned pairs
     */
	public Collection<P> getOrphanPairs() {
        return getPairMap().getOrphanPairs();
    }

    /**
     * Get the pairs that do have connection information
     *
     * @return a collection of connected pairs
     */
	public Collection<P> getConnectedPairs() {
        return getPairMap().getConnectedPairs();
    }

	public Collection<HostPair<P>> getHostPairs(P pair) {
        return getPairMap().getHostPairs(pair);
    }

	public Collection<P> getUnexpectedPairs() {
        return getPairMap().getUnexpectedPairs();
    }

    protected PairMap<P> getPairMap() {
        // TODO synchronization
        if (null == pairMap)
            pairMap = createPairMap(serverSession);
        return pairMap;
    }

    private void clearPairMap() {
        pairMap = null;
    }

    private PairMap<P> createPairMap(Session<P> serverSession) {
        // Seeded with the server session's pairs, so any of them left without a binding ends up as
        // an orphan.
        PairMap<P> pairMap = new PairMap<P>(getServerSessionPairs());

        // for each connection, walk the host sessions to find
        // its pairs, and bind them into the pair map
        for (Connection c : getAllConnections()) {
            // Pairs bound here that are not server session pairs are classed as unexpected by
            // PairMap.
            for (Session<P> hostSession : getSessions(c)) {
                // don't add host sessions whose name does not
                // match the server session name
                if (!hostSessionNameMatches(hostSession))
                    continue;
                for (P pair : hostSession.getPairs())
                    pairMap.bind(pair, c);
            }
        }

        return pairMap;
    }

    private boolean hostSessionNameMatches(Session<P> hostSession) {
        // With no server session, every host session name is accepted.
        if (null == getServerSession())
            return true;
        return hostSession.getName().equals(serverSession.getName());
    }

    private Collection<P> getServerSessionPairs() {
        Collection<P> pairs = null;
        // No server session means no expected pairs, so every bound pair becomes unexpected.
        if (null == getServerSession())
            pairs = new LinkedList<P>();
        else
            pairs = getServerSession().getPairs();
        return pairs;
    }

    /**
     * @return the sessionsMap
     */
    public Map<Connection, Collection<Session<P>>> getSessionsMap() {
        return sessionsMap;
    }

    /**
     * @return the responseCodeMap
     */
    public Map<Connection, ResponseCode> getResponseCodeMap() {
        return responseCodeMap;
    }
    
    /**
     * Add the given PrerequisiteCheck errors to the configuration
     * @param preReqChecks the prerequisite checks to add
     */
    public void addPrerequisiteCheck(PrerequisiteCheck preReqChecks) {
    	 failedPrerequisiteChecks.add(preReqChecks);
    }

    /**
     * Get the prerequisite checks that have failed for this Configuration
     * @return the prerequisite checks failed for this Configuration
     */
	public Collection<PrerequisiteCheck> getFailedPrerequisiteChecks() {
    	// A read-only view that still shows checks added after it was returned.
    	return Collections.unmodifiableCollection(failedPrerequisiteChecks);
    }

    /**
     * Has this OngoingConfiguration failed any prerequisite checks?
     * @return true if this OngoingConfiguration has failed any prerequisite checks
     */
    public boolean hasFailedPrerequisiteChecks() {
    	return !failedPrerequisiteChecks.isEmpty();
    }
    
    /**
     * Does the given pair fail any Prerequisite checks?
     * @param p the pair to check
     * @return true if the pair fails any prerequisite check, false otherwise
     */
    public boolean didPairFailPrerequisiteCheck(P p) {
    	if(failedPrerequisiteChecks.isEmpty())
    		return false;
    	
    	for(PrerequisiteCheck preReqCheck : failedPrerequisiteChecks) {
    		// Matching uses contains, so the pair type's equals decides whether a pair failed.
    		if(preReqCheck.getPairsNotInCompliance().contains(p))
    			return true;
    	}
    	
    	return false;
    }
    
	@Override
	public String toString() {
		
		// Falls back to a newline when the property is absent.
		final String EOL = System.getProperty("line.separator", "\n");
		
		StringBuilder str = new StringBuilder("OngoingConfiguration").append(EOL);
		
		str.append("=== Sessions Map ===").append(EOL);
		for(Map.Entry<Connection, Collection<Session<P>>> entry : sessionsMap.entrySet()) {
			str.append("\t").append(entry.getKey()).append(" => ").append(Arrays.toString(entry.getValue().toArray())).append(EOL);
		}
		
		str.append(EOL);
		
		str.append("=== ResponseCode Map ===").append(EOL);
		for(Map.Entry<Connection, ResponseCode> entry : responseCodeMap.entrySet()) {
			str.append("\t").append(entry.getKey()).append(" => ").append(entry.getValue()).append(EOL);
		}
		
		str.append(EOL);
		
		return str.toString();
		
	}
}
