package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Enumeration;

/**
 * This class handles the clean up of completed tasks that are managed by the task manager.
 * 
 * 
 * 
 */
public class TaskCleanerDaemon extends Daemon
{
    /**
     * trace logger
     */
    private static Logger log = LoggerFactory.getLogger("ServletLogger", TaskCleanerDaemon.class);

    /**
     * Task manager that this object will be checking.
     */
    private TaskManager taskManager = null;

    /**
     * Constructor
     * 
     * @param _delay
     *            delay (in milliseconds) before the daemon is run
     */
    public TaskCleanerDaemon(long _delay, TaskManager tm)
    {
        super("TaskCleanerDaemon", _delay);
        this.taskManager = tm;
    }

    /** Runs the daemon */
    @Override
    public void doWork()
    {
        log.entry("doWork()");
        try
        {
            // Hashtable's element enumeration is not fail-fast, so removing tasks while
            // enumerating does not throw.
            Enumeration<Task> tasks = taskManager.getAllTasks();
            while (tasks.hasMoreElements())
            {
                Task t = tasks.nextElement();
                if (t.isMarkedForCleanUp())
                {
                    log.info("doWork()", "Removing expired task");
                    this.taskManager.removeTask(t.getTaskId());
                }
                else if (t.getState() == TaskState.COMPLETED)
                {
                    log.info("doWork()", "Marking task as expired");
                    t.markForCleanUp();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends this sweep; tasks not yet visited are handled on the next run.
            log.error("doWork()", e.getMessage());
        }

        log.exit("doWork()");
    }

}
