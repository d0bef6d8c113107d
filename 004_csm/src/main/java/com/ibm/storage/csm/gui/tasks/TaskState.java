package com.ibm.storage.csm.gui.tasks;

/** Enumeration defining different states a task can be in */
public final class TaskState
{
    /** The task has not been started */
    public static final TaskState INACTIVE = new TaskState("Inactive");

    /** The task has started and is running */
    public static final TaskState RUNNING = new TaskState("Running");

    /** The task has completed */
    public static final TaskState COMPLETED = new TaskState("done");

    /** Name of state */
    private String name = "";

    /** Constructor for task state */
    private TaskState(String stateText)
    {
        // COMPLETED's name "done" matches the string TaskManager returns for unknown task ids.
        name = stateText;
    }

    /** @return the state of the task */
    public String getName()
    {
        return name;
    }
}
