package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.RMCmdResult;

/**
 * A command used to requery the states of the pairs of a session.
 */
public class RequeryPairStatesCommand extends Command
{
	
	/** The name of the session for which pairs are to be requeried. */
	private String sessionName = "";
	

	/**
	 * A command used to requery the states of the pairs of a session.
	 * 
	 * @param sessionName The name of the session for which pairs are to be requeried.
	 */
	public RequeryPairStatesCommand( String sessionName )
    {
		// The "" default is always overwritten, so a null argument is stored as null.
		this.sessionName = sessionName;
    }
    

    @Override
    public void doWork( )
    {
        logger.entry( "doWork#" + this.taskId );
        
        try
        {
        	// The result is added only if the call returns. Any exception, including a runtime
        	// one, is recorded instead.
        	RMCmdResult result = getClient().getSessionMgr().requeryStates( this.sessionName );
        	this.addResult(result);
        }
        catch(Exception e)
        {
            addException( e );
        }
                
        logger.exit( "doWork#" + this.taskId );
    }
}
