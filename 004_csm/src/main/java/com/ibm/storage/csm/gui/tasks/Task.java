package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.util.thread.Work;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;

/**
 * Abstract task class. This class handles the core mechanism for running a task in its own thread.
 * 
 * 
 */
public abstract class Task implements Work
{
    /** Trace logger */
    protected Logger logger = LoggerFactory.getLogger("ServletLogger", this.getClass());

    /** The results returned by the task operations */
    private ArrayList<CmdResult> results = new ArrayList<CmdResult>();

    /** The client who requested this task be executed */
    protected ClientProcessor user = null;

    /** System instance */
    protected static CSMSystem csmSystem;

    /** State of task */
    protected TaskState state = TaskState.INACTIVE;

    /** ID of task */
    protected String taskId = "Unknown";

    /** Textual output of task */
    protected String output = "";

    /** command executed by task */
    protected String commandText = "";

    /** Flag to denote whether task should be cleaned up or not */
    protected volatile boolean markedForCleanUp = false;

    /** Constructor */
    public Task()
    {
        // The field is static, so every new task reassigns the reference shared by all tasks.
        csmSystem = CSMSystem.getInstance();
    }

    /**
     * Set the command text for this task
     * 
     * @param cmdTxt
     */
    public void setCommandText(String cmdTxt)
    {
        this.commandText = cmdTxt;
    }

    /**
     * @return command text
     */
    public String getCommandText()
    {
        return this.commandText;
    }

    /**
     * @return the state of this task
     */
    public TaskState getState()
    {
        synchronized (state)
        {
            return state;
        }
    }

    /**
     * @return the user that started the task
     */
    public ClientProcessor getUser()
    {
        return this.user;
    }

    /**
     * @param n
     *            name of the task
     */
    public void setName(String n)
    {}

    /**
     * Set the client associated with this task
     * 
     * @param client
     */
    public void setUser(ClientProcessor client)
    {
        this.user = client;
    }

    /**
     * @param s
     *            the state of this task
     */
    public void setState(TaskState s)
    {
        synchronized (this)
        {
            state = s;
        }
    }

    /** Mark this task for clean up */
    public void markForCleanUp()
    {
        // The field is volatile so the cleaner daemon's thread sees the mark without taking a
        // lock.
        markedForCleanUp = true;
    }

    /** @return true if this task is marked for clean up */
    public boolean isMarkedForCleanUp()
    {
        return markedForCleanUp;
    }

    /**
     * Set the task ID
     * 
     * @param taskId
     *            the task ID
     */
    void setTaskId(String taskId)
    {
        synchronized (this)
        {
            this.taskId = taskId;
        }
    }

    /** @return the task ID */
    public String getTaskId()
    {
        synchronized (this)
        {
            return taskId;
        }
    }

    /**
     * @return the messages as XML
     */
    public String getResultsMessages(ClientProcessor client)
    {
        // Null results and results with no message text are skipped; a task with no results yields
        // an empty string.
        CmdResult[] results = getResults();
        StringBuffer resultsXML = new StringBuffer();
        for (int i = 0; i < results.length; i++)
        {
            if (results[i] != null)
            {
                String resultStr = MessageProvider.getLongMessageAsXML(client, results[i]);
                if (resultStr != null)
                {
                    resultsXML.append(resultStr);
                }
            }
        }

        return resultsXML.toString();
    }

    /** @return the results */
    public CmdResult[] getResults()
    {
        // This returns a new array, so callers can change it without affecting the task's own
        // list.
        return results.toArray(new CmdResult[results.size()]);
    }

    /**
     * Sets the output text for this task
     * 
     * @param output
     *            The output text of this task
     */
    public void setOutput(String output)
    {
        this.output = output;
    }

    /** @return the textual output of this task */
    public String getOutput()
    {
        return this.output;
    }

    /**
     * Cause the current method to sleep for *at least* the time specified in *millis*.
     * 
     * @param millis
     *            Sleep time, in milliseconds
     */
    public static void sleep(long millis)
    {
        // Nothing else can notify this private object, so the wait ends by timeout or interrupt. A
        // millis of 0 means no timeout, so only an interrupt ends it. A negative value throws
        // IllegalArgumentException, which is caught, so the method returns at once.
        Object o = new Object();

        synchronized (o)
        {
            try
            {
                o.wait(millis);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Utility method to log an exception and add a matching error result to this task.
     * 
     * @param e
     *            the exception to add
     */
    protected void addException(Exception e)
    {
        logger.error("addException", e.getMessage(), e); // Log the message to trace log

        // This is the generic error message; client exception types 6, 7 and 8 replace it with
        // IWNG0003E.
        GUIXMLResult result = new GUIXMLResult("IWNG9998E", new String[] {});
        if (e instanceof CSMClientException)
        {
            CSMClientException clientException = (CSMClientException) e;
            switch (clientException.getType())
            {
                case 6:
                case 7:
                case 8:
                    result = new GUIXMLResult("IWNG0003E", new String[] {});
                    break;
            }
        }
        addResult(result);

    }

    protected void addResult(CmdResult result)
    {
        // Null is ignored, so callers can pass a call's return value straight through.
        if (result == null) { return; }
        results.add(result);
    }

    protected InternalClient getClient()
    {
        // With no user, the default connection is cast to CSMConnectionAgent; any other type
        // throws ClassCastException.
        if (getUser() == null)
        {
            logger.debug("getClient()", "No user specified for this task - using default connection");
            CSMConnectionAgent agent =
                (com.ibm.storage.csm.gui.comm.CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
            return agent.getCSMClient();
        }
        else
        {
            return ConnectionFactory.getClient(getUser().getUsername());
        }
    }

    /** The main method of the task, executed within the thread */
    public void work()
    {
        String METHOD = "run";

        logger.entry(METHOD, "Starting...");

        // The state goes RUNNING, then COMPLETED, which is set even when doWork throws, so status
        // queries and the cleaner see the task as finished.
        this.setState(TaskState.RUNNING);

        try
        {
            doWork();
        }
        catch (Throwable t)
        {
            logger.error(METHOD, "Task " + this.getTaskId() + " had an error: ", t);
        }
        this.setState(TaskState.COMPLETED);

        logger.exit(METHOD, "Finished.", null);
    }

    /**
     * Run the Work
     */
    public abstract void doWork();

    /** Method that will shut this task down, typically run before termination */
    public abstract void shutDown();
}
