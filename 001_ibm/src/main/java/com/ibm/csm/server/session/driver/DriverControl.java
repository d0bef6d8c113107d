package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements a simple DriverControl object from which all drivers should extend from. 
 * This class provides all the administrator interfaces needed in order to setup, configure, and 
 * administer a CopySet.
 */
public abstract class DriverControl implements Serializable
{
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	// The DRIVERNAME field provides a name for the control object
	protected String driverName;
	/** The CopySet Session Name. */
	protected String sessionName;
	/** The CopySet Sequence Name. */
	protected final String sequenceName;
	
	/* The local DriverLocal object used by the local instance. */
	protected transient DriverLocal refToDriverLocal = null;
	/**
	 * Will set the internal DriverLocal reference to the one specified.
	 * 
	 * @param drvLocal
	 */
	public void setRefToDriverLocal(DriverLocal drvLocal){
		this.refToDriverLocal = drvLocal;
	}
	/**
	 * Will get the local instance of DriverLocal for this DriverControl.
	 * 
	 * @return 
	 */
	public DriverLocal getRefToDriverLocal(){
		// Null after deserialization, because the field is transient. A null is only traced and is
		// still returned.
		if (refToDriverLocal == null){
			Log.trace(this, "getRefToDriverLocal", "For some reason the DriverLocal reference did not get set.");
		}
		return this.refToDriverLocal;
	}
	/**
	 * Constructor used to create a DriverControl object
	 * 
	 * @param driverName The name of the driver
	 * @param sessionName The CopySet sessionName.
	 * @param sequenceName The CopySet sequenceName or simply set to null.
	 */
    public DriverControl(String driverName, String sessionName, String sequenceName)
    {
    	// sequenceName may be null for drivers not tied to a sequence. It is final, while
    	// driverName and sessionName can change later.
    	this.driverName = driverName;
    	this.sessionName = sessionName;
    	this.sequenceName = sequenceName;
    }
	
	/**
	 * Will set the internal driver name to the one specified.
	 * 
	 * @param newDriverName
	 */
	public void setDrivername(String newDriverName){
		// Null or empty names are ignored and the current name is kept.
		if (newDriverName == null || "".equals(newDriverName)){
			return; //Nothing to do here. We'll just leave this thing unchanged.
		}
		this.driverName = newDriverName;
	}
	
	/**
	 * Will return the driver name.
	 * @return
	 */
	public String getDriverName(){
		return driverName;
	}
	
	/**
	 * Will return the session name for this DriverControl.
	 * 
	 * @return
	 */
	public String getSessionName(){
		return this.sessionName;
	}
	
	/**
	 * This method returns the sequenceName that this DriverControl is configured
	 * for. Or it will simply return null if this DriverControl IS NOT configured
	 * with a sequence name.
	 * 
	 * @return Either a sequenceName or null.
	 */
	public String getSequenceName(){
		return this.sequenceName;
	}
	
	public String getRole1(){
	    // Returns the text before the first '-': "H1-H2" gives "H1". With no '-', indexOf returns
	    // -1 and substring throws StringIndexOutOfBoundsException. A null sequence name throws
	    // NullPointerException.
	    int index = sequenceName.indexOf('-');
	    return sequenceName.substring(0,index);
	}
	
	public String getRole2(){
	    // Returns the text after the first '-': "H1-H2" gives "H2", and "H1-H2-H3" gives "H2-H3".
	    // With no '-', the whole name is returned.
	    int index = sequenceName.indexOf('-');
	    return sequenceName.substring(index + 1);
	}
	
	/**
	 * This method is used to create a Pair object
	 * 
	 * @param create This object contains the data in which to operate on.
	 * @param flags  The CmdFlags used by the command. For example, when creating a pair the NoCopy flag can be passed in.
	 * @param previousCommand The previous command that was issued on this session.
	 * @return A CmdResult that indicates the result of doing the createPair operation.
	 * @throws ControlException
	 */
	public abstract CmdResult[] createPair(PairLocal create, CmdFlags flags, String previousCommand) throws ControlException;
	
	/**
	 * This method is used to create one or more PairWrapper objects
	 * 
	 * @param create This collection of objects contains the data in which to operate on.
	 * @param flags  The CmdFlags used by the command. For example, when creating a pair the NoCopy flag can be passed in.
	 * @param previousCommand The previous command that was issued on this session.
	 * @param listener used for status updates
	 * @return A CmdResult[] that indicates the result of doing the createPair operation.
	 * @throws ControlException
	 */
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> create, CmdFlags flags, String previousCommand, CommandStatusListener listener) throws ControlException{
		// Pairs are created one at a time in the collection's iteration order. Results are keyed
		// by pair in a HashMap, so equal pairs share one entry. A ControlException from any pair
		// ends the loop and discards the results gathered so far.
		final String METHOD = "createPairs";
		Log.entry(this, METHOD);
		Map<T,CmdResult[]> results = new HashMap<T,CmdResult[]>(create.size());
		CmdResult[] tmpResults;
		
		// Remainder against a group of eight: 19 pairs give 3.
		int eventsRemaining = create.size() % 8; // 8 is the event group size
		
		int count=0;
		for (T pair : create){
			tmpResults = createPair(pair, flags, previousCommand);
			++count;
			Log.debug(this, METHOD, "count = " + count);
			
			// send status update
			if (listener != null)
				listener.commandStatusEvent(new CommandStatusEvent(create.size(), 1));
			results.put(pair, tmpResults);
		}
		
		// Sent once after the loop. With 19 pairs, listeners get 19 single-pair updates and then
		// one carrying 3. Nothing more is sent when the count is a multiple of eight.
		if (eventsRemaining > 0 && listener != null)
			listener.commandStatusEvent(new CommandStatusEvent(create.size(), eventsRemaining));
		
		Log.exit(this, METHOD);
		return results;
	}
	
	/**
	 * This method is used to delete a Pair object.
	 * 
	 * @param delete This object contains the data in which to operate on.
	 * @param flags  The CmdFlags used by the command.
	 * @param previousCommand The previous command that was issued on this session.
	 * @return A CmdResult[] that indicates the result of this operation.
	 * @throws ControlException
	 */
	public abstract CmdResult[] deletePair(PairLocal delete, CmdFlags flags, String previousCommand) throws ControlException;
	
	/**
	 * This method is used to delete one or more PairWrapper object's.
	 * 
	 * @param delete This collection of objects contains the data in which to operate on.
	 * @param flags  The CmdFlags used by the command.
	 * @param previousCommand The previous command that was issued on this session.
	 * @return A CmdResult[] that indicates the result of this operation.
	 * @throws ControlException
	 */
	public abstract CmdResult[] deletePairs(ArrayList<PairLocal> delete, CmdFlags flags, String previousCommand) throws ControlException;
	
	/**
	 * This method is used to change the state of PairWrapper.
	 * 
	 * @param local The pair whose state is changing.
	 * @param r The relationship that is causing the change.
	 * @return A StateChangeEvent that indicates the state change.
	 */
	public abstract StateChangeEvent changePairState(PairLocal local, Relationship<?,?> r);
	
	/**
	 * This method is used to attempt to change the state of one or more 
	 * PairWrapper's.
	 * 
	 * @param eventList The changes to make
	 * @param dispatcher The place to dispatch changes after they happen.
	 */
	public abstract void changePairStates(Collection<PairEvent> eventList, StateChangeEventListener dispatcher);
	
	/**
	 * This method is used to change the overall state of the consistencyGroup.
	 * 
	 * @param cause This is the ConsistencyGroupEvent that is being caused.
	 * @return A StateChangeEvent indicating the overall change or something
	 * 		   of the like.
	 */
	public abstract StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent cause);
	
	/**
	 * This method is used to check the state of one or more PairWrapper's.
	 */
	public abstract void stateCheck();
	
	/**
	 * This method is used to send pair options to the server
	 * 
	 * @return The result of this operation.
	 * @throws ControlException
	 */
	public abstract CmdResult[] setOptions() throws ControlException;
	
	/**
	 * This method is used to query the sequence specifics.
	 * 
	 * @return The result of this operation.
	 * 
	 * @throws ControlException
	 */
	public abstract SequenceSpecifics getSequenceSpecifics() throws ControlException;
	
	/**
	 * This method defines the Consistency Group name that the RM should use.
	 * 
	 * @param cgName
	 * @return
	 * @throws ControlException
	 */
	public abstract Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException;
	
	/**
	 * This method is used to prepare a CopysetControl for operations. Any special
	 * actions that the DriverControl wants to take can be done via the startup
	 * method.
	 */
	public void startup(){
		//By default, do nothing. Child classes can override this method as necessary.
	}
	
	/**
	 * This method is used to shutdown a CopySetControl.
	 * 
	 * NOTE: This method does not cause the underlying DriverControl to be removed/destroyed.
	 */
	public void shutdown(){
		// By default, do nothing as child classes can override if necessary.
	}
	
	
	/**
	 * Controllers use this method to destroy themselves.
	 * 
	 * @return
	 */
	public Collection<CmdResult> destroy(){
		// By default returns an empty, modifiable list, never null.
		return new ArrayList<CmdResult>();
	}

	/**
	 * This method starts or stops heartbeats.
	 * 
	 * @param startFlag
	 * @return
	 */
	public CmdResult setHeartbeat(boolean startFlag){
		// By default does nothing and returns null, so callers must handle a null result unless a
		// subclass overrides this.
		return null;
	}
	
	/**
	 * This method checks whether the driver has done it's initial startup 
	 * or not
	 * 
	 * @return true if it has started
	 */
	public abstract boolean checkIfAlreadyStarted();
	
	public boolean getSequenceDirection(){
		// Depends on StateMgr holding SequenceInfo for this sequence name. A null sequence name is
		// passed straight through.
		boolean sequenceDirection = getStateMgr().getSequenceInfo(sequenceName).getSeqDirection();
		return sequenceDirection;
	}
	
	public SequenceInfo.CopyType getBaseCopyType(){
		String copyType = getStateMgr().getSequenceInfo(sequenceName).getBaseCopyType();
		// valueOf throws IllegalArgumentException if the stored text is not exactly a CopyType
		// constant name, and NullPointerException if it is null.
		return SequenceInfo.CopyType.valueOf(copyType);
	}

	
	/**
	 * update the DB for any pairs which have been changed.
	 * 
	 * @param pairs
	 * @return true is at least one pair has changed
	 */
	public boolean updatePairsInDB(Collection<PairExtended> pairs)
	{
		RMLog.log.entry(this, "updatePairsInDB");

	    boolean atLeastOnePairChanged = false;
		
		// Only pairs that report a change are written, one repository call each. Unchanged pairs
		// are traced and skipped.
		for (PairExtended pEx : pairs) {
			if (pEx.hasPairChanged()) {
				Repository.pair.updatePairInformation(pEx, pEx.getNewState(), pEx.getNewPendingState(), pEx.getNewIsNew(), 
						pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(), pEx.getLastResult(),
						pEx.getNewPendingReasonCode(), pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());

				atLeastOnePairChanged = true;
			} else {
				RMLog.log.trace(this, "updatePairsinDB", "skipped pair " + pEx.getSourceID() + " ...no changes were necessary");
			}
		}
		
		RMLog.log.exit(this, "updatePairsInDB", atLeastOnePairChanged);
		return atLeastOnePairChanged;
	}// end method updatePairsInDB
	
	/**
	 * updates every pair of a given driver with the input values.
	 * 
	 * @param driverName
	 * @param sessionName
	 * @param sequenceName
	 * @param pairs
	 */
	protected void updatePairsForDriverInDB(String driverName, String sessionName, final String sequenceName, Collection<PairExtended> pairs)
	{
		RMLog.log.entry(this, "updatePairsForDriverInDB");
	
		// we can use the first pair in the 'pairs' collection to use for a master set of values to update the rest of the driver/pairs...so grab the first pair for that
		Iterator i = pairs.iterator();
		
		// The first pair's values are written to every pair of the driver; the rest of the
		// collection is never read. An empty collection writes nothing.
		if (i.hasNext())
		{
			PairExtended pEx = (PairExtended) i.next();
			// Flags are sent as 1 or 0 when a new value exists and as -1 when none does. State
			// falls back to the current state. Pending state, timestamp and message are sent as
			// null when absent.
			Repository.pair.updatePairInfoByDriver(// master where fields
											sessionName
												, driverName
												, sequenceName
												// values to use
												, (pEx.hasNewState() ? pEx.getNewState() : pEx.getState())
												, (pEx.hasNewPendingState() ? pEx.getNewPendingState() : null)
												, (pEx.hasNewDirection() ? (pEx.getNewDirection() ? 1:0) : -1)
												, (pEx.hasNewTimestamp() ? pEx.getNewTimestamp() : null)
												, (pEx.hasNewIsShadowing() ? (pEx.getNewIsShadowing() ? 1:0) : -1)
												, (pEx.hasNewIsConsistent() ? (pEx.getNewIsConsistent() ? 1:0) : -1)//isConsistent
												, (pEx.hasNewMsgID() ? new CmdResult(pEx.getMostRecentMsgID(), new String[0]) :null) // lastMessageID
												); 	
		}
		
		RMLog.log.exit(this, "updatePairsForDriverInDB");
	}//end method updatePairsForDriverInDB
	
	/**
	 * Looked up by the current session name on every call, so it follows setSessionName.
	 */
	protected StateMgr getStateMgr(){
		return StateMgr.getStateMgr(this.sessionName);
	}
	
	
	protected SessionMgr getSessionMgr(){
		return CSM.getCSM().getSessionManager();
	}
	
	public void setSessionName(String sessionName){
		this.sessionName = sessionName;
	}
}
