package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

/**
 * This is an abstract class that represents a command that can be run
 * by the CSM client.  To run a new command, extend this class and implement
 * the doWork() method to do the work.  Just add it to getTaskManager(). 
 * All work is done in the doWork() so subclasses must override that.
 *
 */
public abstract class Command extends Task {
	// indicates when the command states have been set to completed
    private long completedTimeStamp = -1;
    // true if this command should be displayed in the client GUI
    private boolean showCommand = true;
    // indicates if user should see the results of this task
    private boolean showCompletedResult = false;
    
    /**
     * This method runs the task
     */
    @Override
    public void work()
    {
      logger.entry( "run", "Starting..." );
      
      // Subclasses only implement doWork.
      setState( TaskState.RUNNING );
      
      // doWork must catch its own exceptions. Anything thrown here skips the COMPLETED state, the
      // timestamp and completeCommand.
      doWork();
      
      // indicate work is completed
      setState( TaskState.COMPLETED );
      // set flag so that next time status is checked, result is shown
      showCompletedResult = true;
      // set timestamp so that manager can determine when to get rid of it
      completedTimeStamp = System.currentTimeMillis();
      
      // Only shown commands that have an owning user are reported back.
      if (showCommand && user != null) {
          user.completeCommand(this);
      }
      
      logger.exit( "run", "Finished.", null ); 
    }
    
    /**
     * By default, all commands are shown.  If set to false, it will not be
     * displayed in the client GUI.
     * @param b true to show the command
     */
    protected void showCommand(boolean b) {
        showCommand = b;
    }
    
    /**
     * add only non-null results
     */
    @Override
    protected void addResult(CmdResult result) {
        // Null is ignored so subclasses can pass a result that stayed null after a failure.
        if (result == null) {
            return;
        }
        super.addResult(result);
    }
    
    /**
     * Adds this command to the command processor if
     * this command is configured to be shown 
     */
    protected void addCommandToClientProcessor() {
        if (showCommand && user != null) {
            user.addCommand(this);
            logger.debug("Command.work()", "adding command " + getTaskId());
        }
    }
    
    /**
     * Stays -1 until work() has finished.
     */
    public long getCompletedTimestamp() {
        return completedTimeStamp;
    }
    
    public boolean hasCompleted() {
        return (getState() == TaskState.COMPLETED);
    }
    
    /**
     * This method gets an XML string representation of
     * this task.  Subclasses should override this for 
     * specialized commands.
     */
    public String getCommandXML() {
        StringBuffer xml = new StringBuffer();
        boolean completed = (getState() == TaskState.COMPLETED);
        // The flag is read and cleared, so only the first XML built after completion carries
        // showResult=true. Later calls report false.
        boolean showResult = showCompletedResult;
        if (showCompletedResult) {
            showCompletedResult = false;
        }
        xml.append(XMLUtils.createOpenTag("command", new String[]{
                "id", getTaskId(),
                "status", completed+"",
                "text" , XMLUtils.escapeString(getCommandText()),
                "showResult", Boolean.toString(showResult)
        }));
        xml.append(XMLUtils.createOpenTag("cmdMessage"));
        
        StringBuffer resultXML = new StringBuffer();
        resultXML.append(getResultsMessages(user));
        
        xml.append(resultXML);
        xml.append(XMLUtils.createCloseTag("cmdMessage"));
        xml.append(XMLUtils.createOpenTag("output"));
        xml.append(getOutput());
        xml.append(XMLUtils.createCloseTag("output"));

        xml.append(XMLUtils.createCloseTag("command"));
        return xml.toString();
    }
    
    /**
     * Commands hold nothing that needs releasing.
     */
    @Override
    public void shutDown()
    {
        
    }
}
