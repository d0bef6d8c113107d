package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.EmailRecipientResult;

import java.util.Collection;

/**
 * A command to delete email recipients.
 */
public class RemoveEmailRecipientCommand extends Command
{
    
    /**
     * The email recipients to delete.
     */
    private Collection<String> emailsToDelete;


    /**
     * Constructs a remove email recipient command that will delete the provided email recipients.
     * 
     * @param emailsToDelete The email recipients to delete. Not null.
     */
    public RemoveEmailRecipientCommand(Collection<String> emailsToDelete)
    {
        this.emailsToDelete = emailsToDelete;
    }
    

    @Override
    public void doWork()
    {
        logger.entry( "doWork" );
        
        EmailManagerInterface emailMgr = getClient().getEmailMgr();
        EmailRecipientResult removeResult = null;
        try
        {
            removeResult = emailMgr.removeEmailRecipients( this.emailsToDelete );
        }
        catch( CSMException e )
        {
            // On failure, only the exception is recorded, and the method returns without adding a
            // result or logging exit.
            addException( e );
            return;
        }
        
        // A null result from the manager leaves this command with no result and no exception.
        if( null != removeResult )
        {
            addResult( removeResult );
        }
        
        logger.exit( "doWork" );
    }

}
