/*
 * Caches the drivers of one session and answers filtered lookups over them. Each driver is held in
 * a flat set and also in a per-sequence set keyed by its sequence name. addDriver and removeDriver
 * update both indexes under one write lock, and the query methods read under the read lock,
 * searching only one sequence's set when the filter names a sequence. Box names are turned into
 * name patterns, for cluster boxes through an element catalog lookup, and the sequence names of
 * drivers matching those patterns are returned.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.cache.driver.DriverNameFuzzyFilter;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionDriverMap {
    private String sessionName; // immutable 

    /**
     * Guards allDrivers and the inner sets of driverBySequenceMap. The outer map is concurrent,
     * but its HashSet values are not, so every read and write of them happens under this lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private Set<DriverLocal> allDrivers = new HashSet<DriverLocal>();
    /**
     * Holds no empty sets, because removeDriverBySequence drops a sequence once its last driver is
     * gone. Membership here and in allDrivers depends on DriverLocal's equals and hashCode.
     */
    private Map<String, Set<DriverLocal>> driverBySequenceMap = new ConcurrentHashMap<String, Set<DriverLocal>>();
    
    public SessionDriverMap(String sessionName) {
        this.sessionName = sessionName;
    }
    
    public String getSessionName() {
        return sessionName;
    }
    
    /**
     * A null driver is ignored. Both indexes change inside one write-lock section, so readers
     * never see a driver in one index but not the other.
     */
    public void addDriver(DriverLocal driver) {
        if (driver == null) {
            return;
        }
        
        lock.writeLock().lock();
        try {
            addDriverBySequence(driver);
            allDrivers.add(driver);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Runs only under addDriver's write lock, which makes the get-then-put for a new sequence safe
     * from interleaving.
     */
    private void addDriverBySequence(DriverLocal driver) {
        String sequence = driver.getSequenceName();
        Set<DriverLocal> drivers = driverBySequenceMap.get(sequence);
        if (drivers == null) {
            drivers = new HashSet<DriverLocal>();
            driverBySequenceMap.put(sequence, drivers);
        }
        
        drivers.add(driver);
    }
    
    public void removeDriver(DriverLocal driver) {
        if (driver == null) {
            return;
        }
        
        lock.writeLock().lock();
        try {
            removeDriverBySequence(driver);
            allDrivers.remove(driver);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private void removeDriverBySequence(DriverLocal driver) {
        String sequence = driver.getSequenceName();
        
        Set<DriverLocal> drivers = driverBySequenceMap.get(sequence);
        if (drivers == null) {
            return;
        }
        
        drivers.remove(driver);
        
        if (drivers.isEmpty()) {
            driverBySequenceMap.remove(sequence);
        }
    }
    
    public Set<DriverLocal> getAllDrivers() {
        lock.readLock().lock();
        
        // we will return a read only collection here because we want to protect the cache
        // from having someone modify a collection we don't own.
        try {
            // This is a read-only copy of the cache set taken under the read lock. Later adds and
            // removes do not show through it.
            return Collections.unmodifiableSet(new HashSet<DriverLocal>(allDrivers));
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Returns whether the session has any driver matching the given criteria.
     * @param filter the search criteria
     * @return true or false matching.
     */
    public boolean hasDriversMatching(DriverFilter filter) {
        if (filter == null) {
            filter = new AcceptAllFilter();
        }
        
        // The filter's accept runs while the read lock is held. A filter that called addDriver or
        // removeDriver here would block, since a ReentrantReadWriteLock read lock cannot be
        // upgraded to a write lock.
        lock.readLock().lock();
        try {            
            Collection<DriverLocal> drivers = getDriversToSearch(filter);
            
            for (DriverLocal driver : drivers) {
                if (filter.accept(driver)) {                    
                    return true;
                }
            }
            
            return false;
        } finally {
            lock.readLock().unlock();
        }  
    }
    
    /**
     * Returns a Set of the drivers that match the given criteria.  If no drivers match
     * the criteria, then an empty Set will be returned.
     * 
     * @param filter - the search criteria
     * @return a Set of the drivers that match.
     */
    public Set<DriverLocal> getDrivers(DriverFilter filter) {
        // The result is a new set owned by the caller, filled under the read lock, so later cache
        // changes do not show through it.
        Set<DriverLocal> matchingDrivers = new HashSet<DriverLocal>();
        
        if (filter == null) {
            filter = new AcceptAllFilter();
        }
        
        lock.readLock().lock();
        try { 
            Collection<DriverLocal> drivers = getDriversToSearch(filter);
            
            for (DriverLocal driver : drivers) {
                if (filter.accept(driver)) {                    
                    matchingDrivers.add(driver);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        
        return matchingDrivers;
    }
    
    /**
     * Returns live internal collections, so it must run with the lock held, as both callers do. An
     * unknown sequence gives an empty list rather than null. The null branch is reached only if a
     * caller passes null, which both public callers replace first.
     */
    private Collection<DriverLocal> getDriversToSearch(DriverFilter filter) {
        if (filter == null) {
            return allDrivers;
        }
        
        if (filter.hasSequence()) {
            Collection<DriverLocal> drivers = driverBySequenceMap.get(filter.getSequence());
            if (drivers == null) {
                drivers = new ArrayList<DriverLocal>();
            }
            return drivers;
        } else {
            return allDrivers;
        }
    }
    
    /**
     * Returns the drivers of the session with names matching the given query.
     * 
     * @param query the name pattern
     * @return the matching drivers.
     */
    public Set<DriverLocal> getDriversLikeName(String query) {
        return getDrivers(new DriverNameFuzzyFilter(query));
    }
    
    public Set<DriverLocal> getDriversLikeNames(String... query) {
        return getDrivers(new DriverNameFuzzyFilter(query));
    }
    
    /**
     * Each box becomes one pattern, and all the patterns are matched together. Null or empty input
     * yields an empty set, and drivers sharing a sequence contribute it once.
     */
    public Set<String> getDriverRolePairsByBox(Collection<String> boxes) {
        Set<String> driverRolePairs = new HashSet<String>();
        if (boxes == null || boxes.isEmpty()) {
            return driverRolePairs;
        }
        
        ArrayList<String> convertedBoxNames = new ArrayList<String>(boxes.size());

        for (String box : boxes) {
        	convertedBoxNames.add(this.convertBoxName(box));
        }
        
        String[] query = convertedBoxNames.toArray(new String[convertedBoxNames.size()]);
        
        Set<DriverLocal> drivers = this.getDriversLikeNames(query);
        
        for (DriverLocal driver : drivers) {
            driverRolePairs.add(driver.getSequenceName());
        }
        
        return driverRolePairs;
    }
    
    
    /**
     * The box name needs at least two colons; with fewer, secondColon is -1 and substring throws.
     * For "X:BOX:abc" the middle text is "BOX", so the result is "%abc%". Any other middle text,
     * except the cluster constant, is used as the pattern itself. A failed cluster lookup leaves
     * queryBox empty, so the empty string is returned.
     */
    private String convertBoxName(String boxName) {
        String queryBox = "";
        
        int firstColon = boxName.indexOf(":");
        int secondColon = boxName.indexOf(":", firstColon + 1);
        
        String firstColonToSecondColon = boxName.substring(firstColon + 1, secondColon);

        if (firstColonToSecondColon.equals("BOX")) {
            queryBox = boxName.substring(secondColon + 1, boxName.length());
        } else if (firstColonToSecondColon.equals(SVCECConstants.clusterConstant())) {
            // build SVC driver name
            try {
                queryBox = this.buildSVCDriverName(boxName);
            } catch (NoSuchElementException nsee) {
                RMLog.log.exception("SessionDBCmdHandler", "findDriverPairsByBox", nsee);
            }
        } else {
            queryBox = firstColonToSecondColon;
        }
        
        if (queryBox.length() > 0) {
            return "%" + queryBox + "%";
        } else {
            return "";
        }
    }
    
    /**
     * If this method cannot convert the box name to a driver name, it will throw
     * a NoSuchElementException.
     */
    private String buildSVCDriverName(String boxName) {
        ECMgr ec = ECMgr.getInstance();
        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        attributes.put("elementID", boxName);
        ElementCatalogResult ecResult = ec.getElement(attributes);
        
        // An unsuccessful catalog result, no entities, or a first entity that is not an Element
        // each throw NoSuchElementException, which convertBoxName catches. Only the first entity
        // is used.
        if (!ecResult.isSuccessful()) {
            throw new NoSuchElementException(ecResult.toString());
        }
        
        Entity[] e = ecResult.getEntities();
        if ( e == null || e.length == 0) {
            throw new NoSuchElementException("No entity found for box = " + boxName);
        } else if (!(e[0] instanceof Element)) {
            throw new NoSuchElementException("Result was not a type Element. " + e[0].getClass().getName());
        }
        
        Element element = (Element) e[0];
        String driverName = element.getInternalName();
        
        // replaceFirst removes the first "CLUSTER:" wherever it occurs. The stripped name must
        // contain the separator; otherwise indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException, which convertBoxName does not catch.
        if (driverName != null && SVCUtils.isSVCCluster(driverName)) {
            // Strip the cluster marker
            driverName = driverName.replaceFirst("CLUSTER:", "");
            int indexOfFirstDelim = driverName.indexOf(SVCECConstants.stringSeparator());
            // Prefix the rest from the first separator with the element's specific type
            driverName = element.getSpecificType() + driverName.substring(indexOfFirstDelim);
        } else {
            throw new NoSuchElementException("Does not start with SVC:CLUSTER: " + driverName);
        }
       
        return driverName;
    }    
    
    /**
     * Equality and hashCode use only the session name, so two maps for the same session compare
     * equal whatever drivers they hold.
     */
    @Override
    public boolean equals(Object o) {
    	if (o == null) return false;
    	if (!(o instanceof SessionDriverMap)) return false;
    	
    	SessionDriverMap that = (SessionDriverMap) o;
    	return this.sessionName.equals(that.sessionName);
    }
    
    @Override
    public int hashCode() {
    	return sessionName.hashCode();
    }
    
    /**
     * private class that will accept all drivers
     *
     */
    private static class AcceptAllFilter extends DriverFilter {

        public AcceptAllFilter() {
        }
        
        @Override
        public boolean accept(DriverLocal driver) {
            return true;
        }

    }
}
