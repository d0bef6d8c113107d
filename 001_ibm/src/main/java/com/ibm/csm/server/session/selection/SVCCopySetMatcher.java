/*
 * Builds SVC copy sets by lining up volumes by position across role vectors. prepareElementArrays
 * first removes, in place, every element already listed under the target session, then returns how
 * many remain in the first role. createCopySet then takes the element at one index from the first
 * role vector and from each role that some Sequence names as source or target. It returns a
 * CopySet that is marked invalid, with an error message key, when an index runs past the end of
 * any vector it needs.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.ECLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Vectors are stored as the Collection type but are cast to Vector for indexed access, so callers
 * must pass Vector instances.
 */
public class SVCCopySetMatcher extends CopySetMatcher {

    /**
     * Constructor for SVCCopySetMatcher.
     */
    public SVCCopySetMatcher() {
        super();
    }

    /**
     * @see com.ibm.csm.server.session.selection.CopySetMatcher#createCopySet(Collection[], Hashtable, int)
     */
    public CopySet createCopySet(Collection<Entity>[] elementVecs, Hashtable<String,Sequence> sequenceHash, int ind) {
        // One slot per role, so elems[r] holds the element for role r once a sequence refers to r.
        int numVols = elementVecs.length;
        CopySet cs = new CopySet();
        Vector<Element> vols = new Vector<Element>();
        Element[] elems = new Element[numVols];
        // The copy set starts valid with an informational key; each failure path below replaces
        // both the flag and the key before returning.
        cs.setIsValid(true);
        cs.setLastResult(new CmdResult("IWNE9400I", new String[0]));
        ECLog.log.entry(this, "createCopySet", ind+ "");
        // Example: with a first role vector of size 3, ind 0..2 proceed and ind 3 returns an
        // empty, invalid copy set.
        if (ind >= ((Vector<Entity>)elementVecs[0]).size()) {
            cs.setElements(vols);
            cs.setLastResult(new CmdResult("IWNE9405E", new String[0]));
            cs.setIsValid(false);
            return cs;            
        }
        // Role 0 is always filled from the index, even if no sequence names role 0.
        elems[0] = (Element)(((Vector<Entity>)elementVecs[0]).get(ind));
        // Hashtable enumeration order is unspecified, but each sequence writes only its own source
        // and target slots, so the order does not change the result.
        Enumeration<Sequence> seqs = sequenceHash.elements();
        while (seqs.hasMoreElements()) {
            Sequence s = seqs.nextElement();
            int src = s.getSource();
            int tgt = s.getTarget();
            // Example: a sequence with source 0 and target 1, role 1 holding 2 elements and ind 2,
            // takes this branch and returns an invalid copy set that holds only the role 0
            // element.
            if ((ind >= ((Vector<Entity>)elementVecs[src]).size()) || (ind >= ((Vector<Entity>)elementVecs[tgt]).size())) {
                // we can't pair up on this index - there are no elements.
                vols.insertElementAt(elems[0], 0);
                cs.setElements(vols);
                cs.setLastResult(new CmdResult("IWNE9401E", new String[] {elems[0].getElementID()}));
                cs.setIsValid(false); 
                return cs;
            } else {
                elems[src] = (Element)(((Vector<Entity>)elementVecs[src]).get(ind));
                elems[tgt] = (Element)(((Vector<Entity>)elementVecs[tgt]).get(ind));
            }
        }
        // Elements are added in role order; a role that no sequence names stays null and is added
        // as null.
        for (int i = 0; i < numVols; i++) {
            vols.add(elems[i]);
        }
        cs.setElements(vols);
        ECLog.log.exit(this, "createCopySet");
        return cs;
    }

    /**
     * @see com.ibm.csm.server.session.selection.CopySetMatcher#prepareElementArrays(Collection[], Map, String)
     */
    public int prepareElementArrays(Collection<Entity>[] elems, Map<String, ArrayList<String>> elementSessionMap, String sessionName) {
        ECLog.log.entry(this, "prepareElementArrays");
        int size = elems.length;
        // Now go through elems and prepare the Vectors
        for (int i = 0; i < size; i++) {
            // Removal goes through the iterator, so the caller's collections shrink and no
            // ConcurrentModificationException is raised.
            Iterator<Entity> eit = elems[i].iterator();
            
            while (eit.hasNext()){
                Element e = (Element)eit.next();
                String eid = e.getElementID();

                // drop elements that already belong to this session
                ArrayList<String> sessions = elementSessionMap.get(eid);
                // The map must have an entry for every element ID, since its list is read without
                // a null check.
                for ( int j = 0; j < sessions.size(); j++) {
                    String s = sessions.get(j);
                    if (s.equals(sessionName)) {
                        eit.remove();
                        ECLog.log.debug(this, "prepareElementArrays", eid + " removed");
                        break;
                    }
                }
            }
        }
        ECLog.log.exit(this, "prepareElementArrays");
        // The count comes from the first role only, after pruning; other roles may hold a
        // different number of elements.
        return ((Vector<Entity>)elems[0]).size();
    }

    protected SVCMMChooserRules getSVCMMChooserRules(String sessionName, String sequenceName) {
        return new SVCMMChooserRules(sessionName, sequenceName);
    }

}
