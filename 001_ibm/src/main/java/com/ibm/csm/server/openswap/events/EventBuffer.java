package com.ibm.csm.server.openswap.events;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.UnexpectedMessageException;
import com.ibm.csm.server.openswap.comm.msg.CheckHyperswapAction;
import com.ibm.csm.server.openswap.comm.msg.RequestHyperswapStateChangeEvent;
import com.ibm.csm.server.openswap.comm.msg.SessionList;
import com.ibm.csm.server.openswap.comm.msg.SetConfigResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a buffer of events received from a set of connections.
 * <p>
 * A "buffered event" is defined to be an event listener that listens in on a pre-defined set of
 * connection, buffers the most recent packet of each {@link MessageType}.
 */
public class EventBuffer implements ConnectionEventListener {
	/** The connections to buffer events from */
	private Collection<Connection> connections = new ArrayList<Connection>();
	
	/** The current set of events being buffered, keyed by their message type */
	private Map<MessageType, BufferedEvent> events = new Hashtable<MessageType, BufferedEvent>();
	
	/** The object to be used for handling locks */
	private final Object eventLock = new Object();
	
	/** The instance of the Event Engine that will need to be aware of events... */
	private OpenSwapSequenceEngine engine = null;

	/** The name of the session that this buffer is being request from */
	private final String mySessionName;
	
	/**
	 * Constructs a new event buffer object for the given session.
	 * @param sessionName The name of the session.
	 */
	public EventBuffer(String sessionName) {
		// Rejected up front because every session match calls mySessionName.equals(...).
		if( sessionName == null ) {
			throw new NullPointerException("Session name cannot be null");
		}
		
		this.mySessionName = sessionName;
	}

	/**
	 * Sets the collection of connections that this buffer should listen on.
	 * @param connections The collection of connections. If this parameter is null, this method will
	 *  return.
	 */
	public void setConnections(Collection<Connection> connections) {
		if( connections == null ) {
			// A null argument is ignored.
			return;
		}

		// Connections accumulate across calls. One given twice is visited twice by start and stop.
		this.connections.addAll(connections);
	}

	/**
	 * Starts buffering events on the connections this buffer has. Each connection will get an
	 * instance of this object added as a ConnectionEventListener. When this method returns, each
	 * connection given through {@link #setConnections(Collection)} will be sending events to this
	 * buffer.
	 */
	public void startBuffering(OpenSwapSequenceEngine engine) {
		// The engine is set before any listener is added, so the first replaced event can already
		// reach it.
		this.engine = engine;
		for( Connection connection : this.connections ) {
			connection.addEventListener(this);
		}
	}

	/**
	 * Stops the buffering of the events. Each connection given to this buffer will no longer have
	 * events sent to this buffer. When this method returns, none of the connection's given through
	 * {@link #setConnections(Collection)} will be sending events to this buffer.
	 */
	public void stopBuffering() {
		// remove each one
		for( Connection connection : this.connections ) {
			connection.removeEventListener(this);
		}
	}

	/**
	 * Gets the collection of the current (buffered) events sorted by when they were received
	 * oldest to newest.
	 */
	public Collection<BufferedEvent> getBufferedEvents() {
		// return a sorted version of the events, by the timestamp
		ArrayList<BufferedEvent> eventsToReturn = new ArrayList<BufferedEvent>();
		
		// copy the values of the map while holding the lock
		synchronized (eventLock) {
			// Copied under the same lock as the put in event(), so sorting happens outside the
			// lock.
			eventsToReturn.addAll(this.events.values());
		}
		
		// sort the list
		Collections.sort(eventsToReturn, new BufferedEventComparator());
		// A fresh list, so callers may change it without touching the buffer.
		return eventsToReturn;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void event(Connection connection, Packet packet) {
		// create a new buffered event object for this event
		BufferedEvent event = new BufferedEvent(packet, connection);

		// let the user know something happened...
		Log.info(this, "event", "Buffering event " + event.getPacket().getMessageType() + " from " + connection.getDescriptor() + " at " + event.getReceiptTimestamp());

		// check to see if this event is even for our session
		if( !isForThisSession(packet) ) {
			// Dropped events are not stored and never replace a buffered one.
			Log.info(this, "event", "Dropping event " + packet.getMessageType() + " from " + connection.getDescriptor() + " because it is not for this session.");
			return;
		}

		// replace the old event (if there is any) with this one
		BufferedEvent eventThatWasReplaced = null;
		synchronized( eventLock) {
			// Only the newest event per message type is kept. put returns the older one, which is
			// handled after the lock is released so resumeIO never runs while holding eventLock.
			eventThatWasReplaced = this.events.put(packet.getMessageType(), event);
		}

		// check to see if we need to do anything with that event now
		if( eventThatWasReplaced != null ) {
			handlePreviousEvent(eventThatWasReplaced);
		}
	}

	/**
	 * Checks to see if the given packet is for this session or not.
	 * @param packet The packet.
	 * @return True or false.
	 */
	protected boolean isForThisSession(Packet packet) {
		final String METHOD_NAME = "isForThisSession";
		Log.entry(this, METHOD_NAME);
		
		String sessionName = "";
		// Each branch parses the packet only to read the session name or names it carries.
		switch(packet.getMessageType()) {
		case CHK_HS_ACTION:
			// get the session name that this check hyperswap action is for
			CheckHyperswapAction action = new CheckHyperswapAction(packet);
			sessionName = action.getSessionName();
			break;
			
		case REQ_CHG_HS_STATE:
			// get the session name that this request hyperswap state change event is for
			RequestHyperswapStateChangeEvent hyperswapStateChangeEvent = new RequestHyperswapStateChangeEvent(packet);
			sessionName = hyperswapStateChangeEvent.getSessionName();
			break;
			
		case HS_CONFIG_CHG_EVT:
			// parse the packet and see if there is a session name inside of it
			try {
				SessionList sessionList = new SetConfigResponseParser(packet).parse();
				Iterator<?> iterator = sessionList.iterator();
				while( iterator.hasNext() ) {
					@SuppressWarnings("unchecked")
					Session<HSConfigPair> session = (Session<HSConfigPair>) iterator.next();
					// A config change event counts as ours if any session in its list has our
					// name. Only this loop returns true for that type.
					if( this.mySessionName.equals(session.getName()) ) {
						Log.exit(this, METHOD_NAME, "Config Change Event is for this session.");
						return true;
					}
				}
			} catch( UnexpectedMessageException ume ) {
				// if we have an issue here, do something - this is kind of bad
				Log.exception(this, METHOD_NAME, ume);
				
			} catch( IOException ioe ) {
				// if we have an issue here, do something - this is kind of bad
				Log.exception(this, METHOD_NAME, ioe);
			}
			
			// No match and parse errors both fall through to the comparison below.
			break;
			
		default:
			// Message types not listed above are always buffered.
			Log.exit(this, METHOD_NAME, "Choosing default action to return that the event is for this session. It will get filtered out?");
			return true;
		}
		
		boolean matches = (this.mySessionName.equals(sessionName)); 
		Log.exit(this, METHOD_NAME, "matches = "+matches);
		return matches;
	}

	/**
	 * Checks the event to see if anything should be done with it now. For example, if a Check
	 * Hyperswap Action got replaced, then we need to send a Resume IO command down that connection
	 * so we can continue doing what we were doing.
	 * @param previousEvent The event that was replaced.
	 */
	protected void handlePreviousEvent(BufferedEvent previousEvent) {
		// only a replaced check hyperswap action needs handling
		switch(previousEvent.getPacket().getMessageType()) {
		// Only a replaced CHK_HS_ACTION triggers work. Every other replaced event is simply
		// discarded.
		case CHK_HS_ACTION:
			// do nothing - continue
			break;
			
		default:
			return;
		}
		
		// if the engine is no longer listening to events, bail out
		if( this.engine == null ) {
			// The engine is null until startBuffering is called with a non-null engine.
			return;
		}

		// recreate the parser for the previous packet
		CheckHyperswapAction action = new CheckHyperswapAction(previousEvent.getPacket());

		// if the previous check hyperswap action was for this object's session, then we need to let
		// the engine know this status
		if( this.engine.isForThisSession(action) ) {
			// The resume goes down the connection the replaced action arrived on, not the newer
			// one's.
			engine.resumeIO(previousEvent.getConnection());
		}
	}

	/**
	 * Sorts the buffered events by their timestamps.
	 */
	private static class BufferedEventComparator implements Comparator<BufferedEvent> {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(BufferedEvent o1, BufferedEvent o2) {
			// Orders by ascending receipt time, oldest first.
			return Long.compare(o1.getReceiptTimestamp(), o2.getReceiptTimestamp());
		}
	}
}
