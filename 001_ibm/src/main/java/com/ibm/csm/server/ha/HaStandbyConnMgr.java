/*
 * Plays the standby role in the HA message exchange. It answers the active server's sync messages
 * with standby message codes and passes replicated database statements to HaStandbySyncManager. It
 * refuses to send updates or sync data of its own. A MESSAGE_ACTIVE_READY_FOR_SYNC moves the
 * connection to pending, replies MESSAGE_STANDBY_SYNC_PENDING and then empties the local tables.
 * The later complete, synchronized and failure messages only change the connection state. Hardware
 * mapping and host connection commands are logged and accepted without being applied.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The standby side of an HA connection: it receives the database of the active server and its
 * updates.
 */
final class HaStandbyConnMgr extends HaConnectionMgr
{
	/**
	 * The same object that is given to the superclass, kept here with its own type so that
	 * processDbCmd and startSynchronization can be called on it.
	 */
	private final HaStandbySyncManager standbySyncMgr;

	public HaStandbyConnMgr(HaManager haMgr, HaServerMgr serverMgr, Socket connSock, ObjectInputStream connOIS,
			ObjectOutputStream connOOS, HAServerInfo altServerInfo, HaStandbySyncManager syncMgr)
	{
		super(haMgr, serverMgr, connSock, connOIS, connOOS, altServerInfo, syncMgr);
		this.standbySyncMgr = syncMgr;
	}

	/** The active server starts the synchronization, so the standby sends nothing first. */
	protected final HaMessage getStartupMsg()
	{
		return null;
	}

	protected final HaMessage getSyncReadyMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_READY_FOR_SYNC);
	}

	protected final HaMessage getSyncCompleteMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_COMPLETE);
	}

	protected final HaMessage getSyncFailureMsg()
	{
		return new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_FAILURE);
	}

	protected final boolean processDbCmd(HaDb dbCmd)
	{
		return standbySyncMgr.processDbCmd(dbCmd);
	}

	/**
	 * Always reports success, here and in haSyncTableComplete: the standby does no per-table work
	 * when the active server starts or finishes a table.
	 */
	public final boolean haSyncTableStart(String tableName)
	{
		return true;
	}

	public final boolean haSyncTableComplete(String tableName)
	{
		return true;
	}

	/**
	 * The mappings live in replicated tables; the standby reads them when it takes over.
	 */
	protected final boolean processHaHwCmd(HaHwMapping hwMappingCmd)
	{
		RMLog.log.debug(this, "processHaHwCmd", "Standby received " + hwMappingCmd);
		return true;
	}

	/**
	 * The host connections live in a replicated table; the standby restarts its connection
	 * service when it takes over.
	 */
	protected final boolean processHaHostCmd(HaHostConnection hostConnectionCmd)
	{
		RMLog.log.debug(this, "processHaHostCmd", "Standby received " + hostConnectionCmd);
		return true;
	}

	/** A standby replicates nothing to the active server. */
	public final boolean sendUpdateCmd(HaObject updateCmd)
	{
		RMLog.log.error(this, "sendUpdateCmd", "A standby server cannot send updates to " + altServerInfo + ": " + updateCmd);
		return false;
	}

	protected final boolean sendSyncDbCmd(DbSyncMsg syncDbCmd)
	{
		RMLog.log.error(this, "sendSyncDbCmd", "A standby server cannot send sync data to " + altServerInfo);
		return false;
	}

	protected final boolean processSpecificHaMsg(HaMessage msg)
	{
		// Returns true for the sync messages handled here and false for any other code, which this
		// method leaves unhandled.
		switch (msg.getMessage())
		{
			case HaMessage.MESSAGE_ACTIVE_READY_FOR_SYNC:
				RMLog.log.info(this, "processSpecificHaMsg", "HA active is starting a synchronization (" + altServerInfo + ")");
				// The state moves to pending and the reply is sent before startSynchronization
				// deletes the local rows, so the deletion always comes last.
				goSyncPending();
				sendMessage(new HaMessage(HaMessage.MESSAGE_STANDBY_SYNC_PENDING));
				standbySyncMgr.startSynchronization();
				return true;
			case HaMessage.MESSAGE_ACTIVE_SYNC_COMPLETE:
				goSyncComplete();
				return true;
			case HaMessage.MESSAGE_ACTIVE_SYNCHRONIZED:
				goSynchronized();
				return true;
			case HaMessage.MESSAGE_ACTIVE_SYNC_FAILURE:
			// Both failure codes lead to the same failure state, carrying the reason code received
			// from the active server.
			case HaMessage.MESSAGE_SYNC_FAILURE:
				goSyncFailure(new HaSyncFailureMsg(false, msg.getReasonCode()));
				return true;
		}
		return false;
	}
}
