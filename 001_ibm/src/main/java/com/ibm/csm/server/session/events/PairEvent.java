/*
 * Binds one pair to its current relationship and to the state change event that reported it. The
 * constructor rejects a null for any of the three. Only the relationship can change later, and
 * only for the same pair. The helper methods let a queue spot suspends and drop repeated events.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.server.db.objects.PairLocal;

public class PairEvent 
{
    private final PairLocal pair;
    private Relationship rel;
    private final PairStateChangeEvent event;

   public PairEvent(PairLocal pair, Relationship rel, PairStateChangeEvent event) 
   {
      if (pair == null || rel == null || event == null) {
         throw new IllegalArgumentException("Parameters cannot be null");
      }

       this.pair = pair;
       this.rel = rel;
       this.event = event;
   }

   public String getSessionName()
   {
      return pair.getSessionName();
   }

   public PairLocal getPair() {
      return pair;
   }

   public Relationship getRelationship() {
      return rel;
   }
   
   public void updateRelationship(PairLocal pair, Relationship updatedRel)
   {
      if (updatedRel == null) {
         throw new IllegalArgumentException("updated relationship cannot be null");
      }
      
      // Guards against attaching another pair's relationship to this event. Equality is whatever
      // PairLocal.equals defines.
      if (this.pair.equals(pair)) {
         rel = updatedRel;
      } else {
         throw new IllegalArgumentException("PairLocal specified is not the same pair!");
      }
   }

   public PairStateChangeEvent getEvent() 
   {
       return event;
   }


   public boolean isSuspendEvent() {
      // Only continuous relationships in the SUSPENDED state count. A point-in-time relationship
      // is never a suspend event.
      return ((rel instanceof ESSContinuousRelationship) && rel.isPairState("SUSPENDED"));
   }

   /**
    * A null argument throws NullPointerException.
    */
   public boolean isSamePair(PairEvent pairEvent) {
       return pair.equals(pairEvent.getPair());
   }

   /**
    * The pairs are not compared, so callers must check isSamePair themselves. For point-in-time
    * relationships, the same state with out-of-sync counts of 10 and 12 counts as a different
    * event.
    */
   public boolean isSameEvent( PairEvent pairEvent )
   {
       if ( !rel.isPairState( pairEvent.getRelationship().getPairState() ) ) return false;
       
       if (rel instanceof ESSPITRelationship) {
           return rel.getNumberOutOfSync() == pairEvent.getRelationship().getNumberOutOfSync();
       }
       
       return true;
   }
}
