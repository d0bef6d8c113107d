package com.ibm.csm.server.session.driver.mm;

import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.Comparator;

/**
 * examines two frozen events to get the highest priority
 * this class ranks in the following manner:
 * 1. unexpected suspend
 * 2. any and all other events
 * 
 * Events without a name are ranked last.
 */
public class FreezeEventPriorityComparator
	implements Comparator<StateChangeEvent> 
{

	/**
	 * Ranks the two items based on event type
	 */
	public int compare(StateChangeEvent o1, StateChangeEvent o2) {
		// Null names sort after any named event, and two null names compare equal.
		if (o1.getEventName() == null) {
			if (o2.getEventName() == null) {
				return 0;
			}
			return 1;
		}
		else {
			if (o2.getEventName() == null) {
				return -1;
			}
		}
	
		if (o1.getEventName().equals(o2.getEventName())) {
			return 0;
		}
		if ("UNEXPECTED Suspend".equals(o1.getEventName())) {
			return -1;
		}
		if ("UNEXPECTED Suspend".equals(o2.getEventName())) {
			return 1;
		}
		// Two different names, neither of them the unexpected suspend, compare equal, so a stable
		// sort keeps their order.
		return 0;
	}
}
