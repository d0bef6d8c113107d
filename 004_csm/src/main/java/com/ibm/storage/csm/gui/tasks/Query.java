package com.ibm.storage.csm.gui.tasks;

/**
 * A task that asks the server for data and keeps it (in its output, its results or the GUI's
 * caches); unlike a Command it is not shown to the user.
 */
public abstract class Query extends Task
{
    /**
     * A query holds nothing that needs releasing.
     */
    @Override
    public void shutDown()
    {
    }
}
