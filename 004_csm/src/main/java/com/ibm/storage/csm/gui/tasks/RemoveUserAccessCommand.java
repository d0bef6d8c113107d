package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.storage.csm.system.User;

/**
 * This command removes the access to CSM for the given user or group name.
  */
public class RemoveUserAccessCommand extends Command
{
    
    /**
     * The user to remove as given in the constructor.
     */
    private User user;


    /**
     * Constructs.
     * @param userObj The user (or group) to remove from CSM.
     */
    public RemoveUserAccessCommand(User userObj)
    {
        this.user = userObj;
    }
    
    

    @Override
    public void doWork( )
    {
        InternalClient client = getClient();
        
        // A null user is answered with a message-key result rather than an exception, and nothing
        // is logged.
        if(null == this.user)
        {
            CmdResult result = new CmdResult();
            result.setMsgKey( "IWNG6007E" );
            addResult( result );
            return;
        }
        
        try 
        {
            logger.entry( "RemoveUserAccessCommand" );

            UserMgrInterface userMgr = client.getUserMgr();
            
            logger.debug( "RemoveUserAccessCommand",  "Removing user: "+this.user );
            
            CmdResult cmdResult;
            // Classification 1 denotes a group
            if( this.user.getClassification() == 1 )
            {
                // Users and groups are revoked by name alone. Only the classification decides
                // which principal type is sent.
                cmdResult = userMgr.revokeAccess( new CSMGroupPrincipal( this.user.getName() ) );
            }
            else
            {
                cmdResult = userMgr.revokeAccess( new CSMPrincipal( this.user.getName() ) );
            }

            addResult( cmdResult );

            logger.exit( "RemoveUserAccessCommand" );
        } 
        catch( CSMException e ) 
        {
            // On failure, the exception is recorded and exit is not logged.
            logger.error( "doWork", "An error occurred while removing user: " + this.user, e );
            addException( e );
        }
        
    }

}
