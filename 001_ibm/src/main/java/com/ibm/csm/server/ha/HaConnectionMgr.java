/*
 * Runs one HA link with the alternate server over an object stream pair, using three daemon
 * threads. This thread reads incoming objects and dispatches them through process to the subclass
 * handlers; a writer thread drains the HaQueue onto the output stream; a pinger thread queues a
 * ping whenever nothing was written for pingTime. The volatile running flag is shared by all three
 * and is cleared at most once, by closeConnection, which also shuts the queue, sends an optional
 * reason, closes the socket and reports to HaServerMgr. Synchronization moves through
 * goSyncPending, goSyncReady and goSyncComplete to goSynchronized or goSyncFailure, with the
 * update queue locked in between. startConnection must be called after construction before any
 * thread runs.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaRemoteConnectionStatus;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * One HA connection with the alternate server: this thread reads what the alternate server sends
 * and hands it on, a writer thread sends what is queued for it. The subclasses give the messages
 * and the processing of the active and of the standby side.
 */
abstract class HaConnectionMgr extends Thread
{
	protected final HaManager haMgr;
	protected final HaServerMgr serverMgr;
	protected final HAServerInfo altServerInfo;
	protected final BufferedIncidentStream incidentStream = new BufferedIncidentStream(RMLog.log);

	private final Socket connSock;
	private final ObjectInputStream connOIS;
	private final ObjectOutputStream connOOS;
	private final HaSyncManager syncMgr;
	private final HaQueue queue = new HaQueue();

	/** The idle time (ms) after which a ping is sent; a partner silent for twice as long is lost. */
	private final int pingTime = CSMConfiguration.get(CSMConfiguration.SET_HA_QUEUE_TIMEOUT, 60000);

	private volatile boolean running = false;
	/**
	 * Set by the writer after each successful write and read by the pinger; starting at
	 * construction time puts the first ping one idle period away.
	 */
	private volatile long lastWrite = System.currentTimeMillis();
	private boolean syncComplete = false;
	private boolean syncFailed = false;

	protected HaConnectionMgr(HaManager haMgr, HaServerMgr serverMgr, Socket connSock, ObjectInputStream connOIS,
			ObjectOutputStream connOOS, HAServerInfo altServerInfo, HaSyncManager syncMgr)
	{
		super("HaConnectionMgr:" + altServerInfo.getServerHostName());
		// Daemon threads keep an open HA link from holding the JVM alive.
		setDaemon(true);
		this.haMgr = haMgr;
		this.serverMgr = serverMgr;
		this.connSock = connSock;
		this.connOIS = connOIS;
		this.connOOS = connOOS;
		this.altServerInfo = altServerInfo;
		this.syncMgr = syncMgr;
		this.altServerInfo.setHaState(HAConstants.HA_STATE_CONNECTED);
	}

	protected abstract HaMessage getStartupMsg();

	protected abstract HaMessage getSyncReadyMsg();

	protected abstract HaMessage getSyncCompleteMsg();

	protected abstract HaMessage getSyncFailureMsg();

	protected abstract boolean processDbCmd(HaDb dbCmd);

	public abstract boolean haSyncTableStart(String tableName);

	public abstract boolean haSyncTableComplete(String tableName);

	protected abstract boolean processHaHwCmd(HaHwMapping hwMappingCmd);

	protected abstract boolean processHaHostCmd(HaHostConnection hostConnectionCmd);

	public abstract boolean sendUpdateCmd(HaObject updateCmd);

	protected abstract boolean sendSyncDbCmd(DbSyncMsg syncDbCmd);

	protected abstract boolean processSpecificHaMsg(HaMessage msg);

	/**
	 * Starts the reader, the writer and the pings and sends the startup message of this side.
	 */
	public final void startConnection()
	{
		// The flag is set before any thread starts, because each thread's loop exits at once while
		// it is false.
		running = true;
		try
		{
			// With the default pingTime of 60000, a read blocks at most 120000 ms; the timeout
			// surfaces in run as a read failure and closes the connection. A failure to set it is
			// only logged.
			connSock.setSoTimeout(2 * pingTime);
		}
		catch (SocketException e)
		{
			RMLog.log.exception(this, "startConnection", e);
		}
		Thread writer = new Thread("HaConnectionWriter:" + altServerInfo.getServerHostName())
		{
			public void run()
			{
				writeQueuedObjects();
			}
		};
		writer.setDaemon(true);
		writer.start();
		Thread pinger = new Thread("HaConnectionPing:" + altServerInfo.getServerHostName())
		{
			public void run()
			{
				sendPings();
			}
		};
		pinger.setDaemon(true);
		pinger.start();
		start();
		serverMgr.postHaOverview(altServerInfo, false);
		// The startup message goes through the queue and the writer thread like every other
		// message instead of being written directly.
		HaMessage startup = getStartupMsg();
		if (startup != null)
		{
			sendMessage(startup);
		}
	}

	public final HAServerInfo getAltServerInfo()
	{
		return altServerInfo;
	}

	protected final HaSyncManager getSyncMgr()
	{
		return syncMgr;
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final synchronized boolean isSyncComplete()
	{
		return syncComplete;
	}

	public final boolean sendMessage(HaMessage msg)
	{
		try
		{
			queue.enqueueMsg(msg);
			return true;
		}
		catch (HaQueueFullException e)
		{
			RMLog.log.exception(this, "sendMessage", e);
			return false;
		}
	}

	protected final boolean sendQueuedUpdateCmd(HaObject updateCmd)
	{
		try
		{
			queue.enqueueDbUpdateMsg(updateCmd);
			return true;
		}
		catch (HaQueueFullException e)
		{
			// Unlike sendMessage, a full queue is reported here only by the false result, with no
			// log entry.
			return false;
		}
	}

	protected final boolean sendQueuedSyncDbCmd(DbSyncMsg syncDbCmd)
	{
		try
		{
			queue.enqueueDbSyncMsg(syncDbCmd);
			return true;
		}
		catch (HaQueueFullException e)
		{
			return false;
		}
	}

	/**
	 * Sends the status of a host connection to the alternate server.
	 */
	public final boolean sendConnectionStatus(HaObject status)
	{
		return sendQueuedUpdateCmd(status);
	}

	/**
	 * Marks the synchronization as pending; updates wait in the queue until it is complete.
	 */
	public final void goSyncPending()
	{
		// Both flags are cleared so that a failure in the new round is acted on by goSyncFailure,
		// whose guard would otherwise ignore it.
		synchronized (this)
		{
			syncComplete = false;
			syncFailed = false;
		}
		queue.lockUpdateQueue(true);
		setHaState(HAConstants.HA_STATE_SYNCHRONIZATION_PENDING);
	}

	private void setHaState(int state)
	{
		altServerInfo.setHaState(state);
		serverMgr.postHaOverview(altServerInfo, false);
	}

	/**
	 * Tells the alternate server that this side is ready for the synchronization.
	 */
	public final void goSyncReady()
	{
		HaMessage msg = getSyncReadyMsg();
		if (msg != null)
		{
			sendMessage(msg);
		}
	}

	/**
	 * The local side has completed the synchronization: the alternate server is told once the
	 * queued sync data is sent.
	 */
	public final void goSyncComplete()
	{
		try
		{
			queue.enqueueSyncEndMsg(getSyncCompleteMsg());
		}
		catch (HaQueueFullException e)
		{
			// A full queue leaves the partner without the completion message; no local state is
			// changed.
			RMLog.log.exception(this, "goSyncComplete", e);
		}
	}

	/**
	 * Both servers hold the same data: queued updates flow again.
	 */
	public final void goSynchronized()
	{
		synchronized (this)
		{
			// Once syncComplete is true, a later closeConnection no longer reports a failure to
			// the sync manager.
			syncComplete = true;
			syncFailed = false;
		}
		queue.lockUpdateQueue(false);
		setHaState(HAConstants.HA_STATE_SYNCHRONIZED);
		if (syncMgr != null)
		{
			syncMgr.synchronizationCompleted();
		}
	}

	/**
	 * The synchronization failed on one of the servers: it ends, and the connection is closed
	 * with the failure, which tells the other one.
	 */
	public final void goSyncFailure(HaSyncFailureMsg failureMsg)
	{
		synchronized (this)
		{
			// Only the first failure of a round is acted on; a repeated report returns here
			// without failing the sync manager or closing again.
			if (syncFailed)
			{
				return;
			}
			syncFailed = true;
			syncComplete = false;
		}
		if (syncMgr != null)
		{
			syncMgr.failSynchronization(failureMsg);
		}
		// The reason sent is the subclass's failure message carrying the original reason code, so
		// the partner learns why the sync ended.
		closeConnection(new HaMessage(getSyncFailureMsg().getMessage(), failureMsg.getReasonCode()));
	}

	/**
	 * Ends the connection: the reason is sent when possible, the streams are closed and the server
	 * manager forgets this connection.
	 */
	public final void closeConnection(HaMessage reason)
	{
		synchronized (this)
		{
			// The check and the clear happen under the lock, so when the writer, the reader and a
			// caller all fail at once, only one of them performs the close.
			if (!running)
			{
				return;
			}
			running = false;
		}
		RMLog.log.info(this, "closeConnection", "Closing the HA connection with " + altServerInfo + ": " + reason);
		queue.shutdownQueue();
		if (reason != null)
		{
			try
			{
				// The reason is written directly rather than queued, under the stream's lock, so
				// it never interleaves with an object the writer thread is writing.
				synchronized (connOOS)
				{
					connOOS.writeObject(reason);
					connOOS.flush();
				}
			}
			catch (IOException e)
			{
				RMLog.log.debug(this, "closeConnection", "Unable to send " + reason + ": " + e.getMessage());
			}
		}
		try
		{
			// Closing the socket makes the reader's blocked readObject fail; because running is
			// already false, run then returns without a second close.
			connSock.close();
		}
		catch (IOException e)
		{
			RMLog.log.exception(this, "closeConnection", e);
		}
		altServerInfo.setHaState(HAConstants.HA_STATE_DISCONNECTED);
		// A sync still open at this point is failed with a shutdown message, so the sync manager
		// does not wait for a completion that will not come.
		if (syncMgr != null && !isSyncComplete())
		{
			syncMgr.failSynchronization(new HaSyncFailureMsg(HaMessage.MESSAGE_CONNECTION_SHUTDOWN, HaMessage.REASON_CODE_NONE));
		}
		serverMgr.connectionClosed(this, reason);
	}

	private void writeQueuedObjects()
	{
		// A null from dequeue is skipped and the running flag is checked again, so the loop ends
		// soon after closeConnection.
		while (running)
		{
			HaObject obj = queue.dequeue();
			if (obj == null)
			{
				continue;
			}
			try
			{
				synchronized (connOOS)
				{
					connOOS.writeObject(obj);
					connOOS.flush();
					// reset drops the stream's record of written objects. An object sent again
					// with changed fields is then written in full instead of as a back-reference
					// to its old copy, and the record does not grow without bound.
					connOOS.reset();
				}
				// Only a completed write counts as activity for the pinger.
				lastWrite = System.currentTimeMillis();
				incidentStream.write(obj);
			}
			catch (IOException e)
			{
				RMLog.log.exception(this, "writeQueuedObjects", e);
				// closeConnection will try to send its reason on the same broken stream; that
				// second failure is only logged at debug level.
				closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE));
			}
		}
	}

	/**
	 * Sends a ping when nothing was written for the idle time, so that the alternate server hears
	 * from this one while it is alive.
	 */
	private void sendPings()
	{
		while (running)
		{
			// Example: with pingTime 60000 and the last write 45000 ms ago, idle is 45000 and the
			// thread sleeps 15000 ms. Once idle reaches 60000, a ping is queued and the next sleep
			// is a full 60000. The ping goes through the queue, so writing it also updates
			// lastWrite.
			long idle = System.currentTimeMillis() - lastWrite;
			if (idle >= pingTime)
			{
				sendMessage(new HaMessage(HaMessage.MESSAGE_CONNECTION_STATUS_PING));
				idle = 0;
			}
			try
			{
				Thread.sleep(pingTime - idle);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Reads and processes what the alternate server sends until the connection ends; a partner
	 * that sends nothing, not even a ping, for twice the idle time is lost.
	 */
	public final void run()
	{
		while (running)
		{
			Object obj;
			try
			{
				obj = connOIS.readObject();
			}
			catch (Exception e)
			{
				// When running is already false, the socket was closed locally, so the failure is
				// expected and the thread just ends.
				if (running)
				{
					RMLog.log.exception(this, "run", e);
					closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_READ_FAILURE));
				}
				return;
			}
			try
			{
				process(obj);
			}
			catch (RuntimeException e)
			{
				// A handler's runtime failure is logged and reading continues, so one bad object
				// does not drop the link.
				RMLog.log.exception(this, "run", e);
			}
		}
	}

	private void process(Object obj)
	{
		if (obj instanceof HaMessage)
		{
			HaMessage msg = (HaMessage) obj;
			// The subclass sees every message first; only the ones it does not take reach the
			// common cases below.
			if (processSpecificHaMsg(msg))
			{
				return;
			}
			switch (msg.getMessage())
			{
				case HaMessage.MESSAGE_CONNECTION_STATUS_PING:
					// A ping needs no handling, since its arrival has already reset the read
					// timeout.
					return;
				case HaMessage.MESSAGE_CONNECTION_SHUTDOWN:
				default:
					// Any other message means the partner ended the link. The link is closed
					// without sending a reason back, and the server manager then decides what the
					// close means for the roles.
					if (running)
					{
						closeConnection(null);
					}
					serverMgr.remoteClosed(this, msg);
					return;
			}
		}
		else if (obj instanceof HaDb)
		{
			if (!processDbCmd((HaDb) obj))
			{
				// A failed update closes the link with a reason naming the kind of update, so the
				// partner learns which kind failed.
				closeConnection(new HaMessage(HaMessage.MESSAGE_DB_FAILURE_UPDATE_FAILED));
			}
		}
		else if (obj instanceof HaHwMapping)
		{
			if (!processHaHwCmd((HaHwMapping) obj))
			{
				closeConnection(new HaMessage(HaMessage.MESSAGE_HW_MAPPING_UPDATE_FAILURE));
			}
		}
		else if (obj instanceof HaHostConnection)
		{
			if (!processHaHostCmd((HaHostConnection) obj))
			{
				closeConnection(new HaMessage(HaMessage.MESSAGE_HOST_CONN_UPDATE_FAILURE));
			}
		}
		else if (obj instanceof HaRemoteConnectionStatus)
		{
			serverMgr.remoteConnectionStatus((HaRemoteConnectionStatus) obj);
		}
		else
		{
			// Unknown objects are logged and ignored; the connection stays open.
			RMLog.log.error(this, "process", "Unknown HA object from " + altServerInfo + ": " + obj);
		}
	}
}
