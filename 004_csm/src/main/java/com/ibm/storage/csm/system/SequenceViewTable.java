/*
 * Keeps one sequence name and a set of pairs, and serves the pairs in any of eight orders chosen
 * by string key, either whole or as an index range. Orders come from comparators registered once
 * in a static table. The list sorted by DEFAULT_SORT_KEY is built when pairs are set, and each
 * other order is sorted from a copy of it on first request and then cached. Setting new pairs
 * drops every cached order.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.common.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class SequenceViewTable {

	/**
	 * Maps a sort key to the list already sorted by it; DEFAULT_SORT_KEY always has an entry once
	 * the constructor has run, because each other order is copied from it.
	 */
	private Hashtable<String,List<Pair>> sortedSequences = new Hashtable<String,List<Pair>>();
	private String sequence = "";

	/**
	 * Shared by every instance and filled only by the static block below, so it maps exactly the
	 * eight key constants to comparators.
	 */
	private static Hashtable<String,Comparator<Pair>> comparators = new Hashtable<String,Comparator<Pair>>();

	public final static String SourceAscendingKey = "SourceAscending";

	public final static String SourceDescendingKey = "SourceDescending";

	public final static String TargetAscendingKey = "TargetAscending";
	public final static String TargetDescendingKey = "TargetDescending";

	public final static String StateAscendingKey = "StateAscending";
	public final static String StateDescendingKey = "StateDescending";

	public final static String StatusAscendingKey = "StatusAscending";
	public final static String StatusDescendingKey = "StatusDescending";

	/**
	 * The sort key utilized when no sort is requested
	 */
	public final static String DEFAULT_SORT_KEY = StatusDescendingKey;

	static {
		SequenceViewComparators availComparators = new SequenceViewComparators();
		comparators.put(SourceAscendingKey,availComparators.SOURCE_SORT_ASCENDING);
		comparators.put(SourceDescendingKey,availComparators.SOURCE_SORT_DESCENDING);
		comparators.put(TargetAscendingKey,availComparators.TARGET_SORT_ASCENDING);
		comparators.put(TargetDescendingKey,availComparators.TARGET_SORT_DESCENDING);
		comparators.put(StateAscendingKey,availComparators.STATE_SORT_ASCENDING);
		comparators.put(StateDescendingKey,availComparators.STATE_SORT_DESCENDING);
		comparators.put(StatusAscendingKey,availComparators.STATUS_SORT_ASCENDING);
		comparators.put(StatusDescendingKey,availComparators.STATUS_SORT_DESCENDING);
	}

	/**
	 * The pairs are sorted into the default order here, so every lookup afterwards can copy from
	 * that list.
	 */
	public SequenceViewTable(String sequence, Pair[] pairs) {
		this.setSequence(sequence);
		this.setPairs(pairs);
	}

	private Comparator<Pair> getComparator(String sortKey) {
		return SequenceViewTable.comparators.get(sortKey);
	}

	public String getSequence() {
		return this.sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	/**
	 * pairs must not be null. Every cached order is dropped here, and the default entry is set to
	 * a new list sorted by DEFAULT_SORT_KEY.
	 */
	public void setPairs(Pair[] pairs) {
		List<Pair> sortedList = new ArrayList<Pair>();
		for (int i=0; i<pairs.length; i++) {
			sortedList.add(pairs[i]);
		}

		Collections.sort(sortedList,this.getComparator(DEFAULT_SORT_KEY));
		this.sortedSequences.clear();
		this.sortedSequences.put(DEFAULT_SORT_KEY,sortedList);
		return;
	}

	public Pair[] getPairsInSequence() {
		return this.getPairsInSequence(DEFAULT_SORT_KEY);
	}

	/**
	 * A key with no cached list gets a copy of the default list sorted by its comparator and
	 * stored, so later calls with that key skip the sort; each call returns a new array over the
	 * same Pair objects.
	 */
	public Pair[] getPairsInSequence(String sortKey) {
		List<Pair> pairList = sortedSequences.get(sortKey);
		if (pairList==null) {
			List<Pair> defaultList = this.sortedSequences.get(DEFAULT_SORT_KEY);
			pairList = new ArrayList<Pair>(defaultList);

			Collections.sort(pairList,this.getComparator(sortKey));
			this.sortedSequences.put(sortKey,pairList);
		}
		return pairList.toArray(new Pair[pairList.size()]);
	}

	public Pair[] getSequenceRange(int start, int stop) {
		return this.getSequenceRange(DEFAULT_SORT_KEY,start,stop);
	}

	/**
	 * start and stop are inclusive indexes; a negative start becomes 0 before the start > stop
	 * test, so start -3 with stop -1 still returns an empty array, and a start past the end also
	 * returns an empty array.
	 */
	public Pair[] getSequenceRange(String sortKey, int start, int stop) {
		if (start < 0) {
			start = 0;
		}
		if (start > stop) {
			// this is an error
			return new Pair[0];
		}

		Pair pairs[] = getPairsInSequence(sortKey);
		if (start >= pairs.length ) {
			return new Pair[0] ;
		}
		else if (start == stop) {
			return new Pair[] { pairs[start] };
		}
		else {
			// stop past the end is cut to the last element: with 5 pairs, start 1 and stop 3 give
			// count 3 (indexes 1 to 3), while start 1 and stop 10 give count 5 - 1 = 4.
			int count = (stop >= pairs.length) ? pairs.length - start : (stop + 1 - start);
			Pair pairsInRange [] = new Pair[count];
			System.arraycopy(pairs,start,pairsInRange,0,count);

			return pairsInRange;
		}

	}

	public Pair[] getSequenceRange(String sortKey) {
		Pair pairs[] = getPairsInSequence(sortKey);
		return pairs;
	}

}
