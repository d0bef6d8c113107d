package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.events.StateChangeEvent;

/**
 * Listener interface that all listeners of state change listener must implement
 */
public interface StateChangeEventListener
{
  /**
   * Method the sessions must run to determine if they need to change state or not.
   * @param driver The driver which had a state change event
   * @param event The state change event
   */
  public void stateChangeEvent(DriverLocal driver, StateChangeEvent event);
}
