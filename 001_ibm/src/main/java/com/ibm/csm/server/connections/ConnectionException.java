package com.ibm.csm.server.connections;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.openswap.ConfigurationException;

/**
 * A ConnectionException is thrown from a Connection if a configuration fails.
 * 
 * This is different from an exception because it is an expected condition such as a hardware device that may be down
 * (for whatever reason). If exceptions are thrown from within the code (other than the connection) these can be
 * project bugs or things that are not defined as needing upper level processing (such as things as failure to get
 * output streams or locks,etc).
 * 
 */

public class ConnectionException extends ConfigurationException
{
    /**
     * auto generated serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The connection description that represents the hardware device we want to talk to.
     */
    private ConnectionDescriptor descriptor;

    /**
     * @param descriptor
     * @param msgID
     */
    public ConnectionException(final ConnectionDescriptor descriptor,
            final String msgID)
    {
        // The cast is needed because a bare null would match both the String[] and the Throwable
        // constructors. Choosing Throwable also makes the descriptor's host name the message
        // insert.
        this(descriptor, msgID, (Throwable) null);
    }

    /**
     * @param descriptor
     * @param msgID
     * @param inserts
     */
    public ConnectionException(final ConnectionDescriptor descriptor,
            final String msgID, final String[] inserts)
    {
        // Here the caller's inserts are kept as given and are not replaced by the host name.
        super(msgID, inserts);
        this.descriptor = descriptor;
    }

    /**
     * @param msgID
     * @param inserts
     */
    public ConnectionException(final String msgID, final String... inserts)
    {
        // This form has no descriptor, so getConnectionDescriptor returns null.
        super(msgID, inserts);
    }

    /**
     * Constructor
     * 
     * @param descriptor
     * @param msgID
     * @param cause
     */
    public ConnectionException(final ConnectionDescriptor descriptor,
            final String msgID, final Throwable cause)
    {
        super(msgID, cause);
        this.descriptor = descriptor;
        if (descriptor != null)
        {
            // Any inserts are replaced by the single host name. A null descriptor leaves the
            // inserts set by the superclass.
            getCmdResult().setInserts(new String[] { descriptor.getConnectionHostnameRepresentation() });
        }
    }

    /**
     * @return the provided connection.
     */
    public ConnectionDescriptor getConnectionDescriptor()
    {
        return descriptor;
    }

}
