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
 * This class is a copyset matcher for XIV Sessions
 */
public class XIVCopySetMatcher extends CopySetMatcher
{
	/**
	 * Checks the elements at the given index of each selection array to determine if the 
	 * selections can be matched up successfully and creates, and returns a new CopySet.
	 * 
	 * @param elementVecs an array of Collections of elements to match up
	 * @return CopySet if selections can be matched up successfully
	 */
	@Override
	public CopySet createCopySet(Collection<Entity>[] elementVecs, Hashtable<String,Sequence> sequenceHash, int ind)
	{
		// Slot 0 holds the source selections. Each sequence's source and target values index into
		// this array. Every collection is cast to Vector below, so callers must pass Vectors.
		int numVols = elementVecs.length;
        
        // This CopySet and Element Vector will be returned.
        // They will either be the final set of valid elements
        // or the invalid set of elements
		CopySet cs = new CopySet();
		Vector<Element> vols = new Vector<Element>();
        
        // Elements is a taking the place of accessing BaseElements 
        // by index in the array.
		Element[] elems = new Element[numVols];
		
		// The copy set starts valid with the informational result. Every failure path below
		// overwrites both.
		cs.setIsValid(true);
		cs.setLastResult(new CmdResult("IWNE9400I", new String[0]));
		
		ECLog.log.entry(this, "createCopySet", ""+ind);
		
		// return a CopySet which is invalid if the index is greater
		// than the number of source selections
		if (ind >= elementVecs[0].size())
		{
			cs.setElements(vols);
			cs.setLastResult(new CmdResult("IWNE9405E", new String[0]));
			cs.setIsValid(false);
			return cs;
		}
		
		// retrieve source element at index
		elems[0] = (Element) ((Vector<?>)elementVecs[0]).get(ind);
        
		// retrieve sequence object associated with this session
		Enumeration<Sequence> seqs = sequenceHash.elements();
		
		// for each sequence for this session
		while (seqs.hasMoreElements())
		{
			// retrieve sequence object
			Sequence s = seqs.nextElement();
			int src = s.getSource();
			int tgt = s.getTarget();
			int i=0;
			
			// if sequence overflow will occur OR
			// if no selection for this sequence OR
			// if no selection for this sequence at this index
			if (ind >= elementVecs[src].size() || ind >= elementVecs[tgt].size() ||
                     (i = ind % elementVecs[src].size()) >= elementVecs[src].size() || 
                             i >= elementVecs[tgt].size())
			{
				// create copy set to be returned with
				// only valid first element
				vols.insertElementAt(elems[0], 0);
				cs.setElements(vols);
				cs.setLastResult(new CmdResult("IWNE9401E", new String[]{elems[0].getElementID()}));
				cs.setIsValid(false);
				return cs;
			}
			
			// put elements in this copyset
			elems[src] = (Element) ((Vector<?>) elementVecs[src]).get(i);
			elems[tgt] = (Element) ((Vector<?>) elementVecs[tgt]).get(i);
		}
		// once verified all elements fo a selection a paired up put in vector
		// for copy set
		for (int i=0; i<numVols; i++)
		{
			vols.add(elems[i]);
		}
		cs.setElements(vols);
		
		ECLog.log.exit(this, "createCopySet");
		return cs;
	}
	
	/**
	 *  Removes from the selections every element which is already
     *  involved in the selected session.
	 * 
	 *  @param elems selections to be prepared
	 *  @param elementSessionMap Map indicating which sessions an element is in
	 *  @param sessionName current session
	 *  @return the number of selections made
	 */
	@Override
	public int prepareElementArrays(Collection<Entity>[] elems, Map<String,ArrayList<String>> elementSessionMap, String sessionName)
	{
		ECLog.log.entry(this, "prepareElementArrays");
		int size = elems.length;
		
        // Filter the elements out of their Collection if appropriate
		for (int i=0; i<size; i++)
		{
		    // The iterator's remove is used so elements can be dropped while the collection is
		    // being walked.
		    for(Iterator<Entity> eit = elems[i].iterator(); eit.hasNext();) 
            {
		        Element e = (Element)eit.next();
		        String eid = e.getElementID();
		        // Every element ID must be a key in the map. A missing key gives null, and calling
		        // size on it throws.
		        ArrayList<String> sessions = elementSessionMap.get(eid);
		        for (int j=0; j<sessions.size(); j++)
		        {
		            String s = sessions.get(j);
		            if (s.equals(sessionName))
		            {
		                eit.remove();
		                
		                ECLog.log.debug(this, "prepareElementArrays", eid + " removed");
		                // One matching session is enough, so scanning stops after the removal.
		                break;
		            }
		        }
		    }
		}
		
		
		ECLog.log.exit(this, "prepareElementArrays");
		// Only the remaining source count is returned, after filtering.
		return ((Vector<?>)elems[0]).size();
	}
}
