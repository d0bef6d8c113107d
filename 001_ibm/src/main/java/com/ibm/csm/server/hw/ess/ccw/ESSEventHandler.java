/*
 * Queues the events the box's API client reports and hands them, one at a time and in arrival
 * order, to a daemon thread that turns each into a call on the state monitor. eventOccured is the
 * producer side and run the consumer. Both synchronize on the events list, which is the only
 * shared state apart from the running flag. stopThread clears the flag and wakes the thread; any
 * events still queued are then left unhandled. Connection events are judged by the hardware
 * client's connection state at handling time, not by the event.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.events.EventReconfig;
import com.ibm.ess.api.events.FlashCopyEvent;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.events.PPRCEvent;
import com.ibm.ess.api.events.WrappedEvent;

import java.util.LinkedList;

/**
 * Receives the events the API client of one ESS hardware client reports and turns them, on its
 * own thread, into the server's hardware events: pair state changes of flash copy and PPRC pairs
 * (also those handed on wrapped), device status changes of the box, lost events, and new
 * populations of the element catalog when the configuration of the box changed.
 */
public class ESSEventHandler extends Thread implements IEventListener
{
	/** Device status of a box the client reaches again. */
	private static final int DEVICE_CONNECTED = 0;

	/** Device status of a box the client lost: missing (1), as sessions and alerts read it. */
	private static final int DEVICE_NO_CONTACT = 1;

	/**
	 * Receives every converted event as well as the catalog and path refresh requests.
	 */
	private final ESSStateMonitor stateMonitor;

	private final ESSHardwareClient hardwareClient;

	/**
	 * Unbounded FIFO of pending events. It is also the monitor both threads wait and notify on, so
	 * every access must hold its lock.
	 */
	private final LinkedList<Event> events = new LinkedList<Event>();

	/**
	 * Volatile so that the thread sees the flag stopThread clears, even before it takes the lock.
	 */
	private volatile boolean running = true;

	public ESSEventHandler(ESSStateMonitor stateMonitor, ESSHardwareClient hardwareClient)
	{
		super("ESSEventHandler " + hardwareClient.getHardwareLocation());
		// Daemon, so a handler that is never stopped does not keep the JVM alive.
		setDaemon(true);
		this.stateMonitor = stateMonitor;
		this.hardwareClient = hardwareClient;
	}

	/**
	 * Queues an event of the API client; it is handled on the handler's thread.
	 */
	public void eventOccured(Event event)
	{
		synchronized (events)
		{
			events.addLast(event);
			// Wakes the handler thread blocked in run's wait.
			events.notifyAll();
		}
	}

	public void stopThread()
	{
		running = false;
		// Notifies under the lock, so a thread about to wait cannot miss the wakeup: it rechecks
		// running inside the same lock.
		synchronized (events)
		{
			events.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while (running)
		{
			Event event;
			synchronized (events)
			{
				// A loop rather than a single wait, because it must survive spurious wakeups and
				// also the notify that stopThread sends.
				while (running && events.isEmpty())
				{
					try
					{
						events.wait();
					}
					catch (InterruptedException ex)
					{
						// An interrupt ends the thread just as stopThread does.
						return;
					}
				}
				// Checked again because the loop above also exits on stop while events are still
				// queued; those events are never handled.
				if (!running)
				{
					return;
				}
				event = events.removeFirst();
			}
			// Handled outside the lock so eventOccured never blocks on a slow monitor call; a
			// runtime failure is logged and the loop goes on with the next event.
			try
			{
				handle(event);
			}
			catch (RuntimeException ex)
			{
				HWLog.log.exception(this, "run()", ex);
			}
		}
	}

	private void handle(Event event)
	{
		String elementID = ESSElementCreator.getEssElementID(hardwareClient.getBoxName());
		if (event instanceof FlashCopyEvent)
		{
			FlashCopyEvent fc = (FlashCopyEvent) event;
			// A background copy still running gives Copying; otherwise the target is available.
			ESSPITRelationship relationship = new ESSPITRelationship(ESSStateMonitor.buildEssVolume(fc.getSourceVolume()),
					ESSStateMonitor.buildEssVolume(fc.getTargetVolume()), fc.isBackGroundCopyActive() ? "Copying"
							: "Target Available");
			relationship.setNumberOutOfSync(fc.getNumOutOfSyncTracks());
			stateMonitor.sendEvent(new PairStateChangeEvent(fc.getEventSubtype(), relationship));
		}
		else if (event instanceof PPRCEvent)
		{
			// the state is the PPRC volume state of the volume the event comes from: subtype 1 the
			// source, 2 the target
			PPRCEvent pprc = (PPRCEvent) event;
			// The pair state comes from pprcPairState, so a transitional volume state gives a null
			// state.
			ESSContinuousRelationship relationship = new ESSContinuousRelationship(ESSStateMonitor.buildEssVolume(pprc
					.getSourceVolume()), ESSStateMonitor.buildEssVolume(pprc.getTargetVolume()), ESSHardwareClient.pprcPairState(pprc
					.getPprcState()));
			if (pprc.getEventSubtype() == 2)
			{
				relationship.setTargetState(pprc.getPprcState());
			}
			else
			{
				relationship.setSourceState(pprc.getPprcState());
			}
			relationship.setStateChangeReasonCode(pprc.getSuspendReasonCode());
			relationship.setNumberOutOfSync(pprc.getOutOfSyncTracks());
			stateMonitor.sendEvent(new PairStateChangeEvent(pprc.getEventSubtype(), relationship));
		}
		else if (event instanceof EventConnection)
		{
			// Reads the client's current connection state, so a stale queued event still reports
			// the present state; a reconnect also repopulates the catalog.
			stateMonitor.sendDeviceEvent(hardwareClient.isConnected() ? DEVICE_CONNECTED : DEVICE_NO_CONTACT, elementID,
					hardwareClient.getHardwareLocation());
			if (hardwareClient.isConnected())
			{
				stateMonitor.populateElementCatalog();
			}
		}
		else if (event instanceof EventReconfig)
		{
			stateMonitor.populateElementCatalog();
			stateMonitor.pathRefresh();
		}
		else if (event instanceof WrappedEvent && ((WrappedEvent) event).getWrappedType() == WrappedEvent.WRAPPED_TYPE_BASE_EVENT)
		{
			// a server event built from the box's answers, as ZOSEventHelper hands them on
			stateMonitor.sendEvent((BaseEvent) ((WrappedEvent) event).getWrappedObject());
		}
		else if (event instanceof EventLostEvent)
		{
			// The server's own EventLostEvent, written fully qualified because the API class of
			// the same name is imported.
			stateMonitor.sendEvent(new com.ibm.csm.common.hw.events.EventLostEvent(hardwareClient.getBoxName()));
		}
		else
		{
			HWLog.log.trace(this, "handle(Event)", "Event not handled: " + event);
		}
	}
}
