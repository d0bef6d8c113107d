/*
 * Indexes pairs by the connections that report them. The constructor keeps the session's pairs and
 * gives each an empty host-pair list; bind then appends a HostPair for each pair a connection
 * reports, adding any pair not yet known. The orphan, connected and unexpected lists and the set
 * of active connections are worked out together in one pass on first request and dropped again by
 * every init or bind. Pairs key a HashMap and are checked with contains, so lookups depend on P's
 * equals and hashCode.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.connections.Connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PairMap<P extends Pair> {

    // TODO make these unmodifiable
    private Collection<P> orphanPairs;
    private Collection<P> connectedPairs;
    private Collection<P> unexpectedPairs;
    private Set<Connection> activeConnections;

    /**
     * Set only by the constructor; init called later with other pairs adds map keys but leaves
     * this collection as it is.
     */
    private Collection<P> sessionPairs;

    // pairMap is a map whose key is the Pair, and whose values
    // are the host pairs of the connections that define that pair
    private Map<P, Collection<HostPair<P>>> pairMap =
        new HashMap<P, Collection<HostPair<P>>>();


    public PairMap(Collection<P> pairs) {
    	this.sessionPairs = pairs;
    	init(pairs);
    }

    /**
     * Initialize the PairMap with the session pairs
     */
    public void init(Collection<P> pairs) {
        for (P serverP : pairs)
        	initPair(serverP);

        resetCaches();
    }

    /**
     * Replaces any existing list, so re-initialising a pair clears the connections already bound
     * to it.
     */
    private Collection<HostPair<P>> initPair(P pair) {
        Collection<HostPair<P>> connections = new ArrayList<HostPair<P>>();
        pairMap.put(pair, connections);
        return connections;
    }
    
    /**
     * Binding the same pair and connection twice adds two HostPairs; the active connection set
     * still holds that connection once.
     */
    public void bind(P pair, Connection c) {
        Collection<HostPair<P>> hostPairs = getHostPairs(pair);

        if (null == hostPairs)
            hostPairs = initPair(pair);

        hostPairs.add(new HostPair<P>(pair, c));

        resetCaches();
    }
    
	public Collection<HostPair<P>> getHostPairs(P pair) {
        return pairMap.get(pair);
    }

    public Collection<P> getAllPairs() {
        return pairMap.keySet();
    }

    public Collection<P> getUnexpectedPairs() {
        if (null == unexpectedPairs)
            populateCaches();
        return unexpectedPairs;
    }

    public Collection<P> getSessionPairs()
    {
        return sessionPairs;
    }

    public Collection<P> getConnectedPairs() {
        if (null == connectedPairs)
            populateCaches();
        return connectedPairs;
    }

    public Collection<P> getOrphanPairs() {
        if (null == orphanPairs)
            populateCaches();
        return orphanPairs;
    }

    public Set<Connection> getActiveConnections() {
        if (null == activeConnections)
            populateCaches();
        return activeConnections;
    }

    private void resetCaches() {
        orphanPairs = null;
        connectedPairs = null;
        activeConnections = null;
        unexpectedPairs = null;
    }

    private Collection<Connection> getConnections(P pair) {

        Collection<Connection> connections = new ArrayList<Connection>();

        for (HostPair<P> hp : getHostPairs(pair))
            connections.add(hp.getConnection());

        return connections;
    }


    /**
     * Example: session pairs {A, B}, bind(A, c1) and bind(X, c2) give connected [A], orphan [B],
     * unexpected [X] and active connections {c1, c2}.
     */
    private void populateCaches() {
        orphanPairs = new ArrayList<P>();
        connectedPairs = new ArrayList<P>();
        unexpectedPairs = new ArrayList<P>();
        activeConnections = new HashSet<Connection>();

        for (P pair : getAllPairs()) {

            // if there are no connection pairs defined for this pair
            if (getHostPairs(pair).isEmpty()) {
                orphanPairs.add(pair);
            }
            else {

            	if (getSessionPairs().contains(pair)) {
            		connectedPairs.add(pair);
            	}
            	else {
            		unexpectedPairs.add(pair);
            	}
            }

            // build up all connections
            activeConnections.addAll(getConnections(pair));
        }

    }

}
