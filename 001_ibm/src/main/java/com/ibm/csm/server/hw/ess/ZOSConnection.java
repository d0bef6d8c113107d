package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.RMLog;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base for z/OS connections; adds throttled logging of connection failure messages, keyed by
 * message key.
 */
public abstract class ZOSConnection extends Connection {

    /**
     * A map of message keys to the time they were last posted, used to log each message at most once a day.
     */
    private Map<String, Long> postedTime = new HashMap<String, Long>();

    public ZOSConnection(ConnectionDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * Null and any status not listed map to -1; Inactive and Disconnected share the same code.
     */
    public static int translateServerConnectionStatus(ConnectionStatus connectionStatus) {
        if (connectionStatus == null) {
            return -1;
        }
        switch(connectionStatus) {
        case Connected: return 0;
        case Connecting: return 2;
        case Inactive: return 1;
        case Disconnected: return 1;
        case Degraded: return 21;
        default: return -1;
        }
    }

    /**
     * Called by updating subclasses to generate a ConnectionException matching a
     * reason in the event of any failure state changes in the client API.
     *
     * @param reason The reason derived from the change in connection state.
     * @return The exception to log, or null if none should be logged.
     */
    protected abstract ConnectionException buildConnectionException(ConnectionErrorReason reason);

    /**
     * Clears the information about messages that have been posted.
     */
    public void resetMsgPosts() {
        // Lets every message key post again at once. The map lock is shared with
        // logConnectionStatusChanged.
        synchronized (postedTime) {
            postedTime.clear();
        }
    }

    /**
     * Logs a connection status change.
     *
     * @param theReason The new status.
     */
    public void logConnectionStatusChanged(ConnectionErrorReason theReason) {
        ConnectionException ce = buildConnectionException(theReason);
        // Nothing is logged when the subclass returns no exception, no result, or a result without
        // a message key.
        if (ce != null && ce.getCmdResult() != null) {
            String msgId = ce.getCmdResult().getMsgKey();
            if (msgId != null && ! msgId.isEmpty()) {
                // only log this message once a day.
                // keep track of last post time
                boolean post = false;
                synchronized (postedTime) {
                    Long time = postedTime.get(msgId);
                    if (time != null) {
                        // subsequent posts
                        long delta = System.currentTimeMillis() - time;
                        // toDays truncates, so a repeat posts only after a full 24 hours. Example:
                        // 23 hours 59 minutes gives 0 days and is suppressed; 25 hours gives 1 and
                        // posts.
                        long days = TimeUnit.MILLISECONDS.toDays(delta);
                        if (days > 0) {
                            // its been one day since post - post again
                            post = true;
                            // The time is refreshed only when posting, so the window counts from
                            // the last actual post.
                            postedTime.put(msgId, Long.valueOf(System.currentTimeMillis()));
                        }
                    } else {
                        post = true;
                        postedTime.put(msgId, Long.valueOf(System.currentTimeMillis()));
                    }
                }
                // Logging happens after the lock is released, so only the map check and update are
                // serialized.
                if (post) {
                    logMessage(ce.getCmdResult());
                }
            }
        }
    }

    /**
     * Logs a message during processing.
     *
     * @param result The result containing the message, parameters, and severity.
     */
    protected void logMessage(CmdResult result) {
        RMLog.log.message(this, "METHOD", result);
    }


}
