/*
 * Marks a state change using only the fixed name NoUpdateNeeded.
 */
package com.ibm.csm.server.session.events;

public class NoUpdateNeededEvent extends StateChangeEvent
{
   public NoUpdateNeededEvent()
   {
      super("NoUpdateNeeded");
   }
}
