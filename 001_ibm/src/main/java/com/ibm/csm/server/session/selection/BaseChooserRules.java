/*
 * Stores the session name and an optional sequence name for chooser rule subclasses, which read
 * them back through the getters, for instance as message inserts.
 */
package com.ibm.csm.server.session.selection;

public abstract class BaseChooserRules
{
    private String sessionName = null;
    private String sequenceName = null;

    /**
     * Check status meaning a pair passed every check; ESSMMChooserRules uses nonzero codes for its
     * failures.
     */
    public static final int VOLUMES_COMPATIBLE = 0;

    /**
     * The sequence name stays null with this constructor.
     */
    public BaseChooserRules(String sessionName)
    {
        setSessionName(sessionName);
    }

    public BaseChooserRules(String sessionName, String sequenceName)
    {
        setSessionName(sessionName);
        setSequenceName(sequenceName);
    }

    public String getSequenceName()
    {
        return sequenceName;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    protected void setSequenceName(String sequenceName)
    {
        this.sequenceName = sequenceName;
    }

    protected void setSessionName(String sessionName)
    {
        this.sessionName = sessionName;
    }
}
