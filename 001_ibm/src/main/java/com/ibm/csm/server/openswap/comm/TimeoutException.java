/*
 * Connection error for a request that timed out, tied to the given connection descriptor and
 * reported with a fixed message id.
 */
package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.connections.ConnectionException;

public class TimeoutException extends ConnectionException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(ConnectionDescriptor descriptor) {
        super(descriptor, "IWNR7010E");
    }
}
