/*
 * Serves one client socket. run reads serialized objects in a loop, wraps each BaseParcel in a
 * ClientRequest and queues it on a thread pool chosen by determineThreadService. Replies (answer)
 * and unsolicited events go back through sendAnswerOrEvent, which locks the output stream so
 * writes from different threads don't interleave. A read failure or unexpected Throwable calls
 * shutdown, which clears isRunning, closes both streams and the socket and drops event
 * registrations. The loop then ends and the connection removes itself from CommControl. Equality
 * and hashing rest only on clientID.
 */
package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.BaseParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.ResponseParcel;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Manages a single communication connection from a client. If an instance of this
 * class were created then that would correspond to a connection to the server.
 *
 */
final class ClientConnection implements Runnable, InternalEventListener {
	/** List of command names that are viewed as long running and should not be executed on the default CSMCOMM thread pool. */ 
	private final static Collection<String> LONG_RUNNING_CMDS = buildLongRunningCmds();
	
	/** Input from the client */
	private final ObjectInputStream oIn;
	/** Output from the server */
	private final ObjectOutputStream oOut;
	/** Socket which the client connection was made */
	private final Socket socket;
	/** Thread pool for communication */
	private final ThreadService commThreadPool;
	/** Thread pool for long-running commands, kept apart from the communication thread pool. */
	private final ThreadService cmdThreadPool;
	/** Link back to control class for this client communication */
	private final CommControl commControl;
	/** Flag cleared when this connection is shut down. */ 
	private boolean isRunning = true;
	/** Internal ID of this client connection. */
	private final int clientID;
	/** The CSMPrincipal for the client connection's user, encapsulated in a read-only Subject object. */
	private Subject clientSubject;
	
	/**
	 * Initialize the object that manages a communication connection with a client.
	 *
	 * @param socket
	 * @param oIn
	 * @param oOut
	 * @param commControl
	 * @param clientID
	 */
	ClientConnection (Socket socket, ObjectInputStream oIn, ObjectOutputStream oOut, CommControl commControl, int clientID, CSMPrincipal clientPrincipal) {
		RMLog.log.entry(this, "<init>", new StringBuffer("clientID=").append(clientID).toString());
		this.socket = socket;
		this.oIn = oIn;
		this.oOut = oOut;
		// Pools are looked up by name: CSMCOMM for ordinary parcels and CSMCMD for commands in
		// LONG_RUNNING_CMDS.
		this.commThreadPool = ThreadService.getThreadService("CSMCOMM", RMLog.log);
		this.cmdThreadPool = ThreadService.getThreadService("CSMCMD", RMLog.log);
		this.commControl = commControl;
		this.clientID = clientID;
		// Runs during construction, so getClientSubject returns a Subject for every instance that
		// was built.
		setPrincipal(clientPrincipal);
		
		RMLog.log.exit(this, "<init>", new StringBuffer("clientID=").append(clientID).toString());
	}
	/**
	 * Set the subject for this connection.
	 * @param principal
	 */
	private void setPrincipal(CSMPrincipal principal)
	{
		Set<CSMPrincipal> principals = new HashSet<CSMPrincipal>();
		Set<String> publicCredentials = new HashSet<String>();
		Set<String> privateCredentials = new HashSet<String>();
		
		principals.add(principal);
		// The principal's name is the only public credential, and the private credential set stays
		// empty.
		publicCredentials.add(principal.getName());
		
		// Passing true as the first argument makes the Subject read-only, so its principal and
		// credential sets cannot be changed later.
		clientSubject = new Subject(true, (Set) principals, publicCredentials, privateCredentials);
	}

	/**
	 * Retrieve the well-known name of the other side's host.
	 *
	 * @return
	 */
	public String getConnectionName() {
		// InetAddress.getHostName may need a reverse name lookup, so this call can block.
		return socket.getInetAddress().getHostName();
	}
	
	/**
	 * Retrieve the Subject object which represents the user logged in via this connection.
	 * 
	 * @return client session's Subject object
	 */
	public Subject getClientSubject() {
		return clientSubject;
	}

	/**
	 * Send a response to the client.
	 */
	public void answer(ResponseParcel result) {
		// An IOException is logged and dropped here, while event passes the same failure on to its
		// caller.
		try
		{
			sendAnswerOrEvent(result);
		}
		catch (IOException ioe)
		{
			Log.exception(this, "answer", ioe);
		}
	}

	/**
	 * Send an event to the client.
	 */
	public void event(CSMEvent event) throws IOException {
		sendAnswerOrEvent(event);
	}
	
	/**
	 * Send a Serializable object (presumably the response to a request from the client or 
	 * an event unsolicited by a request from the client).
	 * 
	 * @param obj Object of Serializable type which is to be sent to the client.
	 * @throws IOException 
	 */
	private void sendAnswerOrEvent(Serializable obj) throws IOException {
		// Holding the oOut lock lets pool threads and event senders each write a whole object;
		// shutdown takes the same lock before closing.
		synchronized(oOut) {
			oOut.writeObject(obj);

			try {
				// A failed flush is logged but not rethrown, because the object has already been
				// handed to the stream.
				oOut.flush();
			} catch (IOException ioe) {
				RMLog.log.debug(this, "sendAnswerOrEvent:flush()", "Unable to flush ObjectOutputStream: " + ioe.getMessage());
				RMLog.log.exception(this, "sendAnswerOrEvent:flush()", ioe);
			}

			try {
				// Clears the stream's table of objects already written. Without it, a later send
				// of the same object would go out as a back-reference carrying its old field
				// values, and the table would keep growing.
				oOut.reset();
			} catch (IOException ioe) {
				RMLog.log.debug(this, "sendAnswerOrEvent:reset()", "Unable to reset ObjectOutputStream: " + ioe.getMessage());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		RMLog.log.entry(this, "run");

		while (isRunning) {
			try {
				// Blocks until a whole object arrives; when shutdown closes oIn, this throws
				// IOException and the loop ends.
				Object obj = oIn.readObject();
				if (obj instanceof BaseParcel) {
					BaseParcel bp = (BaseParcel)obj;
					StringBuffer tbuf = new StringBuffer("New message from client at ");
					tbuf.append(socket.getInetAddress());
					tbuf.append(" :-> ").append(bp.getTraceInfo());

					RMLog.log.trace(this, "run", tbuf.toString());
					ClientRequest cr = new ClientRequest(this, bp);
					
					ThreadService threadService = determineThreadService(bp);
					// The request is only queued, so the loop goes straight back to reading and
					// one client can have several requests in progress at once.
					threadService.addWork(cr);	
				}
				else
				{                                 
					// Non-parcel objects, including null, are logged and ignored, and the
					// connection stays open.
					RMLog.log.trace(this, "run", "The object that was received from the client is of UNKNOWN type: " + (obj == null ? "null" : obj.getClass().toString()));
				}
			} catch (ClassNotFoundException cnfe) {
				// An unknown class in the stream is logged and the loop keeps reading.
				RMLog.log.exception(this, "run", cnfe);
			} catch (IOException ioe) {
				// When isRunning is already false, shutdown has closed the stream, so the
				// IOException is expected and is not logged as an exception.
				if (isRunning) {
					RMLog.log.exception(this, "run", ioe);
				}
				RMLog.log.trace(this, "run", "Lost client connection to " + getConnectionName());
				shutdown();
			} catch (Throwable ex) {
				if (isRunning) {
					RMLog.log.exception(this, "run:unknown", ex);
				}
				RMLog.log.trace(this, "run", "Unknown problem for client connection to " + getConnectionName());
				shutdown();
			}
		}
		// Reached on every exit from the loop, so the connection is deregistered whether it failed
		// or was shut down.
		commControl.removeClientConnection(this);
		RMLog.log.exit(this, "run");
	}
	
	/**
	 * Determine which thread service to use based on the command name inside the BaseParcel.
	 * Commands listed as long running go to the command thread pool; every other parcel
	 * uses the commThreadPool (which is the default thread pool).
	 * 
	 * @param bp  BaseParcel that was received from client.
	 * @return
	 */
	private ThreadService determineThreadService(BaseParcel bp) {
		// Replies, events and non-command parcels all default to the communication pool.
		ThreadService threadService = commThreadPool;
		
		// Determine thread type.
		if (bp instanceof CommandParcel) {
			CommandParcel cmdParcel = (CommandParcel) bp;
			String commandName = cmdParcel.getCmd();
			
			// Will the command be assigned to the long running thread pool?
			if (LONG_RUNNING_CMDS.contains(commandName)) {
				threadService = cmdThreadPool;
			}
		}
		
		return threadService;
	}
 
	/**
	 * Shutdown the client connection.
	 */
	public void shutdown () {
		RMLog.log.entry(this, "shutdown", "Closing connection with client at " + socket.getInetAddress().toString());
		
		// Cleared before closing anything, so the run loop treats the resulting read failure as an
		// expected shutdown.
		isRunning = false;
		try {
			oIn.close();
		} catch (IOException e) {
			RMLog.log.exception(this, "shutdown", e);
		}
		try {
			// Taking the write lock makes the close wait for any send already in progress.
			synchronized(oOut) {
				oOut.close();
			}
		} catch (IOException e) {
			RMLog.log.exception(this, "shutdown", e);
		}
		try {
			socket.close();
		} catch (IOException e) {
			RMLog.log.exception(this, "shutdown", e);
		}
		// Removes this client's event registrations so that no further events are sent to the
		// closed stream.
		EventService.unregisterAllByClient(this);
		RMLog.log.exit(this, "shutdown", "Client connection now closed.");
	}
	
	/**
	 * Used to determine if 2 ClientConnection instances represent
	 * the same client.
	 * 
	 * @param obj Another ClientConnection instance.
	 * @return true = objects are the same
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof ClientConnection)) {
			return false;
		}
		
		// Two instances with the same clientID are equal even if they hold different sockets.
		return clientID == ((ClientConnection)obj).clientID;
	}
	
	/**
	 * Compute hash code for this object.
	 * 
	 * @return
	 */
	public final int hashCode() {
		// Returns clientID directly, which stays consistent with equals.
		return clientID;
	}
	
	/**
	 * Convenience toString method.
	 * 
	 * @return
	 */
	public final String toString() {
		return new StringBuffer("client=").append(clientID).toString();
	}

	/**
	 * Build the collection of long running CommandParcel command names.
	 * 
	 * @return
	 */
	private static final Collection<String> buildLongRunningCmds() {
		// A HashSet gives constant-time contains checks for the lookup done on every received
		// CommandParcel.
		HashSet<String> longRunningCommands = new HashSet<String>();
		
		longRunningCommands.add("runCommand");
		longRunningCommands.add("haTakeover");
		
		return longRunningCommands;
	}
}
