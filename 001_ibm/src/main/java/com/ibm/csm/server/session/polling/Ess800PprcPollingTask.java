/*
 * Polls ESS 800-802 PPRC pairs against the hardware. buildPollingMap selects drivers of one
 * control class, takes their pairs that are not in the Defined state, and keeps those whose source
 * or target ID starts with "ESS". Each kept pair becomes an ESSContinuousRelationship oriented by
 * the pair's direction. queryRelationships sends the volumes to the ESS hardware manager's PPRC
 * query. isIdenticalStates then decides whether the hardware state matches the stored CSM state.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;

import java.util.Collection;

/**
 * Represents the polling worker that manages polling of all
 * attached ESS 800-802 PPRC Relationships (ESSContinuousRelationship).
 * 
 *
 */
public class Ess800PprcPollingTask 
    extends Ess800PairStatePollingTask
{
  /**
   * Passed to the superclass constructor with PROPERTY_NAME as the default polling timer, in
   * seconds.
   */
  private static final int DEAFULT_POLLING_TIMER_PPRC_SECS = 30;
  private static final String PROPERTY_NAME = "pprc";

  private static final String CONTROL_CLASS_PREFIX = "ESS";
  /**
   * Selects which drivers are polled. It is "ESS" plus the driver type, so the no-argument
   * constructor gives "ESSMM".
   */
  private final String controlClass;

  public Ess800PprcPollingTask()
    {
      this("MM");
    }

    public Ess800PprcPollingTask(String driverType)
    {
        super( "PollEssPprc" , DEAFULT_POLLING_TIMER_PPRC_SECS , PROPERTY_NAME );
        controlClass = CONTROL_CLASS_PREFIX + driverType;
    }

    
    @Override
    protected final RelationshipResult queryRelationships( final String sourceBoxName ,
                                                            final ESSVolumeIdentification[] sourceVolumes ,
                                                            final ESSVolumeIdentification[] targetVolumes )
    {
        return CSM.getEssHwMgr().queryPPRCRelationships( sourceBoxName , sourceVolumes , targetVolumes );
    }

    @Override
    protected final boolean isIdenticalStates( final String csmState , final String hwState )
    {
        if( hwState.equals( "Defined" ) )
        {
            return (csmState.equals( "Defined" ));
        }
        if( hwState.equals( "Defined" ) )
        {
            return (csmState.equals( "Defined" ));
        }
        if( hwState.equals( "DUPLEX" ) )
        {
            return (csmState.equals( "Prepared" ));
        }
        if( hwState.equals( "SUSPENDED" ) )
        {
            return (csmState.equals( "Suspended" ) ||
            		(csmState.equals( "Target Available" )));
        }
        if( hwState.equals( "SUSPENDING" ) )
        {
            return (csmState.equals( "Suspended" ));
        }
        if( hwState.equals( "SYNCHRONIZING" ) )
        {
            return (csmState.equals( "Preparing" ));
        }

        return false;
    }

    @Override
    protected final boolean extraEventCheck(Relationship<ESSVolumeIdentification, ESSVolumeIdentification> oessc)
    {
        // PPRC relationships add no extra event condition, unlike the FlashCopy task's zero
        // out-of-sync check.
        return false; // no additional PPRC checks here ...
    }

    @Override
    protected PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> buildPollingMap() {
        PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> pollingMap = new PollingMap<ESSVolumeIdentification, ESSVolumeIdentification>();
        // Pairs from all matching drivers go into one map, one driver at a time.
        Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass(controlClass);
        for(DriverLocal driver : drivers){
        	Collection<PairLocal> pairs = Repository.pair.findPairsByDriverAndNotInStates(driver, "Defined");
            addPairsToPollingMap(pairs, pollingMap);
        }

        return pollingMap;
    }

    private void addPairsToPollingMap(Collection<PairLocal> pairs, PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> pollingMap){
        if(pairs.isEmpty())
            return;

        for(PairLocal pair : pairs)
        {
            try
            {
            	/* FC pairs may be in the list so it is necessary to confirm
            	 * this pair is an ESS-800 pair */
            	if( hasESS800( pair ) )
            	{
            		// No shadowing check is made here, so every pair with an "ESS" volume is
            		// added.
            		ESSContinuousRelationship relationship = createRelationship(pair);
            		pollingMap.add( relationship );
            	}
            } 
            catch (Throwable t)
            {
                // A pair whose volume IDs fail to build is logged and skipped, so the remaining
                // pairs are still added.
                Log.exception(this, "addPairsToPollingMap()" , t);
            }
        }
    }

    private ESSContinuousRelationship createRelationship(PairLocal pair) throws VolumeBuildException
    {
        ESSContinuousRelationship rel = null;
        ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
        ESSVolumeIdentification target = new ESSVolumeIdentification(pair.getTargetID());
        // If direction is true, the pair's source becomes the relationship source. If it is false,
        // the roles swap, so the pair's target becomes the source.
        if(pair.getDirection())
        {
            rel = new ESSContinuousRelationship(source, target, pair.getState());
        }
        else
        {
            rel = new ESSContinuousRelationship(target, source, pair.getState());
        }
        return rel;
    }

}
