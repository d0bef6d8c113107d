package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the last known elements of a box, keyed by element ID, and counts the volume-type ones.
 */
public class ElementChangeTracker {

    private final LinkedHashMap<String, Element> elementMap;
    private AtomicInteger volumeCount = new AtomicInteger(0);

    /**
     * Default constructor
     */
    public ElementChangeTracker() {
        this(null);
    }

    /**
     * Constructor style 2
     * 
     * @param elements the List of elements
     */
    public ElementChangeTracker(List<Element> elements) {
        if (null == elements) {
            elementMap = new LinkedHashMap<String, Element>();
        } else {
            elementMap = new LinkedHashMap<String, Element>(elements.size());
            addAll(elements);
        }
    }

    /**
     * This method increments the volumeCount based upon what elements are added that are of the volume type.
     * @param elements
     */
    public void addAll(List<Element> elements) {
        if (null == elements) {
            return;
        }
        for (Element e : elements) {
            // Replacing an existing ID leaves the volume count unchanged. Only IDs that were not
            // there before are counted.
            Element element = elementMap.put(e.getElementID(), e);
            if (null != element) continue;
            // Element was added as if it was not previously there. Check if this is a Volume.
            if (ECConstants.volumeConstant().equals(e.getBaseType())) {
                volumeCount.incrementAndGet();
            }
        }
    }

    /**
     * This method removes from the volume count based upon if the passed in list
     * had elements in it that were removed and they were of the volume type.
     * 
     * @param elements
     */
    public void removeAll(List<Element> elements) {
        if (null == elements) {
            return;
        }
        for (Element e : elements) {
            // The stored element's base type decides the decrement. Unknown IDs are ignored.
            Element value = elementMap.remove(e.getElementID());
            if (value == null) {
                continue;
            }
            if (ECConstants.volumeConstant().equals(value.getBaseType())) {
                volumeCount.decrementAndGet();
            }
        }
    }

    /**
     * Get the volume count
     * 
     * @return the number of volumes
     */
    public int getVolumeCount() {
        return volumeCount.get();
    }

    /**
     * Create the ChangeSet
     * 
     * @param added List of added elements
     * @param updated List of updated elements
     * @return elementChangeSet
     */
    public ElementChangeSet createAddUpdateChangeSet(List<Element> added, List<Element> updated) {
        // Does not touch tracker state. Both lists must be non-null.
        ElementChangeSet changeSet = new ElementChangeSet();
        changeSet.added.addAll(added);
        changeSet.changed.addAll(updated);
        return changeSet;
    }

    /**
     * Create the change set for all elements
     * 
     * @param elements the List of Elements
     * @return the ElementChangeSet
     */
    public ElementChangeSet createChangeSet(List<Element> elements) {
        // Works on a copy, so the tracker itself is not modified. Entries still left in the copy
        // after the loop were not found on the device. elements must be non-null.
        LinkedHashMap<String, Element> map = new LinkedHashMap<String, Element>(elementMap);
        ElementChangeSet changeSet = new ElementChangeSet();
        for (Element e : elements) {
            // this element might have been added...
            Element curr = map.remove(e.getElementID());
            // A new ID is reported only as added, never also as changed.
            if (null == curr) {
                changeSet.addNewElement(e);
                continue; // added for sure, don't need to check for changes
            }
            // ...or it might have changed...
            if (!e.equals(curr)) {
                changeSet.addChangedElement(e);
            }
        }
        // this ones left are either removed or copy family elements
        ArrayList<Element> elementsInCopySets = new ArrayList<Element>();
        LinkedHashSet<Element> elementsToRemove = new LinkedHashSet<Element>();
        for (Map.Entry<String, Element> entry : map.entrySet()) {
            Element e = entry.getValue();
            // Missing elements that belong to a copy set are not reported as removed.
            if (isInCopySet(e)) {
                elementsInCopySets.add(e);
            } else {
                elementsToRemove.add(e);
            }
        }
        // (second loop) for any copy family elements, check their (super)parents to see if they have been 'removed'
        for (Element e : elementsInCopySets) {
            // Looks up the full tracked set, not the leftovers. A parent or super parent of a
            // copy-set element is kept even if the device no longer reports it.
            Element parent = elementMap.get(e.getParentID());
            if (parent != null) {
                // parent was not removed, so don't remove it
                elementsToRemove.remove(parent);
            }
            Element superParent = elementMap.get(e.getSuperParentID());
            if (superParent != null) {
                // super parent was not removed, so don't remove it
                elementsToRemove.remove(superParent);
            }
        }
        // really removed then.
        for (Element e : elementsToRemove) {
            changeSet.addRemovedElement(e);
        }
        return changeSet;
    }

    protected boolean isInCopySet(Element e) {
        String METHOD = "isInCopyset";
        // Falls back to the database when the pair repository is not ready.
        if (Repository.pair.isInitilized()) {
            Collection<?> pairs = Repository.pair.findPairsByVolumeId(e.getElementID());
            return !pairs.isEmpty();
        } else {
            Log.debug(this, METHOD, "Pair repository was not initialized. Going directly to database!");
            return !SessionDBCmdHandler.findPoint(e.getElementID()).isEmpty();
        }
    }

    /**
     * Apply the change set
     * 
     * @param changeSet the changeSet
     */
    public void applyChangeSet(ElementChangeSet changeSet) {
        // An empty change set leaves the tracker and volume count untouched.
        if (!changeSet.isAnyChange()) {
            return;
        }
        // Changed elements replace existing entries through put(). Removals are applied last.
        addAll(changeSet.getElementsAdded());
        addAll(changeSet.getElementsChanged());
        removeAll(changeSet.getElementsRemoved());
    }

    /**
     * An inner class whose constructor is private, so only the tracker can build one. Callers get
     * read-only views of its lists.
     */
    public class ElementChangeSet {

        private final List<Element> added = new ArrayList<Element>();
        private final List<Element> changed = new ArrayList<Element>();
        private final List<Element> removed = new ArrayList<Element>();

        /**
         * Default constructor
         */
        private ElementChangeSet() {
        }

        /**
         * Any change to the change set
         * 
         * @return true if any change, false otherwise
         */
        public boolean isAnyChange() {
            return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
        }

        /**
         * Add new Element
         * 
         * @param e the element
         * @return boolean if add succeeded or not
         */
        private boolean addNewElement(Element e) {
            return added.add(e);
        }

        public boolean isTotalElementCountChanged() {
            // A net count only. For example, 3 added and 3 removed gives false, and changed
            // elements never count.
            return (added.size() - removed.size()) != 0;
        }

        /**
         * Get elements that were added
         * 
         * @return list of elements
         */
        public List<Element> getElementsAdded() {
            return Collections.unmodifiableList(added);
        }

        /**
         * Add the changed element
         * 
         * @param e element
         * @return boolean if add succeeded or not
         */
        private boolean addChangedElement(Element e) {
            return changed.add(e);
        }

        /**
         * Get elements that were changed
         * 
         * @return List of elements
         */
        public List<Element> getElementsChanged() {
            return Collections.unmodifiableList(changed);
        }

        /**
         * Add the removed Element
         * 
         * @param e on Element 
         * @return boolean if add succeeded or not
         */
        private boolean addRemovedElement(Element e) {
            return removed.add(e);
        }

        /**
         * Get elements that were removed
         * 
         * @return List of elements
         */
        public List<Element> getElementsRemoved() {
            return Collections.unmodifiableList(removed);
        }

    }

}
