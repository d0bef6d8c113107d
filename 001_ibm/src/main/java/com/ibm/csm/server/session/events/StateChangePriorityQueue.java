package com.ibm.csm.server.session.events;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/*
 * Collection of driver local objects, but organized in such a way as to be 
 * traversed in priority for state checking.  Prority for checking a driver is based
 *   1) if it has any shadowing pairs
 *   2) if it has any shadowing pairs in the currently participating sequence
 *   3) if the type of driver is MM
 *   4) if the type of driver is GM
 *   5) if the type of driver is FC or ESSNI
 */
public class StateChangePriorityQueue implements Collection<DriverLocal> {

    private ArrayList<DriverLocal> inactiveDrivers = new ArrayList<DriverLocal>(); // has no shadowing pairs
    private ArrayList<DriverLocal> activeNonParticipatingDrivers = new ArrayList<DriverLocal>(); // has some shadowing pairs, but driver does not have shadowing pairs to currently participating sequence
    private ArrayList<DriverLocal> activeParticipatingMMDrivers = new ArrayList<DriverLocal>();  // has some shadowing pairs, on a Metro Mirror driver participating in the relo
    private ArrayList<DriverLocal> activeParticipatingGMDrivers = new ArrayList<DriverLocal>(); // has active pairs, on a Global Mirror driver participating in the relo
    private ArrayList<DriverLocal> activeParticipatingOtherDrivers = new ArrayList<DriverLocal>(); // has shadowing pairs, with a FC, FLC, or ESSNI driver participating in the relo

    /**
     * Iteration, toArray and the queue's priority all follow this list order: MM, GM, other
     * participating, non-participating, then inactive.
     */
    private ArrayList<ArrayList<DriverLocal>> allLists = new ArrayList<ArrayList<DriverLocal>>(5); // all the lists in priority order
    
    public StateChangePriorityQueue() {
        setupLists();
    }
    
    public StateChangePriorityQueue(Collection<DriverLocal> drivers) {
        setupLists();
        this.addAll(drivers);
    }
    
    /**
     * Every constructor calls this before adding anything, because add, size and contains all go
     * through allLists.
     */
    private void setupLists() {
        allLists.add(activeParticipatingMMDrivers);
        allLists.add(activeParticipatingGMDrivers);
        allLists.add(activeParticipatingOtherDrivers);
        allLists.add(activeNonParticipatingDrivers);
        allLists.add(inactiveDrivers);
    }
    
    private boolean hasPairsShadowing(DriverLocal driver) {
        return Repository.pair.hasPairsInDriverByShadowing(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), true); // whether the driver has any pairs in "shadowing"

    }
    
    private boolean isParticipating(DriverLocal driver) {
        StateMgr stateMgr = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
        return stateMgr.getParticipatingSequences().contains(driver.getSequenceName());
    }
    
    private boolean isMetroMirror(DriverLocal driver) {
        StateMgr stateMgr = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
        SequenceInfo info = stateMgr.getSequenceInfo(driver.getSequenceName());
        // A base copy type of MM or HSIB, in any letter case, goes to the Metro Mirror list.
        return "MM".equalsIgnoreCase(info.getBaseCopyType()) || "HSIB".equalsIgnoreCase(info.getBaseCopyType());
    }
    
    private boolean isGlobalMirror(DriverLocal driver) {
        // Global Mirror is decided by the class of the cg info, not by the sequence's copy type.
        return driver.getCgInfo() instanceof ESSGMDriver;
    }

    /**
     * The first test that matches picks the list. For example, a Metro Mirror driver with no
     * shadowing pairs goes to inactiveDrivers. The bucket is fixed when the driver is added. Later
     * state changes do not move it. Duplicates are kept and the result is always true.
     */
    @Override
    public boolean add(DriverLocal driver) {
        if (!hasPairsShadowing(driver)) {
            inactiveDrivers.add(driver);
            return true;
        }
        
        if (!isParticipating(driver)) {
            activeNonParticipatingDrivers.add(driver);
            return true;
        }
        
        if (isMetroMirror(driver)) {
            activeParticipatingMMDrivers.add(driver);
            return true;
        }
        
        if (isGlobalMirror(driver)) {
            activeParticipatingGMDrivers.add(driver);
            return true;
        }
        
        activeParticipatingOtherDrivers.add(driver);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends DriverLocal> c) {
        for (DriverLocal driver : c) {
            this.add(driver);
        }
        
        return true;
    }

    @Override
    public void clear() {
        for (ArrayList<DriverLocal> list : allLists) {
            list.clear();
        }
    }

    @Override
    public boolean contains(Object o) {
        for (ArrayList<DriverLocal> list : allLists) {
            if (list.contains(o)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!this.contains(o)) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public boolean isEmpty() {
        for (ArrayList<DriverLocal> list : allLists) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public Iterator<DriverLocal> iterator() {
        // The iterator walks a snapshot. Changes to the queue after this call are not seen, and
        // the iterator's remove does not touch the queue.
        ArrayList<DriverLocal> drivers = new ArrayList<DriverLocal>();
        for (ArrayList<DriverLocal> list : allLists) {
            drivers.addAll(list);
        }
        return drivers.iterator();
    }

    @Override
    public boolean remove(Object o) {
        // Removes one occurrence from each list. A driver added twice into different lists leaves
        // both of them.
        boolean collectionChanged = false;
        for (ArrayList<DriverLocal> list : allLists) {
            if (list.remove(o)) {
                collectionChanged = true;
            }
        }
        return collectionChanged;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean collectionChanged = false;
        for (ArrayList<DriverLocal> list : allLists) {
            if (list.removeAll(c)) {
                collectionChanged = true;
            }
        }
        return collectionChanged;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // Not supported. Callers must use remove or removeAll.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        int size = 0;
        for (ArrayList<DriverLocal> list : allLists) {
            size += list.size();
        }
        
        return size;
    }

    @Override
    public Object[] toArray() {
        ArrayList<DriverLocal> drivers = new ArrayList<DriverLocal>();
        for (ArrayList<DriverLocal> list : allLists) {
            drivers.addAll(list);
        }
        
        return drivers.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        ArrayList<DriverLocal> drivers = new ArrayList<DriverLocal>();
        for (ArrayList<DriverLocal> list : allLists) {
            drivers.addAll(list);
        }
        
        return drivers.toArray(a);
    }
        
}
