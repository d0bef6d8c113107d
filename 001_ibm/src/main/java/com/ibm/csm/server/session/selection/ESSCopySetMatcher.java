package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.ECLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Pairs volumes across roles by the last two characters of their element IDs. It walks the sorted
 * lists with one cursor per role.
 */
final class ESSCopySetMatcher extends CopySetMatcher
{
	/**
	 * One cursor per role, kept between calls, so each later-role element is used in at most one
	 * copy set.
	 */
	private int[] indices = null;

	public CopySet createCopySet(Collection<Entity>[] elementVecs,
	    Hashtable<String, Sequence> sequenceHash, int ind)
	{
		int numVols = elementVecs.length;
		Element[] elems = new Element[numVols];

		ECLog.log.entry(this, "createCopySet", "" + ind);

		// Calls must run with ind ascending from 0. ind 0 resets the cursors and sorts each role's
		// list in place, which reorders the caller's vectors.
		if ((indices == null) || (ind == 0))
		{
			indices = new int[numVols];

			for (int i = 0; i < numVols; ++i)
			{
				indices[i] = 0;
				Collections.sort((Vector) elementVecs[i]);
			}
		}

		CopySet cs = new CopySet();

		cs.setIsValid(true);
		cs.setLastResult(new CmdResult("IWNE9400I", new String[]
		{}));

		Vector vols = new Vector();

		// need to match on just the last 2 chars of the element id
		if (ind >= ((Vector<Entity>) elementVecs[0]).size())
		{
			// An out-of-range ind gives an invalid, empty copy set instead of an exception.
			cs.setElements(vols);
			ECLog.log.trace(this, "createCopySet", "unknown error");
			cs.setLastResult(new CmdResult("IWNE9405E", new String[]
			{}));
			cs.setIsValid(false);
			return cs;
		}

		// match everything to everything in the 0-index list element
		elems[0] = (Element) ((Vector<Entity>) elementVecs[0]).get(ind);
		// The cursor walk relies on each list being ordered by volume ID after the sort at ind 0.
		String matchStr = getVolumeID(elems[0]);

		// from the subsequent vectors...find a match...else you don't
		// have enough volumes
		for (int i = 1; i < numVols; ++i)
		{
			Vector elemV = (Vector) elementVecs[i];
			boolean noMatchFound = true;

			while (noMatchFound)
			{
				// Running past the end of a role's list means no partner is left. The copy set
				// then holds only the role-0 element and is invalid.
				if (indices[i] >= elemV.size())
				{
					ECLog.log.trace(this, "createCopySet", "not enough volumes");
					vols.insertElementAt(elems[0], 0);
					cs.setElements(vols);
					cs.setLastResult(new CmdResult("IWNE9401E",
					    new String[]
					    {
					        elems[0].getElementID()
					    }));
					cs.setIsValid(false);
					return cs;
				}

				// we have an element...compare and save if a match, if not
				// advance our index and try the next element if needed the
				// elements in the vector are in a sorted order, this makes
				// this possible.
				int compare;
				Element el = (Element) elemV.get(indices[i]);
				String elemId = getVolumeID(el);

				// For example, matching "05" against "03","05" skips "03", takes "05" and leaves
				// the cursor after it.
				if ((compare = elemId.compareTo(matchStr)) == 0)
				{ // match us, found!
					elems[i] = ((Element) elemV.get(indices[i]));
					noMatchFound = false;
					indices[i]++;
				}
				else
				{ // advance our index, this is ok, remember
					// they are sorted. If compare < 0
					if (compare < 0)
					{
						// A skipped element is never revisited by later calls, because the cursor
						// only moves forward.
						indices[i]++;
					}
					else
					{
						// means this is greater, that's bad, too far
						// we didn't find a match for the elems[0]
						// entry, we're done.
						ECLog.log.trace(this, "createCopySet",
						    "elemID is greater than the matchStr");
						// The cursor is not advanced here, so the larger element stays available
						// for a later role-0 entry.
						vols.insertElementAt(elems[0], 0);
						cs.setElements(vols);
						cs.setLastResult(new CmdResult("IWNE9401E",
						    new String[]
						    {
						        elems[0].getElementID()
						    }));
						cs.setIsValid(false);
						return cs;
					}
				}
			}
		}

		// ok, we have elems array that matches, let's store it in our vol
		for (int i = 0; i < numVols; ++i)
		{
			vols.add(elems[i]);
		}

		// don't forget to set the elements
		cs.setElements(vols);
		return cs;
	}

	public int prepareElementArrays(Collection<Entity>[] elems,
			Map<String, ArrayList<String>> elementSessionMap, String sessionName)
	{
		// One attempt per role-0 element. Fails with ClassCastException unless elems[0] is a
		// Vector.
		return ((Vector) elems[0]).size();
	}

	/**
	 * Returns the last two characters of the element ID, which are used as
	 * the volume ID for matching.
	 */
	protected String getVolumeID(Element e)
	{
		// IDs shorter than two characters throw StringIndexOutOfBoundsException. For example,
		// "ABC1205" gives "05".
		int elemIdLen = e.getElementID().length();
		return e.getElementID().substring(elemIdLen - 2);
	}
}
