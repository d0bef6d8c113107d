package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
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
 * attached ESS 800-802 FlashCopy Relationships (ESSPITRelationships).
 * 
 *
 */
public class Ess800FcPollingTask 
    extends Ess800PairStatePollingTask
{
  /**
   * Default poll period of 120 seconds. It is passed to the base class with the thread name and
   * property name.
   */
  private static final int DEAFULT_POLLING_TIMER_FC_SECS = 120;
  private static final String PROPERTY_NAME = "fc";

  /**
   * Only drivers with this control class are polled.
   */
  private static final String CONTROL_CLASS = "ESSFC";

    public Ess800FcPollingTask()
    {
        super( "PollEssFc" , DEAFULT_POLLING_TIMER_FC_SECS , PROPERTY_NAME );
    }

    @Override
    protected final RelationshipResult queryRelationships( final String sourceBoxName ,
                                                            final ESSVolumeIdentification[] sourceVolumes ,
                                                            final ESSVolumeIdentification[] targetVolumes )
    {
        return CSM.getEssHwMgr().queryFCRelationships( sourceBoxName , sourceVolumes , targetVolumes );
    }

    /**
     * Maps each hardware FlashCopy state to the one CSM state it agrees with, e.g. PIT_ESTABLISHED
     * agrees with Target Available. Unlisted hardware states never match.
     */
    @Override
    protected boolean isIdenticalStates( final String csmState , final String hwState )
    {
        if( hwState.equals( "Defined" ) )
        {
            return (csmState.equals( "Defined" ));
        }
        if( hwState.equals( "Defined" ) )
        {
            return (csmState.equals( "Defined" ));
        }
        if( hwState.equals( "PIT_ESTABLISHED" ) )
        {
            return (csmState.equals( "Target Available" ));
        }
        if( hwState.equals( "PIT_PREPARED" ) )
        {
            return (csmState.equals( "Prepared" ));
        }
        if( hwState.equals( "PIT_PREPARING" ) )
        {
            return (csmState.equals( "Preparing" ));
        }

        return false;
    }

	/**
	 * Checks whether a FlashCopy relationship has no out-of-sync tracks left.
	 * @param rel the relationship to check
	 * @return true if rel is an ESSPITRelationship with no out-of-sync tracks
	 */
	@Override
	protected final boolean extraEventCheck(Relationship<ESSVolumeIdentification, ESSVolumeIdentification> rel)
	{
		// Relationships of any other type never raise the extra event.
		if(rel instanceof ESSPITRelationship)
		{
			return (rel.getNumberOutOfSync() == 0);
		}
		else
		{
			return false;
		}
	}


    @Override
    protected PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> buildPollingMap() {
        PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> pollingMap = new PollingMap<ESSVolumeIdentification, ESSVolumeIdentification>();
        Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass(CONTROL_CLASS);
        for(DriverLocal driver : drivers){
            // Pairs in the Defined state are left out of polling.
            Collection<PairLocal> pairs = Repository.pair.findPairsByDriverAndNotInStates(driver, "Defined");
            addPairsToPollingMap(pairs, pollingMap);
        }

        return pollingMap;
    }

    /**
     * Add pairs from a PairList to a PollingMap.
     * 
     * @param pairs List of pairs added to the polling map.
     * @param pollingMap PollingMap object to put relationships into that will be polled.
     */
    private void addPairsToPollingMap(Collection<PairLocal> pairs, PollingMap<ESSVolumeIdentification, ESSVolumeIdentification> pollingMap){
        if(pairs.isEmpty())
            return;

        for(PairLocal pair : pairs){
            try
            {
            	/* PPRC pairs may be in the list so it is necessary to confirm
            	 * this pair is an ESS-800 pair */
            	/* Only shadowing pairs are polled; the pair's direction
            	 * is used to build the relationship */
            	if( hasESS800( pair ) )
            	{
            		// Non-shadowing pairs are skipped.
            		if(pair.getIsShadowing())
            		{
            			ESSPITRelationship relationship = createRelationship(pair);
            			pollingMap.add( relationship );
            		}
            	}
            } 
            catch (VolumeBuildException vbe)
            {
                Log.exception(this, "addPairsToPollingMap" , vbe );
            } 
            catch (Throwable t)
            {
                Log.exception(this, "addPairsToPollingMap" , t);
            }
        }
    }

    private ESSPITRelationship createRelationship(PairLocal pair) throws VolumeBuildException
    {
        ESSPITRelationship relationship = null;
        ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
        ESSVolumeIdentification target = new ESSVolumeIdentification(pair.getTargetID());

        // Direction true keeps the pair's source as the relationship source. False swaps the
        // roles, so the pair's target becomes the source.
        if(pair.getDirection())
        {
            relationship = new ESSPITRelationship(source, target, pair.getState());
        }
        else
        {
            relationship = new ESSPITRelationship(target, source, pair.getState());
        }
        return relationship;
    }
}
