package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.CacheManager;

import java.text.MessageFormat;

/**
 * Command used to remove a set of copy sets
 */
public class RemoveCopySetsCommand extends Command
    implements CommandStatusListener
{

    /** This command's message formatter. */
    private MessageFormat format = new MessageFormat( "<progress done=\"{0}\" total=\"{1}\"></progress>" );

    /** The session to which the copy sets belong. */
    private String        session     = null;

    /** The copy sets IDs for the copy sets to remove. */
    private String[]      copySetIDs  = null;

    /** The force flag. True if the copy sets should be forcefully removed. */
    private boolean       force       = false;

    /** The soft removal flag. True if the copy set is being removed from CSM but still exists on the box as a FC relationship. */
    private boolean       softRemoval = false;


    /**
     * Constructs a remove copy sets command.
     * 
     * @param sessionName The session to which the copy sets belong.
     * @param copySetIDs The copy sets IDs of the copy sets to remove.
     * @param force The force flag. True if the copy sets should be forcefully removed.
     * @param soft True if the copy sets will be removed from CSM but still exists on the box as FC relationship
     */
    public RemoveCopySetsCommand( String sessionName, String[] copySetIDs, boolean force, boolean soft )
    {
        this.session = sessionName;
        this.copySetIDs = copySetIDs;
        this.force = force;
        this.softRemoval = soft;
    }


    @Override
    public void doWork()
    {
        try
        {
            logger.debug( "doWork", "Session = " + this.session + ", force = " + this.force + " soft removal = " + this.softRemoval );
            // This builds a log line only. For example, IDs {"a","b"} give "copySets { a, b }". A
            // null ID array throws here, and the catch below records it.
            StringBuffer buf = new StringBuffer( "copySets { " );
            for( int i = 0; i < this.copySetIDs.length; i++ )
            {
                if( i != 0 )
                {
                    buf.append( ", " );
                }

                buf.append( this.copySetIDs[i] );
            }
            buf.append( " }" );
            logger.debug( "doWork", buf.toString() );

            // While this per-session lock entry is in the cache, copy sets are evicted one ID at a
            // time below.
            String lockKey = "MODIFYCS:REMOVE:" + this.session;
            CacheManager.store( lockKey, Boolean.TRUE );

            // Make the backend call
            RMCmdResult result = getClient().getSessionMgr().destroyCopyset( this.session, this.copySetIDs, this.force, softRemoval, this );
            addResult( result );

            // On result type 0, only the listed copy sets are evicted. Any other type evicts every
            // cached copy set of the session.
            if( result.getResultType() == 0 )
            {
                // Remove copy set
                String key = "COPYSET:" + this.session + ":";
                for( int i = 0; i < this.copySetIDs.length; i++ )
                {
                    // The lock is rechecked before each ID. If the entry has disappeared, the
                    // whole session's copy sets are evicted at once and the loop stops.
                    if( CacheManager.queryForAll( lockKey, Boolean.class ).size() == 0 )
                    {
                        logger.debug( "doWork#" + this.taskId, "cache lock removed - aborting manual remove from cache..." );
                        CacheManager.removeAll( "COPYSET:" + this.session + ".*", CopySet.class );
                        break;
                    }
                    // For example, session "S1" and ID "cs1" give the pattern "COPYSET:S1:cs1.*".
                    CacheManager.removeAll( key + this.copySetIDs[i] + ".*", CopySet.class );
                }
            }
            else
            {
                // Remove all copy set
                String key = "COPYSET:" + this.session + ":" + ".*";
                CacheManager.removeAll( key, CopySet.class );
            }
            // The lock entry is cleared after both branches, once cache eviction is complete.
            CacheManager.removeAll( lockKey, Boolean.class );
        }
        catch( Exception e )
        {
            logger.error( "doWork", e.getMessage(), e );
            addException( e );
        }
    }


    @Override
    public void commandStatusEvent( CommandStatusEvent event )
    {
        // The counts are turned into strings first, so MessageFormat applies no number grouping.
        // For example, 3 of 1000 gives done="3" total="1000", not "1,000".
        setOutput( this.format.format( new String[] { event.getCompletedWorkUnits() + "", event.getTotalWorkUnits() + "" } ) );
        logger.debug( "commandStatusEvent", getOutput() );
    }

}
