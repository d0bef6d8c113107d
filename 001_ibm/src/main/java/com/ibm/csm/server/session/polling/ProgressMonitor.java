package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Methods common to all Progress Monitors
 */
public abstract class ProgressMonitor implements Work {
    
    // member variables
    private String sessionName = null;
    private String sequenceName = null;
	
    private boolean alreadyRunning = false;
	private Object MUTEX = new Object();
	
	private SchedulerService scheduler = null;
	
	private AtomicInteger runCount = new AtomicInteger( 0 ); // Used to track how many times we've run for session. We'll use this to decide if we've run long enough to get back to normal rate so we can go from RATE_DISCOVERY mode to NORMAL mode
	private AtomicBoolean finishedOnePoll = new AtomicBoolean( false ); // Set to true once a poll has completed successfully
	
	private enum Mode { NORMAL, RATE_DISCOVERY };
	
	private Mode mode = Mode.NORMAL;
	
    /**
     * Create a new ProgressMonitor for the given session and sequence
     */
    public ProgressMonitor( String sessionName, String sequenceName ) {
    	scheduler = SchedulerService.getScheduler( "CSMPOLL" );
        setSessionName( sessionName );
        setSequenceName( sequenceName );
    }
    
    private void scheduleForRateDiscovery( int delay_time ) {
		RMLog.log.entry( this, "scheduleForRateDiscovery", "PM - session " + this.getSessionName() + " and sequence " + this.getSequenceName() );
    	
		long now = System.currentTimeMillis();
		// The delay is in seconds and firstRun is an absolute time in ms: a delay of 10 gives now
		// + 10,000.
		long firstRun = delay_time * 1000L + now;
		
		long initialPeriod = getDiscoveryRate();
		
		// The period is the discovery rate, whatever the number of pairs.
		scheduler.schedule( this, firstRun, initialPeriod ); // note, setting initial and base to be the same, and won't adjust base when using discover_rate
    	
    	setMode( Mode.RATE_DISCOVERY );
    }
    
    /**
     * @return discovery rate in millis
     */
    protected long getDiscoveryRate() {
    	// discovery rate is read from system -> csm.server.progress.query.interval.initial
    	// (this is part of discovery phase - first polls for state are done on this rate)
    	// returns in millis, never less than the minimum rate
    	// NOTE: does not take into account number of pairs
    	
        int initialRateInSeconds = CSMConfiguration.get( "csm.server.progress.query.interval.initial", 5 );
        long initialRateInMilliseconds = initialRateInSeconds * 1000l;

        long minimumRateInMilliseconds = getMinimumRate();

        // Clamped up to the minimum: an initial 2 s with a 5 s minimum yields 5,000 ms. A zero or
        // negative initial setting gets no default here; the clamp lifts it to the minimum.
        return initialRateInMilliseconds < minimumRateInMilliseconds ? minimumRateInMilliseconds : initialRateInMilliseconds;
    }
    
    private void scheduleForNormalOperation() {
		RMLog.log.entry( this, "scheduleForNormalOperation", "PM - session " + this.getSessionName() + " and sequence " + this.getSequenceName() );
    	
		long now = System.currentTimeMillis();
		
		// set up period: use minimum as base, and increase size for every x number of pairs (aka volumes)
		long period = getMinimumRate(); // start with minimum, is in millis

		// figure out factor for which to increase time
		int factor = calculateFactor();
		
		// Worked example with the defaults: 1,250 shadowing pairs and a size step of 500 give
		// factor 2. The 5,000 ms minimum plus 2 × 30,000 ms step gives 65,000 ms. The cap below
		// then limits the period to 900,000 ms by default.
		if ( factor > 0 ) // if factor > 0 then multiply step size by the factor, we'll add that to the minimum rate
			period += factor * getRateStep();
		
		if ( period > getMaximumRate() )
			period = getMaximumRate();
		
		RMLog.log.debug( this, "scheduleForNormalOperation", "Rescheduling to run in: " + period + " ms" );
		
		//*****************************************************************************************
		// Schedule ourselves to occur at this period
		//*****************************************************************************************
		scheduler.schedule( this, now + period, period ); // note, setting initial and base to be the same
    	
    	setMode( Mode.NORMAL );
    }

	protected int calculateFactor() {
		// Counts shadowing pairs across every session and sequence the session manager knows
		// about, not only this monitor's, so every monitor gets the same factor.
		int numPairs = findNumPairsShadowing( true ); // only count shadowing pairs
		int sizeStep = getSizeStep();
		
		// Integer division truncates, so 499 pairs with a step of 500 give factor 0.
		return numPairs / sizeStep; 
	}
    
    private int findNumPairsShadowing( boolean isShadowing ) {
        SessionList sessionList = CSM.getCSM().getSessionManager().getSessionOverviews();
        // A failed query or no overviews counts as zero pairs, which keeps the period at the
        // minimum.
        if (!sessionList.isSuccessful() || sessionList.getOverviews() == null
                || sessionList.getOverviews().length == 0) {
            return 0;
        }

        int count = 0;

        for (SessionOverview overview : sessionList.getOverviews()) {
            for (Sequence sequence : overview.getCopyRules().getSequences().values()) {
                count += Repository.pair
                        .findNumPairsInSequenceByShadowing( overview.getSessionName(), sequence.getName(), isShadowing );
            }
        }

        return count;
    }
    
    private int getSizeStep() {
    	return CSMConfiguration.get( "csm.server.progress.query.size.step", 500 );
    }
    
    private long getRateStep() {
    	int rateStepInSeconds = CSMConfiguration.get( "csm.server.progress.query.interval.step", 30 );
    	
    	// A zero or negative setting falls back to the default instead of producing a zero or
    	// negative period. The minimum and maximum rates below follow the same rule.
    	if ( rateStepInSeconds <= 0 )
    		rateStepInSeconds = 30;

    	long rateStepInMillis = rateStepInSeconds * 1000L;
    	
    	return rateStepInMillis;
    }
    
    private long getMinimumRate() {
    	int minimumRateInSeconds = CSMConfiguration.get( "csm.server.progress.query.interval.min", 5 );
    	
    	if ( minimumRateInSeconds <= 0 )
    		minimumRateInSeconds = 5;

    	long minimumRateInMillis = minimumRateInSeconds * 1000L;
    	
    	return minimumRateInMillis;
    }
    
    private long getMaximumRate() {
    	int maximumRateInSeconds = CSMConfiguration.get( "csm.server.progress.query.interval.max", 900 );
    	
    	if ( maximumRateInSeconds <= 0 )
    		maximumRateInSeconds = 900;

    	long maximumRateInMillis = maximumRateInSeconds * 1000L;
    	
    	return maximumRateInMillis;
    }
    
    private void setMode( Mode theMode ) {
    	mode = theMode;
    }
    
    protected boolean isRateDiscoveryMode() {
    	return mode == Mode.RATE_DISCOVERY;
    }
    
    /**
     * Clears both counters before scheduling, so the fourth-run switch in work() counts from this
     * discovery phase. The first run waits 10 s by default.
     */
    public void startRateDiscovery() {
    	runCount.set( 0 ); // zero out 
    	finishedOnePoll.set( false ); // zero out
    	scheduleForRateDiscovery( CSMConfiguration.get( "csm.server.progress.first_discovery_run_wait_secs", 10 ) );
    }
    
    public void cancel() {
		RMLog.log.entry( this, "cancel", "PM - session " + this.getSessionName() + " and sequence " + this.getSequenceName() );

    	// Only the run count is reset; finishedOnePoll keeps its value until startRateDiscovery.
    	runCount.set( 0 );

    	scheduler.cancel( this );
    }
    
    public void start() {
    	scheduleForNormalOperation();
    }
    
    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName( String sessionName ) {
        this.sessionName = sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName( String sequenceName ) {
        this.sequenceName = sequenceName;
    }
    
    /**
     * In general a monitoring method needs to:
     * - get the pairs that need to be monitored
     * - organize them by hardware device and call the appropriate driver to obtain the pair status
     * - sync up and update the pair status in the repository
     * 
     * @return true if the monitor ran and the session state should be refreshed
     */
    public abstract boolean monitor();
    
    protected boolean hasFinishedOnePoll() {
    	return finishedOnePoll.get();
    }

	/**
	 * This method contains the logic for executing the monitor for this session.
	 */
    @Override
	public void work() {
		RMLog.log.entry( this, "work", "PM - session " + this.getSessionName() + " and sequence " + this.getSequenceName() );

		// A null StateMgr counts as defined, so without a state manager no poll is made.
		if ( isSessionDefined() ) {
			RMLog.log.exit( this, "work()", "Session " + getSessionName() + " is defined" );
			return;
		}
		boolean monitored = false;
		
		// Overlapping invocations of this monitor are dropped, not queued. The flag is tested and
		// set under MUTEX and cleared in the finally block, so an exception from monitor() cannot
		// leave it set and stop all later polls.
		synchronized( MUTEX ) {
			if( alreadyRunning == true ) {
				RMLog.log.exit( this, "work()", "Monitor is already running for session " + getSessionName() );
				return;
			}
			alreadyRunning = true;
		}
		
		try {
			RMLog.log.trace( this, "work()", "call monitor for session " + getSessionName() + " and sequence " + getSequenceName() );
			monitored = monitor();
			// The state refresh waits on the session lock and runs only when monitor() reports it
			// ran. throwEvents is called only when the update returns false.
			if ( monitored ) {
	        	RMLog.log.trace( this, "work()", "need to wait until session " + getSessionName() + " in unlocked before refreshing sequence " + getSequenceName() );
	        	// wait until not lock
	        	waitForLock();

	        	RMLog.log.trace( this, "work()", "session " + getSessionName() + " is unlocked so refresh sequence progress " + getSequenceName() );

	        	StateMgr sm = getStateMgr();
	        	
				if ( sm != null ) {
					if ( !sm.updateStateMgrInformation( false, false ) ) {
						throwEvents();
					}
				}
				
				// runCount is incremented only after a monitored run and the test is strictly
				// greater than 3, so the switch to normal scheduling happens on the fourth
				// monitored run in discovery mode (count goes 1, 2, 3, 4). Outside discovery mode
				// the count keeps rising with no effect.
				if ( runCount.incrementAndGet() > 3 && isRateDiscoveryMode() ) {
					scheduleForNormalOperation(); // we've done our three runs for rate discovery now we are going to reschedule ourselves for normal operation which should be rate pulled from config
				}
				// Reached only when monitor() returned true and nothing above threw, so a failed
				// or empty poll leaves the flag unchanged.
				finishedOnePoll.set( true ); // we've completed our first poll
			}
		} catch ( Throwable t ) {
			// Any Throwable, Errors included, is logged and not rethrown.
			RMLog.log.exception( this, "work()", t );
		} finally {
			synchronized( MUTEX ) {
				alreadyRunning = false;
			}
		}
	}
    
	protected boolean isSessionDefined() {
		StateMgr stateMgr = getStateMgr();
		if ( stateMgr == null ) {
			// no state manager so must be defined!
			return true;
		}
		return "Defined".equals( stateMgr.getState() );
	}

	protected StateMgr getStateMgr() {
		StateMgr stateMgr = StateMgr.getStateMgr( getSessionName() );
		return stateMgr;
	}
    
    /**
     * Merges per-command results into one result whose relationships follow pairsByOrder.
     * Relationships are matched by a "sourceElementID->targetElementID" key, and when keys repeat
     * the later relationship and sub-result win. Sub-results are built only when the combined
     * result is not successful; otherwise they are never set.
     */
    protected static RelationshipResult combineResults( Collection<RelationshipResult> results, Collection<PairLocal> pairsByOrder ) {
    	// (note: the order of pairsByOrder must be preserved in the returned RelationshipResult created below)
    	
    	// Structure for quick access to relationships
    	Hashtable<String, Relationship<?, ?>> relationshipMapping = new Hashtable<String, Relationship<?, ?>>();
    	
    	// Structure for quick access to results
    	Map<String, RelationshipResult> resultMapping = new HashMap<String, RelationshipResult>();

    	// Roll up our results
    	RelationshipResult returnMe = new RelationshipResult();
    	
    	// First handle overall
    	
    	// Process our input results to populate out results
    	for ( RelationshipResult result : results ) {
    		// Every failing input overwrites the message key and inserts, so the last failing
    		// result in iteration order supplies them.
    		if ( result.getResultType() != 0 ) {
    			// At least one command failed, so mark overall as failed
    			returnMe.setMsgKey( result.getMsgKey() );
    			returnMe.setInserts( result.getInserts() );
    		}
    	}
    	
    	// Then handle subs
    	
		boolean needsSubResults = !returnMe.isSuccessful();
    	
    	for ( RelationshipResult result : results ) {
    		int index = 0;
    		RelationshipResult[] theResults = result.getTheResults();
    		for ( Relationship<?, ?> rel : result.getTheRelationships() ) {
    			
    			String key = rel.getSource().getElementID() + "->" + rel.getTarget().getElementID();
    			
        		if ( needsSubResults ) {
	    			// Sub-results line up with relationships by index. Where a command returned
	    			// fewer of them, the relationship gets its parent's message key and inserts
	    			// instead.
	    			if ( theResults != null && index < theResults.length ) {
	    				resultMapping.put( key, theResults[ index ] );
	    			} else {
	    				resultMapping.put( key, new RelationshipResult( result.getMsgKey(), result.getInserts() ) );
	    			}
        		}
    			relationshipMapping.put( key, rel );
    			
    			index++;
    		}
    	}
    	
    	Collection<Relationship<?, ?>> relationships = new ArrayList<Relationship<?, ?>>( resultMapping.size() );
    	Collection<RelationshipResult> resultsCollection = new ArrayList<RelationshipResult>( resultMapping.size() );
    	
    	// Now handle the relationships in the order of the given pairs

    	for ( PairLocal pair : pairsByOrder ) {

			String key;
			
			// A pair whose direction is false runs target to source, so its key is flipped to
			// match the key built from the relationship.
			if ( pair.getDirection() ) {
    			key = pair.getSourceID() + "->" + pair.getTargetID();
    		} else {
    			key = pair.getTargetID() + "->" + pair.getSourceID();
    		}
			
			Relationship<?, ?> rel = relationshipMapping.get( key );
			// Pairs with no matching relationship are left out of the relationships array.
			if ( rel != null ) {
				relationships.add( rel );
				// A negative total sync count means the track count is unknown.
				// Except for SVC and XIV, fill it in from the configured source capacity.
				if (rel.getTotalSyncCount() < 0 && 
				   (!SVCUtils.isSVCEntity(pair.getSourceID()) && !XIVUtils.isXIVEntity(pair.getSourceID()))) {
					Capacity pairCapacity = pair.getSourceSize();
					long tracks = CapacityTools.getTracks(pairCapacity);
					// This writes into the relationship object held by the input result.
					rel.setTotalSyncCount(tracks);
				}
			}
			
    		if ( needsSubResults )
    			resultsCollection.add( resultMapping.get( key ) );
    	}
    	
    	if ( needsSubResults )
    		returnMe.setTheResults( resultsCollection.toArray( new RelationshipResult[ resultsCollection.size() ] ) );
    	
    	Relationship<?, ?>[] theRelationships = relationships.toArray( new Relationship[ relationships.size() ] );
    	returnMe.setTheRelationships( theRelationships );
    	
    	return returnMe;
    }
    
    /**
     * Keeps source and target volumes as parallel lists, so index i of both arrays forms one pair.
     * Nulls are rejected before either list changes, so the lists always stay the same length.
     */
    protected static class ESSQueryMapping {
    	private String boxName;
    	
    	private Collection<ESSVolumeIdentification> sourceVolumes = new ArrayList<ESSVolumeIdentification>();
    	private Collection<ESSVolumeIdentification> targetVolumes = new ArrayList<ESSVolumeIdentification>();
    	
    	public ESSQueryMapping( String boxName ) {
    		setBoxName( boxName );
    	}
    	
    	public void setBoxName( String boxName ) {
    		this.boxName = boxName;
    	}
    	
    	public String getBoxName() {
    		return this.boxName;
    	}
    	
    	public void addPair( ESSVolumeIdentification source, ESSVolumeIdentification target ) {
    		if ( source == null || target == null )
    			throw new NullPointerException( "Neither source nor target specified can be null" );
    		sourceVolumes.add( source );
    		targetVolumes.add( target );
    	}
    	
    	public ESSVolumeIdentification[] getSourceVolumes() {
    		return sourceVolumes.toArray( new ESSVolumeIdentification[ sourceVolumes.size() ] );
    	}
    	
    	public ESSVolumeIdentification[] getTargetVolumes() {
    		return targetVolumes.toArray( new ESSVolumeIdentification[ targetVolumes.size() ] );
    	}
    }
    
    /**
     * For each requeried relationship, replaces the first queryOn entry with an equal source and
     * target. Requeried entries with no match are dropped.
     */
    protected void updateRelationships( RelationshipResult queryOnRelationshipResult, RelationshipResult requeryRelationshipResult ) {
    	Relationship<?, ?>[] requeryRel = requeryRelationshipResult.getTheRelationships();
    	Relationship<?, ?>[] queryOnRel = queryOnRelationshipResult.getTheRelationships();
    	// updates the queryOn relationship result with the results from the requery
    	for ( int i = 0; i < requeryRel.length; i++ ) {
    		int j = 0;
    		while ( j < queryOnRel.length ) {
    			if ( queryOnRel[ j ].getSource().equals( requeryRel[ i ].getSource() ) &&
    					queryOnRel[ j ].getTarget().equals( requeryRel[ i ].getTarget() ) ) {
    				queryOnRelationshipResult.getTheRelationships()[ j ] = requeryRelationshipResult.getTheRelationships()[ i ];
    				break;
    			}
        		j++;
    		}
    	}
    }
    
    /**
     * Only ESS point-in-time relationships flagged with invalid OOS tracks are requeried, and a
     * failed result yields an empty list. Matching compares the relationship's source and target
     * strings with the pair IDs, swapped when the pair's direction is false. Each relationship
     * adds at most the first matching pair.
     */
    protected Collection<PairLocal> findPairsThatNeedRequery( Collection<PairLocal> pairsToQueryOn, RelationshipResult result ) {
    	if ( !result.isSuccessful() ) {
    		return Collections.emptyList();
    	}
    	
    	Collection<PairLocal> pairsThatNeedRequery = new ArrayList<PairLocal>();
    	
    	pairSearch: for ( Relationship<?, ?> rel : result.getTheRelationships() ) {
    		if ( rel instanceof ESSPITRelationship ) {
        		ESSPITRelationship essPITRel = (ESSPITRelationship)rel;
        		if ( essPITRel.isOOSTracksInvalid() ) {
		    		// need to reissue this one as well!
        			String relSrc = rel.getSource().toString();
        			String relTgt = rel.getTarget().toString();
		    		for ( PairLocal pair : pairsToQueryOn ) {
		    			String source = pair.getSourceID();
		    			String target = pair.getTargetID();
		    			
		    			if ( !pair.getDirection() ) {
		    				// switch for rel
		    				String temp = source;
		    				source = target;
		    				target = temp;
		    			}
		    			
		    			if ( source.equals( relSrc ) && target.equals( relTgt ) ) {
		    				pairsThatNeedRequery.add( pair );
		    				continue pairSearch;
		    			}
		    		}
        		}
    		}
    	}
    	
    	return pairsThatNeedRequery;
    }
    
    protected void throwEvents() {
    	// nothing
    }
    
	/**
	 * Blocks until session is unlocked
	 */
	private void waitForLock() {
		// No state manager means there is no lock to wait for. Otherwise the polling thread blocks
		// until the session is unlocked.
		StateMgr sm = getStateMgr();
		if ( sm == null ) {
			RMLog.log.exit( this, "waitForLock", "No statemgr - therefore no lock" );
			return;
		}
		
		SessionLock lock = sm.getSessionLock();
		
    	lock.waitUntilUnlocked();
	}
	
    /**
     * List that drops pairs whose source or target ID contains "ESS", recording that one was
     * dropped, and also drops pairs in the Defined state. The ignored flag is never cleared.
     */
    static class MonitorPairs extends ArrayList<PairLocal> {
        
        private static final long serialVersionUID = 1L;

        private boolean ess800PairIgnored = false;
 
        @Override
        public boolean addAll(Collection<? extends PairLocal> pairs) {
            // Every element is tried even after a rejection. The result is true only if all were
            // added, so an empty input returns true.
            boolean added = true;
            for (PairLocal pairLocal : pairs) {
                added &= add(pairLocal);
            }
            return added;
        }

        @Override
        public boolean add(PairLocal pair) {
            if (containsESS800(pair)) {
                ess800PairIgnored = true;
                return false;
            }

            if (isDefined(pair)) {
                return false;
            }

            return super.add( pair );
        }

        private boolean isDefined(PairLocal pair) {
            return "Defined".equals(pair.getState()) || "Defined".equals(pair.getState());
        }

        private boolean containsESS800(PairLocal pair) {
            return pair.getSourceID().contains("ESS") || pair.getTargetID().contains("ESS");
        }

        public boolean wasESS800PairIgnored() {
            return ess800PairIgnored;
        }
    }
    
}
