/*
 * Declares the callback that receives each HaOverviewEvent about the high availability state.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.HaOverviewEvent;

/**
 * Receives the changes of the high availability state.
 */
public interface HAOverviewListener extends java.util.EventListener
{
	public void haOverviewChange(HaOverviewEvent event);
}
