/*
 * Routes consistency-group state changes from bulk hardware events to the session state managers
 * of the drivers that use each group. EventService calls event() for the two bulk event types
 * registered in the constructor. For each group change, event() looks up the matching drivers in
 * the Repository and adds one CGBundle per driver to cgHandler under that driver's session name.
 * Each bundle's doWork later passes the change to the session's StateMgr, obtained from the
 * SessionMgr given at construction.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupBulkEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.Iterator;

/**
 * Receives the events from the HW layer relating to cg states so that the
 * events may be routed in an introspectible way
 * 
 */
public class ConsistencyGroupChangeListener implements InternalEventListener
{

	private SessionMgr sm = null;
	/**
	 * Holds the pending CGBundles, each added under its driver's session name; the bundles' doWork
	 * is what applies the state changes.
	 */
	private NamedWorkQueues cgHandler = new NamedWorkQueues();

	public ConsistencyGroupChangeListener(SessionMgr sessionManager)
	{
		Log
		.trace(this, "ConsistencyGroupChangeListener",
		"registering for cg state change events");
		
		EventService.register(ConsistencyGroupBulkEvent.class, null, this);
		EventService.register(XIVConsistencyGroupBulkEvent.class, null, this);
		sm = sessionManager;
	}

	
	@Override
	public void event(CSMEvent event)
	{
		Log.entry(this, "event", "cg state change event received");
		// A server that cannot process updates locally drops the whole bulk event before any
		// lookup, so nothing is queued there.
		if (!CSM.getHaManager().canLocalProcessUpdates()){
			Log.trace(this, "event", "server is a standby...drop the event");
			return;
		}
		
		if (!(event instanceof ConsistencyGroupBulkEvent))
		{
			Log.trace(this, "event", "Got an event of the wrong type");
			return;
		}
		
		ConsistencyGroupBulkEvent bulkEvent = (ConsistencyGroupBulkEvent) event;

		ConsistencyGroupEvent[] cgChanges = bulkEvent.getGroupEvents();
		for(int i=0; i< cgChanges.length; i++)
		{
			// The try sits inside the loop, so a failure on one group change is logged and the
			// remaining changes in the same bulk event are still handled.
			try
			{
				ConsistencyGroupEvent cgEvent = cgChanges[i];
				ConsistencyGroup cg = cgEvent.getConsistencyGroup();
				String cgName = cg.getCGroupName();
				if(cg instanceof XIVConsistencyGroup)
					cgName = cg.toString(); //for XIV the cg name is denoted together with the pool name
			
				Log.trace(this, "event", "Printing cgName in MDB - "+ cgName);

				Collection<DriverLocal> driverCollection = Repository.driver.findDriversByCG(cgName);
				Iterator<DriverLocal> alldrivers = driverCollection.iterator();
				Log.trace(this, "event", "Number drivers found matching = "+ driverCollection.size());
				
				while (alldrivers.hasNext()){

					DriverLocal driverLocal = alldrivers.next();
					DriverControl dc = driverLocal.getCgInfo();
					// Drivers with no control object, or whose control is an ESSMMDriver, get no
					// bundle and so never see this change.
					if (dc != null && !(dc instanceof ESSMMDriver))
					{
						// The bundle stores a DriverIdentifier rather than the DriverLocal, so
						// doWork resolves the driver again at the time it runs.
						CGBundle wb = new CGBundle(new DriverIdentifier(driverLocal), cgEvent);
						cgHandler.add(driverLocal.getSessionName(), wb);
					}
				}
			}
			catch(Exception fe)
			{
				Log.exception(this, "Error looking up all cg given input", fe);
			}
		}
		Log.exit(this, "event");
	}

	/**
	 * WorkItem inner class.
	 * 
	 */
	private class CGBundle implements NamedWorkQueues.WorkBundle
	{
		private final DriverIdentifier driverID;
		private final ConsistencyGroupEvent event;
		
		public CGBundle(DriverIdentifier driverID, ConsistencyGroupEvent event)
		{
			this.driverID = driverID;
			this.event = event;
		}
		
		@Override
		public void doWork()
		{
			Log.entry(this, "doWork");
			StateMgr statemgr = sm.getSessionStateMgr(driverID.getSessionName());
			
			// Look up the DriverLocal object again. If it's null, the driver has been deleted.
			DriverLocal dl = Repository.driver.findDriver(driverID);

			// The change is dropped silently when the session has no state manager or the driver
			// has since been deleted. Both are checked when the bundle runs, not when it was
			// queued.
			if (statemgr != null && dl != null)
			{
				statemgr.changeConsistencyGroupState(driverID, event);
			}
			Log.exit(this, "doWork");
		}
	}
}
