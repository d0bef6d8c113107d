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
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an Active HA Message Queue Reader/Writer thread.
 */
final class HaActiveConnMgr extends HaConnectionMgr
{
    //---------------------------------------------------------------
    // Object variables
    //---------------------------------------------------------------
    
    private final Set syncPndTableNames = new HashSet();
    /**
     * A table is pending from haSyncTableStart until haSyncTableComplete, then moves to the synced
     * set; neither set is ever cleared, and both are changed only under syncPndTableNames's
     * monitor.
     */
    private final Set syncedTableNames  = new HashSet();
    
    /**
     * Creates an HA Message reader/writer.
     * @param haMgr the HA Manager for the alternate server.
     * @param serverMgr the local HA Manager.
     * @param connSock communication socket to the alternate HA server. 
     * @param connOIS stream to read HA messages from the alternate HA server.
     * @param connOOS stream to send HA messages from the alternate HA server.
     * @param altServerInfo information about the alternate server.
     * @param syncMgr synchronization manager (if null synchronization will not be performed).
     */
    public HaActiveConnMgr( HaManager haMgr,
                            HaServerMgr serverMgr,
                            Socket connSock,
                            ObjectInputStream connOIS,
                            ObjectOutputStream connOOS,
                            HAServerInfo altServerInfo,
                            HaActiveSyncManager syncMgr )
    {
        super( haMgr, serverMgr, connSock, connOIS, connOOS, altServerInfo, syncMgr );
    }
    
    /**
     * Retrieves a message that is to be sent to start the 
     * synchronization of data.
     * @return a HA message that contains the sync start command.
     */
    protected final HaMessage getStartupMsg()
    {
        return new HaMessage( 64 );
    }

    /**
     * Retrieves a message that is sent when HA is ready for synchronization.
     * @return a HA message that contains the ready for synchronization message.
     */
    protected final HaMessage getSyncReadyMsg()
    {
        // The active side sends no ready message, so callers receive null here.
        return null;
    }

    /**
     * Retrieves a message that is sent when HA synchronization is complete.
     * @return a HA message that contains the synchronization complete message.
     */
    protected final HaMessage getSyncCompleteMsg()
    {
        return new HaMessage( 65 );
    }

    /**
     * Retrieves a message that is sent when HA synchronization fails
     * @return a HA message that contains the synchronization failure message.
     */
    protected final HaMessage getSyncFailureMsg()
    {
        return new HaMessage( 66 );
    }

    /**
     * Called to send a DB command to complete a synchronization of data.
     * @param dbCmd the sync command that is to be replicated.
     */
    protected final boolean processDbCmd( HaDb dbCmd )
    {
        RMLog.log.error( this, "processDbCmd(HaDb)", "The active local server received a DB command from the standby ("+altServerInfo+"): "+dbCmd.toString() );
        
        // Return true.  This is the active side so, there is no case when this can be a valid command.
        return true;
    }
    
    /**
     * Called when the local HA manager is told to start database
     * synchronization for a specific table.
     * @param tableName name of the table being synchronized.
     * @return true if the synchronization started without error.
     */
    public final boolean haSyncTableStart( String tableName )
    {
        synchronized( syncPndTableNames )
        {
            // A table that is already pending or already synced is rejected, so each table can
            // start only once per instance of this manager.
            if( syncPndTableNames.contains( tableName ) || syncedTableNames.contains( tableName ) )
            {
                RMLog.log.warning( this, "haSyncTableStart(String)", "The active local server has already started or completed the given table "+tableName+": pnd="+syncPndTableNames.contains( tableName )+": done="+syncedTableNames.contains( tableName ) );
                return false;
            }
            
            syncPndTableNames.add( tableName );
            return true;
        }
    }
    
    /**
     * Called when the local HA manager is told to complete database
     * synchronization for a specific table.
     * @param tableName name of the table being synchronized.
     * @return true if the synchronization completed without error.
     */
    public final boolean haSyncTableComplete( String tableName )
    {
        synchronized( syncPndTableNames )
        {
            // Completion is accepted only for a pending table; unknown or finished names return
            // false and leave both sets as they were.
            if( !syncPndTableNames.contains( tableName ) || syncedTableNames.contains( tableName  ) )
            {
                RMLog.log.warning( this, "haSyncTableComplete(String)", "The active local server has already completed or hasn't started the given table "+tableName+": pnd="+syncPndTableNames.contains( tableName )+": done="+syncedTableNames.contains( tableName )  );
                return false;
            }
            
            // The move from pending to synced happens under one lock, so no other caller of these
            // methods sees the table in both sets or in neither.
            syncPndTableNames.remove( tableName );
            syncedTableNames.add( tableName );
            return true;
        }
    }
    
    /**
     * Called to send a Hardware Mapping command for processing.
     * This will not occur for an active server but, the logic
     * will still be handled.
     * @param hwMappingCmd the sync command that is to be replicated.
     */
    protected final boolean processHaHwCmd( HaHwMapping hwMappingCmd )
    {
        RMLog.log.error( this, "processHaHwCmd(HaHwMapping)", "HA HWL command is invalid for an ACTIVE server: "+hwMappingCmd.toString() );
        
        // Return true.  This is the active side so, there is no case when this can be a valid command.
        return true;
    }

    /**
     * Called to send a Host Connection command for processing.
     * This will not occur for an active server but, the logic
     * will still be handled.
     * @param hostConnectionCmd the sync command that is to be replicated.
     */
    protected final boolean processHaHostCmd( HaHostConnection hostConnectionCmd )
    {
        RMLog.log.error( this, "processHaHostCmd(hostConnectionCmd)", "HA Host Connection command is invalid for an ACTIVE server: "+hostConnectionCmd.toString() );
        
        // Return true.  This is the active side so, there is no case when this can be a valid command.
        return true;
    }

    
    /**
     * Called to send a DB command to update the status or data
     * of a session.
     * @param updateCmd the update command that is to be replicated.
     * @return true if the command was added to the queue.
     */
    public final boolean sendUpdateCmd( HaObject updateCmd )
    {
        // First of all send the update to the HA queue.  If that fails, the connection is dead.
        if( !sendQueuedUpdateCmd( updateCmd ) )
        {
            // Log an error and remove the connection.
            RMLog.log.error( this, "sendUpdateCmd(DbUpdateMsg)", "HA active message QUEUE is FULL for "+altServerInfo );
            // A full queue is treated as a lost connection: the connection is closed instead of
            // retrying the update, and the caller gets false.
            closeConnection( new HaMessage( 122, 16 ) );

            // The host name is the single substitution argument for message IWNR3090E.
            String hostNameArray[] = { altServerInfo.getServerHostName() };
            RMLog.log.message( this, "sendUpdateCmd(DbUpdateMsg)", "IWNR3090E", hostNameArray );
            return false;
        }
        
        return true;
    }
    
    /**
     * Called to send a DB command to complete a synchronization of data.
     * @param syncDbCmd the sync command that is to be replicated.
     */
    protected final boolean sendSyncDbCmd( DbSyncMsg syncDbCmd )
    {
        // Confirm that table is currently being PROCESSED, if not log an error and return.
        if( syncPndTableNames.contains( syncDbCmd.getTableName() ) )
        {
            // Only tables in the pending set accept sync rows; rows for tables not yet started or
            // already completed are dropped with a debug trace and false.
            if( sendQueuedSyncDbCmd( syncDbCmd ) )
            {
                return true;
            }
            
            // The connection is lost because the queue is full.
            RMLog.log.error( this, "sendSyncDbCmd(DbSyncMsg)", "HA active message QUEUE is FULL for "+altServerInfo );
            // During sync a full queue fails the whole synchronization, while sendUpdateCmd closes
            // the connection instead.
            goSyncFailure( new HaSyncFailureMsg( true, 16 ) );
        }
        else
        {
            RMLog.log.debug( this, "sendSyncDbCmd(DbSyncMsg)", "HA active sync update command can't be added because the table "+syncDbCmd.getTableName()+" is not in sync pending for "+altServerInfo );
        }
        
        return false;
    }
    
    /**
     * Processes an HA message that may be specific to this 
     * HA Manager and/or be either an active or standby server.
     * This method should return true if it was successful and
     * no further processing of the message should continue and
     * false if more processing needs to occur.
     * @param msg the message that is to be processed.
     * @return true if the message was successfully handled.
     */
    protected final boolean processSpecificHaMsg( HaMessage msg )
    {
        //---------------------------------------------------------------
        // Only messages that occur on the active server or messages that
        // are going to occur regardless of server type should be handled
        // in this method.
        switch( msg.getMessage() )
        {
            // Handled cases return true; only the database-update failure codes return false, so
            // the caller continues with them after the connection is closed.
            case 80:
                RMLog.log.info( this, "processSpecificHaMsg(HaMessage)", "HA standby is now SYNC PENDING ("+altServerInfo+"): "+msg.toString() );
                // Notify the local manager that the replication status HAS changed.
                goSyncPending();
                return true;
            case 81:
                // Sync is started only if it has not already completed, so a repeated ready
                // message does not restart a finished sync.
                RMLog.log.info( this, "processSpecificHaMsg(HaMessage)", "HA standby is now ready for synchronization ("+altServerInfo+"): "+msg.toString() );
                // Notify that synchronize can now be going on.  Sync can be started upon this notification.
                if( !isSyncComplete() ) getSyncMgr().startSynchronization();
                return true;
            case 82:
                // Local state is moved to synchronized before the confirmation is sent to the
                // standby.
                RMLog.log.info( this, "processSpecificHaMsg(HaMessage)", "HA standby is now SYNCHRONIZED ("+altServerInfo+"): "+msg.toString() );
                // Confirm that all traffic has been processed.
                goSynchronized();
                // Tell others.
                sendMessage( new HaMessage( 67 ) );
                return true;
            case 83:
            case 119:
                // Both codes take the same path; the standby's reason code is carried into the
                // failure message with false, where sendSyncDbCmd passes true.
                RMLog.log.error( this, "processSpecificHaMsg(HaMessage)", "HA standby had a sync failure ("+altServerInfo+"): "+msg.toString() );
                // Notify the local manager that the replication status HAS changed.
                goSyncFailure( new HaSyncFailureMsg( false, msg.getReasonCode() ) );
                return true;
            case 128:
            case 129:
            case 130:
            case 131:
                // The incident stream is traced and emptied before the connection is closed.
                RMLog.log.error( this, "processSpecificHaMsg(HaMessage)", "HA standby had a database update failure ("+altServerInfo+"): "+msg.toString() );
                // Flushes an invalid data in the buffered incident stream. 
                incidentStream.flush();
                // Closes the current HA Connection Mgr.
                closeConnection( msg );
                return false;
        }
        
        // Any other code is left to the caller.
        return false;
    }
}
