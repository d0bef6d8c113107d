package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.util.thread.ThreadPool;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.storage.csm.gui.log.GUILogger;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages the task threads that run outside the main servlet. This manager is responsible for inserting and
 * extracting status information from its running threads.
 * 
 * 
 */
public class TaskManager
{
    /** Trace logger */
    private static Logger log = LoggerFactory.getLogger("ServletLogger", TaskManager.class);

    /**
     * A Hashtable of objects that are being managed by the task manager
     */
    private Hashtable<String, Task> tasks = null;

    /**
     * Used to generate a new key for a task.
     */
    private AtomicInteger key;

    /** Thread pool for thread management */
    private ThreadPool threadPool;

    /** Name of the thread pool */
    private String GUI_THREAD_POOL_NAME = "CSMG";

    /** Logger for the thread pool */
    private GUILogger threadLogger = new GUILogger("ServletLogger", "ThreadPool");

    /**
     * The constructor.
     */
    public TaskManager()
    {
        // The pool is registered under a fixed name, and stopAll shuts it down by that same name.
        threadPool = ThreadService.createThreadService(GUI_THREAD_POOL_NAME, threadLogger);

        this.tasks = new Hashtable<String, Task>();
        this.key = new AtomicInteger(0);
    }

    /**
     * Adds a task to the manager. This will also kick off the thread for the task. <br>
     * <br>
     * 
     * @param t
     *            the task to be added.
     * @return a String that serves as the key for the task.
     */
    public String addTask(Task t)
    {
        String taskKey = getNewKey();
        synchronized (this.tasks)
        {
            // The task is mapped and given its id before it is queued, so a status query made
            // before it starts finds it and reports "Inactive".
            this.tasks.put(taskKey, t);
        }

        t.setTaskId(taskKey);

        if (t instanceof Command)
        {
            ((Command) t).addCommandToClientProcessor();
        }

        this.threadPool.addWork(t);

        return taskKey;
    }

    /**
     * A task run this way is not registered: it keeps the id "Unknown" and is invisible to queries
     * and to the cleaner.
     */
    public void addThreadToPool(Task t)
    {
        this.threadPool.addWork(t);
    }

    /**
     * Query the status of a task
     * 
     * @param taskIdentifier
     *            the unique identifier of the task
     * @return the name of the task's state, or "done" if the task can not be found
     */
    public String queryTaskStatus(String taskIdentifier)
    {
        log.entry("queryTaskStatus()");

        String taskStatus = "";
        // Find the task
        Task queryTask = null;
        synchronized (this.tasks)
        {
            queryTask = this.tasks.get(taskIdentifier);
        }

        // report "done" if the task can not be found
        if (queryTask == null) { return "done"; }

        taskStatus = queryTask.getState().getName();
        log.exit("queryTaskStatus()");
        return taskStatus;
    }

    /** @return <code>true</code> if the task is completed, <code>false</code> otherwise */
    public boolean taskCompleted(String taskID)
    {
        log.entry("taskCompleted", "taskID = " + taskID, null);

        Task queryTask = null;
        synchronized (this.tasks)
        {
            queryTask = this.tasks.get(taskID);
        }
        // A missing task counts as completed, so callers that poll this method stop waiting.
        if (queryTask == null)
        {
            // No task by that id, so it is treated as done.
            log.error("taskCompleted()", MessageProvider.getMessage("IWNG3002E", new String[] {}));
            return true;
        }

        boolean completed = (queryTask.getState() == TaskState.COMPLETED);
        log.exit("taskCompleted", "taskID = " + taskID + ", completed = " + completed, null);
        return completed;
    }

    /**
     * Get the finished results of a task
     * 
     * @param taskID
     *            the identifier of the task
     * @return a XML string containing the output
     */
    public String getTaskResult(ClientProcessor client, String taskID)
    {
        log.entry("getTaskResult", "taskID = " + taskID, null);

        Task t = null;
        synchronized (this.tasks)
        {
            t = this.tasks.get(taskID);
        }
        StringBuffer xml = new StringBuffer();
        if (t != null)
        {
            xml.append(t.getResultsMessages(client));
        }
        // task does not exist with taskID
        else
        {
            CmdResult result = new GUIXMLResult("IWNG3002E", new String[] {});
            xml.append(MessageProvider.getLongMessageAsXML(client, result));
        }

        // A completed task is removed once its results are read, so a second call with the same id
        // gets the not-found message. A task still running keeps its entry. For an unknown id,
        // taskCompleted returns true and removeTask only logs.
        if (this.taskCompleted(taskID))
        {
            this.removeTask(taskID);
        }

        log.exit("getTaskResult", "taskID = " + taskID + ", result = " + xml.toString(), null);
        return xml.toString();
    }

    /**
     * Get the output from an executed task
     * 
     * @param taskID
     *            the identifier of the task
     * @return XML string containing the output
     */
    public String getTaskOutput(String taskID)
    {
        log.entry("getTaskOutput", "taskID = " + taskID, null);

        String output = "";
        Task task = null;
        synchronized (this.tasks)
        {
            task = this.tasks.get(taskID);
        }

        // A missing task gives an empty string, the same as a task with no output.
        if (task == null)
        {
            log.error("getTaskOutput()", MessageProvider.getMessage("IWNG3002E", new String[] {}));
            output = "";
        }
        else
        {
            output = task.getOutput();
        }

        log.exit("getTaskOutput", "taskID = " + taskID, null);
        return output;
    }

    /**
     * Returns the command text of the task with the identifier passed in
     * 
     * @param taskID
     *            the unique identifier of the task
     * @return the command text used to execute the task
     */
    public String getTaskText(String taskID)
    {
        log.entry("getTaskText", "taskID = " + taskID, null);

        String output = "";
        Task task = null;
        synchronized (this.tasks)
        {
            task = this.tasks.get(taskID);
        }

        if (task == null)
        {
            log.error("getTaskText()", MessageProvider.getMessage("IWNG3002E", new String[] {}));
            output = "";
        }
        else
        {
            output = task.getCommandText();
        }

        log.exit("getTaskText", "taskID = " + taskID, null);
        return output;
    }

    /**
     * Set the command text of a given task.
     * 
     * @param taskID
     *            the task identifier
     * @param commandText
     *            the text of the command that executed the task.
     */
    public void setTaskText(String taskID, String commandText)
    {
        log.entry("getTaskText", "taskID = " + taskID, null);

        Task task = null;
        synchronized (this.tasks)
        {
            task = this.tasks.get(taskID);
        }

        if (task == null)
        {
            log.error("setTaskText()", MessageProvider.getMessage("IWNG3002E", new String[] {}));
        }
        else
        {
            task.setCommandText(commandText);
        }

        log.exit("getTaskText", "taskID = " + taskID, null);
    }

    /**
     * Get a task from the task manager
     * 
     * @param taskID
     *            the task identifier
     * @return the task
     */
    public Task getTask(String taskID)
    {
        Task task = null;
        synchronized (this.tasks)
        {
            task = this.tasks.get(taskID);
        }
        return task;
    }

    /** Removes a task from the task manager */
    public void removeTask(String taskID)
    {
        log.entry("removeTask()");
        // Find the task
        Task queryTask = null;
        synchronized (this.tasks)
        {
            queryTask = this.tasks.get(taskID);
        }

        if (queryTask == null)
        {
            log.error("removeTask()", "The specified task can not be found: " + taskID);
            return;
        }
        // shutDown runs while the table lock is held, so other lookups block until it returns.
        synchronized (this.tasks)
        {
            this.tasks.remove(taskID);
            queryTask.shutDown();
        }
        log.exit("removeTask()");
    }

    /** Interrupts all of the running threads */
    public void stopAll()
    {
        log.entry("stopAll()");
        synchronized (this.tasks)
        {
            // Every task is shut down before the table is cleared, and the pool is stopped only
            // after that.
            Enumeration<Task> it = this.tasks.elements();
            while (it.hasMoreElements())
            {
                Task t = it.nextElement();
                t.shutDown();
            }
            tasks.clear();
        }
        ThreadService.shutdownThreadService(GUI_THREAD_POOL_NAME);
        log.exit("stopAll()");
    }

    /**
     * Get all of the tasks managed.
     * 
     * @return an Enumeration of all of the tasks managed by the task manager
     */
    public Enumeration<Task> getAllTasks()
    {
        synchronized (this.tasks)
        {
            // The enumeration is a live view used after the lock is released; tasks added or
            // removed later may or may not appear.
            return tasks.elements();
        }
    }

    /**
     * Creates a unique String key for a task.
     * 
     * @return the task ID
     */
    private String getNewKey()
    {
        // Keys are decimal counter values starting at "0". After Integer.MAX_VALUE keys the
        // counter wraps, and keys become negative, e.g. "-2147483648".
        String newKey = key.getAndIncrement() + "";
        return newKey;
    }

    /** Load initial tasks into the task manager when it is instantiated */
    public void initialize()
    {
        Task discoverHW = new HardwareDiscoveryCommand();
        // 60000 ms is the cleaner's delay, in milliseconds.
        Daemon taskCleaner = new TaskCleanerDaemon(60000, this);

        // When initialize is the first caller of addTask, hardware discovery gets key "0".
        addTask(discoverHW);
        taskCleaner.start();

    }
}
