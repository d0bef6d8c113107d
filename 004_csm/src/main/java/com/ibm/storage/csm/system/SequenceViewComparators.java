/*
 * Supplies comparators that order pairs in a sequence view by source, target, state or last-result
 * status, each in ascending or descending order. Every comparator keys on a display string that
 * prefers the pair's nickname and falls back to its ID. The state and status comparators use the
 * source string only to break ties, and those ties sort ascending even in the descending variants.
 * The comparators are inner classes, so they are reached through the public fields of a
 * SequenceViewComparators instance.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.common.Pair;

import java.util.Comparator;

public class SequenceViewComparators {

	public final Comparator<Pair> SOURCE_SORT_ASCENDING = new SourceAscendingComparator();
    public final Comparator<Pair> SOURCE_SORT_DESCENDING = new SourceDescendingComparator();
    public final Comparator<Pair> TARGET_SORT_ASCENDING = new TargetAscendingComparator();
    public final Comparator<Pair> TARGET_SORT_DESCENDING = new TargetDescendingComparator();
    public final Comparator<Pair> STATE_SORT_ASCENDING = new StateSortAscendingComparator();
    public final Comparator<Pair> STATE_SORT_DESCENDING = new StateSortDescendingComparator();
    public final Comparator<Pair> STATUS_SORT_ASCENDING = new StatusSortAscendingComparator();
    public final Comparator<Pair> STATUS_SORT_DESCENDING = new StatusSortDescendingComparator();
    
    /**
     * Returns the source nickname when it is non-null and non-empty, otherwise the source ID, so a
     * pair without a nickname still sorts by a visible value; for example nickname "" with ID "v1"
     * yields "v1".
     */
    static String getComparatorString(Pair pair)
	{
		StringBuffer pairStr = new StringBuffer();
		
		if(pair.getSourceNickname() != null && !pair.getSourceNickname().equals(""))
			pairStr.append(pair.getSourceNickname());
		else
			pairStr.append(pair.getSourceID());
		
		return pairStr.toString();
	}
    
    /**
     * The target side of getComparatorString: a null or empty nickname falls back to the target ID.
     */
    static String getTargetComparatorString(Pair pair)
	{
		StringBuffer pairStr = new StringBuffer();
		
		if(pair.getTargetNickname() != null && !pair.getTargetNickname().equals(""))
			pairStr.append(pair.getTargetNickname());
		else
			pairStr.append(pair.getTargetID());
		
		return pairStr.toString();
	}
    
    public class StatusSortAscendingComparator
    	implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			// Equal result types fall to the source-name tiebreak; otherwise the difference of the
			// types decides, so types 1 and 3 give -2 and the type-1 pair sorts first.
			if(src.getLastResult().getResultType() == tgt.getLastResult().getResultType())
				return getComparatorString(src).compareTo(getComparatorString(tgt));
			else
				return src.getLastResult().getResultType() - tgt.getLastResult().getResultType();
		}
	}
    
    public class StatusSortDescendingComparator
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			// Only the type difference is reversed here; ties still sort by source name ascending.
			if(src.getLastResult().getResultType() == tgt.getLastResult().getResultType())
				return getComparatorString(src).compareTo(getComparatorString(tgt));
			else
				return tgt.getLastResult().getResultType() - src.getLastResult().getResultType();
		}
	}
    
    public class StateSortAscendingComparator
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			int stateComp = src.getState().compareTo(tgt.getState());
			
			if(stateComp == 0)
				return getComparatorString(src).compareTo(getComparatorString(tgt));
			else
				return stateComp;
		}
	}
    
    public class StateSortDescendingComparator 
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			// Swapping the operands reverses the state order, while the tie below keeps source
			// names ascending.
			int stateComp = tgt.getState().compareTo(src.getState());
			
			if(stateComp == 0)
				return getComparatorString(src).compareTo(getComparatorString(tgt));
			else
				return stateComp;
		}
	}
    
    public class SourceAscendingComparator
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			return getComparatorString(src).compareTo(getComparatorString(tgt));
		}
	}
    
    public class SourceDescendingComparator 
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			// Swapped arguments reverse the source-name order.
			return getComparatorString(tgt).compareTo(getComparatorString(src));
		}
	}
    
    public class TargetAscendingComparator
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			return getTargetComparatorString(src).compareTo(getTargetComparatorString(tgt));
		}
	}
    
    public class TargetDescendingComparator 
		implements Comparator<Pair>
	{
		public int compare(Pair src, Pair tgt)
		{
			return getTargetComparatorString(tgt).compareTo(getTargetComparatorString(src));
		}
	}
}
