/*
 * Reacts to device box bulk events in three ways: it logs HMC availability messages, marks storage
 * boxes as disconnected or reconnected in the affected sessions, and then runs state checks on the
 * affected drivers. canProcessEvent screens each event first. Each HMC device event goes to
 * processHMCChange and every other one to processDeviceChange, which finds the drivers through
 * DriverFinder and updates each distinct session's StateMgr. Drivers from all device events are
 * gathered into one set and passed to StateCheckRunner in a single call.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DeviceChangeEventListener implements InternalEventListener
{

	public DeviceChangeEventListener()
	{
		EventService.register(DeviceBoxBulkEvent.class, null, this);
	}
	
	/**
	 * This method checks basic conditions that should be true for each event.
	 * For example, if the session manager is not running, don't process an event.
	 * Furthermore, make sure the event is not null to avoid potential NPE.
	 * 
	 * @param event
	 * @return boolean if event can be processed
	 */
	private boolean canProcessEvent(CSMEvent event)
	{
		// Additional error-handling checks, just in-case
		if (event == null)
		{
			Log.exit(this, "event", "Event was null");
			return false;
		}
		
		if (!CSM.getHaManager().isActive())
		{
			Log.trace(this, "event", "server is a standby...drop the event");
			return false;
		}
		
		if (CSM.getCSM().getSessionManager() == null || !CSM.getCSM().getSessionManager().isSessionMgrRunning())
		{
			Log.exit(this, "event", "server is shutting down... don't processs the event");
			return false;
		}
		
		return true;
	}
	
	@Override
	public void event(CSMEvent event)
	{
		Log.entry(this, "event", "device state change event received: " + event);
		
		if (!canProcessEvent(event))
		{
			Log.exit(this, "event", "Can't process event");
			return;
		}
		
		try
		{
			// The restarting flag is read once, before the device events are handled, so it
			// decides whether state checks run even if the restart finishes during processing.
			boolean sessionMgrRestarting = CSM.getCSM().getSessionManager().isSessionRestarting();

			DeviceBoxBulkEvent dbbe = (DeviceBoxBulkEvent) event;

			// Remote events are dropped whole, with no session updates and no state checks.
			if (dbbe.isRemoteEvent())
			{
				Log.trace(this, "event", "Ignoring Remote Event");
				return;
			}

			Set<DriverLocal> affectedDrivers = new HashSet<DriverLocal>();
			for (DeviceBoxEvent deviceEvent : dbbe.getDeviceEvents())
			{
				// HMC events only produce log messages and add no drivers to the set passed to the
				// state checks.
				if (deviceEvent.getDeviceType().equals("HMC"))
				{
					processHMCChange(deviceEvent);
				}
				else
				{
					// A HashSet merges drivers reached by several device events in one bulk event,
					// so each driver is checked once.
					affectedDrivers.addAll(processDeviceChange(deviceEvent));
				}
			}

			// Skip state checks while the session manager is restarting.
			if (!sessionMgrRestarting)
			{
				StateCheckRunner.getInstance().runStateChecks(affectedDrivers);
			}
			else
			{
				Log.trace(this, "event", "SessionMgr is restarting, not running stateCheck");
			}
		}
		catch (Throwable e)
		{
			// Any failure ends processing of the remaining device events in this bulk event and
			// skips the state checks. This includes the IllegalArgumentException thrown by
			// DriverFinder's constructor for a null or empty device name.
			Log.exception(this, "UNKNOWN error occured processing message", e);
		}
		
		Log.exit(this, "event"); 
	}

	private void processHMCChange(DeviceBoxEvent deviceEvent)
	{
		Log.entry(this, "processHMCChange",
			"Event " + deviceEvent.getDeviceStatus()
			+ " for device: |" + deviceEvent.getDeviceName() + "|");
		
		if (deviceEvent.getDeviceName() == null || "".equals(deviceEvent.getDeviceName()))
		{
			Log.exit(this, "processHMCChange", "DeviceName not specified");
			return;
		}
		
		// Status values 14, 11 and 10 log the available message, and 13, 12 and 9 log the missing
		// one; any other status logs neither.
		if (isHMCAvailableEvent(deviceEvent))
		{
			Log.message(this, "processHCMChange",
				new CmdResult("IWNH1030I", new String[] { deviceEvent.getDeviceName() })
			);
		}
		else if (isHMCMissingEvent(deviceEvent))
		{
			Log.message(this, "processHMCChange",
				new CmdResult("IWNH1031E", new String[] { deviceEvent.getDeviceName() })
			);
		}
		
		Log.exit(this, "processHMCChange");
	}
	
	private boolean isHMCAvailableEvent(DeviceBoxEvent deviceEvent)
	{
		return deviceEvent.getDeviceStatus() == 14
			|| deviceEvent.getDeviceStatus() == 11
			|| deviceEvent.getDeviceStatus() == 10;
	}
	
	private boolean isHMCMissingEvent(DeviceBoxEvent deviceEvent)
	{
		return deviceEvent.getDeviceStatus() == 13
			|| deviceEvent.getDeviceStatus() == 12
			|| deviceEvent.getDeviceStatus() == 9;
	}
	
	private Set<DriverLocal> processDeviceChange(DeviceBoxEvent deviceEvent)
	{
		final String METHOD = "processDeviceChange";
		Log.keyEntry(this, METHOD, "Event: " + deviceEvent + " Called By: " + deviceEvent.getCalledBy(), null);
		
		// skip gm discontinued event
		if (deviceEvent.getDeviceStatus() == 16)
		{
			// The empty set returned here means this device event adds no drivers to the state
			// checks and touches no session.
			Log.message(this, METHOD, new CmdResult("IWNH1044E", new String[]{deviceEvent.getDeviceName()}));
			return new HashSet<DriverLocal>();
		}
		
		Element deviceElement = createElement(deviceEvent);
		
		DriverFinder finder = new DriverFinder(deviceElement);
		
		Log.trace(this, METHOD, "Find all drivers for element: " + deviceElement.getElementID());
		// An error inside findDrivers is logged there and comes back as an empty set, which then
		// leads to no session updates.
		Set<DriverLocal> affectedDrivers = finder.findDrivers();

		Set<String> sessions = getSessions(affectedDrivers);
		
		for (String sessionName : sessions)
		{
			// Statuses 1, 3 and 18 add the device name to each session's disconnected boxes. Every
			// other status removes it, so any status not in that list counts as a reconnect.
			if (isMissingEvent(deviceEvent))
			{
				addDisconnectedBoxToSession(sessionName, deviceEvent.getDeviceName());
			}
			else
			{
				removeDisconnectedBoxFromSession(sessionName, deviceEvent.getDeviceName());
			}
		}
		
		Log.exit(this, METHOD);
		return affectedDrivers;
	}

	private Element createElement(DeviceBoxEvent deviceEvent)
	{
		Element element = new Element(deviceEvent.getDeviceName());
		element.setInternalName(deviceEvent.getDeviceInternalName());
		return element;
	}

	private boolean isMissingEvent(DeviceBoxEvent deviceEvent)
	{
		return deviceEvent.getDeviceStatus() == 1
			|| deviceEvent.getDeviceStatus() == 3
			|| deviceEvent.getDeviceStatus() == 18;
	}

	private Set<String> getSessions(Collection<DriverLocal> driverCollection)
	{
		HashSet<String> sessions = new HashSet<String>();

		// Test for null first
		if (driverCollection == null)
			return sessions;

		for (DriverLocal driver : driverCollection)
		{
			// Collecting names into a set means each session is updated once, even when several of
			// its drivers are affected.
			sessions.add(driver.getSessionName());
		}
		return sessions;
	}
	
	private void removeDisconnectedBoxFromSession(String sessionName, String deviceName)
	{
		try
		{
			StateMgr stmgr = StateMgr.getStateMgr(sessionName);
			if (stmgr != null)
			{
				stmgr.removeDisconnectedBox(deviceName);
			}
		}
		catch (Throwable t)
		{
			// Errors are logged per session, so one failing session does not stop updates to the
			// others.
			Log.exception(this, "removeDisconnectedBoxFromSession", t);
		}
	}

	private void addDisconnectedBoxToSession(String sessionName, String deviceName)
	{
		try
		{
			int retries = 0;
			// Waits up to 300 one-second sleeps, about five minutes, while the session manager
			// restarts, then goes on regardless. The wait holds the thread that delivered the
			// event. An interrupted sleep is swallowed and does not count toward the 300.
			while (CSM.getCSM().getSessionManager().isSessionRestarting() && retries < 300)
			{
				try
				{
					Thread.sleep(1000);
					retries++;
				}
				catch (Throwable t)
				{}
			}
			StateMgr stmgr = StateMgr.getStateMgr(sessionName);
			if (stmgr != null)
			{
				stmgr.addDisconnectedBox(deviceName);
			}
			else
			{
				Log.trace(this, "addDisconnectedBoxToSession", "StateMgr is null for " + sessionName + ", not waiting any longer");
			}
		}
		catch (Throwable t)
		{
			Log.exception(this, "addDisconnectedBoxToSession", t);
		}
	}
}
