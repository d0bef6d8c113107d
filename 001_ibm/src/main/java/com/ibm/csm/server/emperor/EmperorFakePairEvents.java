package com.ibm.csm.server.emperor;

import com.ibm.csm.common.PairStates;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSBaseDriver;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * This class is used by the Emperor to send a pair state to all of the pairs within a session<br>
 */
final class EmperorFakePairEvents implements StateChangeEventListener
{
    //String constants
    public static final String NULL = "null";
    public static final String INTERAL_CALL = "internal fake pair event command";

    /**
     * Builds fake pair events with the given pair state for every pair of the given role in the session
     * and passes them to the session's state manager.
     * 
     * @return the exit code 
     */
    public static int execute(String sessionName, StringTokenizer strTok)
    {
        RMLog.log.entry("EmperorFakePairEvents", "execute", "Emperor Command to fake pair events");
        // Stays 2 when the session is missing, when any exception occurs, or when the state branch
        // is skipped. It becomes 0 only after the events are applied.
        int result = 2;
        
        try
        {
            StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
            // When the session exists, the next two tokens are the role name and then the pair
            // state. If either is missing, NoSuchElementException is caught below and the result
            // stays 2.
            if (sm != null)
            {
                //this is the role & name of the driver
                String roleName = strTok.nextToken();

                //the new pair state that every pair within this session will be sent
                String newPairState = validPairState(strTok.nextToken());
                RMLog.log.trace("EmperorFakePairEvents", "execute", "roleName: " + roleName + " newPairState: " + newPairState);

                if (newPairState == null)
                {
                    RMLog.log.trace("EmperorFakePairEvents", "execute", "a valid state was not passed in...attempt to use string " + newPairState + " as a filename");
                }
                else
                {
                    RMLog.log.trace("EmperorFakePairEvents", "execute", "a valid state was passed in");

                    //Get all pairs for this sequence
                    Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(roleName, sessionName);

                    //pair events that are built for this sequence---this contains all pair events be sent to the state mgr
                    Collection<PairEvent> pEvents = new ArrayList<PairEvent>();

                    //Every PairLocal of this sequence will get the new state
                    for (PairLocal pair : pairs)
                    {
                        // A failure anywhere in this loop jumps to the catch before
                        // changePairStates runs. In that case no pair of the session gets an
                        // event.
                        DriverLocal driver = Repository.driver.findDriver(pair.getDriverIdentifier());

                        //How to build the cg info
                        DriverControl control = driver.getCgInfo();

                        //stores if this driver is a same box or replicated
                        SequenceInfo.CopyType baseCopyType = control.getBaseCopyType();

                        //Build the pair events for this sequence
                        if (control instanceof ESSBaseDriver)
                        {
                            Relationship<ESSVolumeIdentification, ESSVolumeIdentification> rel = null;

                            // An FC copy type builds a point-in-time relationship. Every other
                            // copy type builds a continuous one.
                            if (baseCopyType == SequenceInfo.CopyType.FC)
                            {
                                RMLog.log.trace("EmperorFakePairEvents", "execute", "building ESS FC relationship for " + pair.getSourceID() + ":" + pair.getTargetID());
                                // The state string is the canonical name returned by
                                // validPairState.
                                rel = (Relationship) new ESSPITRelationship(new ESSVolumeIdentification(pair.getSourceID()), new ESSVolumeIdentification(pair.getTargetID()), newPairState);

                                //add to our collection pair events for this sequence
                                pEvents.add(new PairEvent(pair, rel, new PairStateChangeEvent(1, rel)));
                            }
                            else
                            {
                                RMLog.log.trace("EmperorFakePairEvents", "execute", "building ESS Continuous relationship for " + pair.getSourceID() + ":" + pair.getTargetID());
                                rel = (Relationship) new ESSContinuousRelationship(new ESSVolumeIdentification(pair.getSourceID()), new ESSVolumeIdentification(pair.getTargetID()), newPairState);

                                //add to our collection pair events for this sequence
                                pEvents.add(new PairEvent(pair, rel, new PairStateChangeEvent(1, rel)));
                            }

                        }
                        else
                        {
                            // Pairs on non-ESS drivers get no event, but the command still ends
                            // with 0.
                            RMLog.log.trace("EmperorFakePairEvents", "execute", "emperor command not yet supported for other device types");
                        }

                    }

                    //Fake a session state change with all pairs state for this sequence
                    sm.changePairStates(pEvents);

                    //Call update state mgr information now that session has processed the pair events
                    sm.updateStateMgrInformation(false, false);

                    // An empty pair list also reaches this point, with an empty collection sent to
                    // the state manager.
                    result = 0;
                }
            }
            else
            {
                RMLog.log.trace("EmperorFakePairEvents", "execute", "force event for session " + sessionName + " was issued but session does not exist");
            }
        }
        catch (Exception e)
        {
            RMLog.log.exception("EmperorFakePairEvents", "exception", e);
        }

        RMLog.log.exit("EmperorFakePairEvents", "execute", "Emperor command to force the pair states is complete: " + result);
        return result;
    }

    /**
     * This method checks to make sure that a pair state is valid.  It loops through all constants in PairStates and compares them to see if the string is valid.
     * 
     * @param state the pair state given
     * @return null for invalid pair states and if the pair state is valid the pair state is returned
     */
    public static String validPairState(String state)
    {
        /*
         * ICD STREAMS
         * 
         * XIV    ESS     SVC	
         * 
         * Copying
         * Duplex Pending
Duplex Pending, Out Of Sync
FlashCopying
Idling
Idling, Out Of Sync
Inconsistent Disconnected
Inconsistent Strectch/Suspended
Inconsistent Stopped
Target Available
Target Available, Out Of Sync
Terminating
Unknown
Unknown (Suspended)

Consistent Disconnected
            Consistent Synchronized
            Consistent Stopped
            Suspended
            Target Available
Transferring

Defined
Failed
Preparing
Prepared
Target Available
Terminating

Defined
            Prepared
Preparing
            Recovering
Restored
            Restoring
Suspended
            Target Available

Defined
Prepared
Preparing
Suspended
Target Available
Tgt_Defined
         */

        //this is the pair state that will be used to send a pair state
        String pairState = null;

        //check with the ICD constants
        if (state.equalsIgnoreCase("Defined"))
        {
            // The chain compares ignoring case and returns the canonical spelling, for example
            // "target available" gives "Target Available". The first match wins. state must not be
            // null, because the first comparison would throw.
            pairState = "Defined";
        }
        else if (state.equalsIgnoreCase("Failed"))
        {
            pairState = "Failed";
        }
        else if (state.equalsIgnoreCase("Prepared"))
        {
            pairState = "Prepared";
        }
        else if (state.equalsIgnoreCase("Preparing"))
        {
            pairState = "Preparing";
        }
        else if (state.equalsIgnoreCase("Target Available"))
        {
            pairState = "Target Available";
        }
        else if (state.equalsIgnoreCase("Terminating"))
        {
            pairState = "Terminating";
        }
        else if (state.equalsIgnoreCase("Defined"))
        {
            pairState = "Defined";
        }
        else if (state.equalsIgnoreCase("Prepared"))
        {
            pairState = "Prepared";
        }
        else if (state.equalsIgnoreCase("Preparing"))
        {
            pairState = "Preparing";
        }
        else if (state.equalsIgnoreCase("Recovering"))
        {
            pairState = "Recovering";
        }
        else if (state.equalsIgnoreCase("Restored"))
        {
            pairState = "Restored";
        }
        else if (state.equalsIgnoreCase("Restoring"))
        {
            pairState = "Restoring";
        }
        else if (state.equalsIgnoreCase("Suspended"))
        {
            pairState = "Suspended";
        }
        else if (state.equalsIgnoreCase("Target Available"))
        {
            pairState = "Target Available";
        }
        else if (state.equalsIgnoreCase("Defined"))
        {
            pairState = "Defined";
        }
        else if (state.equalsIgnoreCase("Prepared"))
        {
            pairState = "Prepared";
        }
        else if (state.equalsIgnoreCase("Preparing"))
        {
            pairState = "Preparing";
        }
        else if (state.equalsIgnoreCase("Suspended"))
        {
            pairState = "Suspended";
        }
        else if (state.equalsIgnoreCase("Target Available"))
        {
            pairState = "Target Available";
        }
        else if (state.equalsIgnoreCase("Tgt_Defined"))
        {
            pairState = "Tgt_Defined";
        }

        //Must be a custom pair state
        if (pairState == null)
            for (Field field : PairStates.class.getFields())
            {
                // Fallback: only public static String fields of PairStates are compared, again
                // ignoring case. The field's own value is returned.
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && String.class.isAssignableFrom(field.getType()))
                {
                    try
                    {
                        String str = field.get(null).toString();
                        if (state.equalsIgnoreCase(str))
                        {
                            pairState = str;
                            // The first matching field wins. Class.getFields returns fields in no
                            // particular order.
                            break;
                        }
                    }
                    catch (IllegalAccessException eaten) { }
                }
            }

        // Null when neither the chain nor PairStates matches.
        return pairState;
    }

    /**
     * @see com.ibm.csm.server.session.statesmgr.StateChangeEventListener#stateChangeEvent(com.ibm.csm.server.db.objects.DriverLocal, com.ibm.csm.server.session.events.StateChangeEvent)
     */
    public void stateChangeEvent(DriverLocal driver, StateChangeEvent driverEvent)
    {
        // This callback only logs its entry.
        final String METHOD = "stateChangeEvent";
        Log.entry(this, METHOD);
    }

}
