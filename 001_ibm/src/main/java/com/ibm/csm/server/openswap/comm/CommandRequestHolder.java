package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.server.connections.ConnectionException;

/**
 * Tracks one outstanding command: either a response or an error, whichever was set last. Equality
 * and hashing use only cmdID.
 */
public class CommandRequestHolder<R> {
    private R response = null;
    private ConnectionException errorCode = null;
    private final long startTime;
    private final int cmdID;

    /**
     * Create a new command request that may or may not have already completed
     */
    CommandRequestHolder(int cmdID) {
        startTime = System.currentTimeMillis();
        this.cmdID = cmdID;
    }

    /**
     * Based on wall-clock time, so a system clock change can skew the result or even make it
     * negative.
     */
    public long getElapsedTime() {
        long now = System.currentTimeMillis();
        return now - startTime;
    }

    /**
     * check if the command still has not completed and didn't have an error
     */
    public synchronized boolean isCommandWaiting() {
        return (response == null) && (!hadError());
    }

    /**
     * Used to inject an error condition into the command.
     * This will release any waiting command requests.
     * 
     * @param reasonCode the reason that the request has completed with error
     */
    public final synchronized void setErrorCode(ConnectionException reasonCode) {
        this.errorCode = reasonCode;
        // An error replaces any earlier response, so the error becomes the only outcome.
        this.response = null;
        // Wakes every thread blocked in waitForResp.
        this.notifyAll();
    }

    public synchronized boolean hadError() {
        return errorCode != null;
    }

    public final synchronized ConnectionException getErrorCode() {
        return errorCode;
    }

    /**
     * Signal the completion of this command with a successful response.
     */
    public final synchronized boolean completeCommand(R response) {
        // A null response is refused, so null never counts as completion. A success clears any
        // earlier error.
        if (response != null) {
            errorCode = null;
            this.response = response;
            this.notifyAll();
            return true;
        }

        return false;
    }

    /**
     * Wait for at most waitTimeMS the command response to arrive.
     */
    public synchronized boolean waitForResp(final long waitTimeMS) throws InterruptedException {
        // Waits at most once. A timeout or a spurious wakeup both fall through to the recheck. The
        // guard matters because wait(0) would block until notified. Returns true once either
        // outcome is set.
        if ((waitTimeMS > 0) && isCommandWaiting()) {
            this.wait(waitTimeMS);
        }

        return !isCommandWaiting();
    }

    /**
     * Get the response, once available.
     * When this method returns null, use {@link #getErrorCode()} for
     * information about why the command failed.
     */
    public synchronized R getResponse() {
        return response;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CommandRequestHolder)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        CommandRequestHolder<R> other = (CommandRequestHolder<R>) obj;
        // Two holders with the same cmdID are equal whatever their state or start time.
        return this.cmdID == other.cmdID;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(cmdID).hashCode();
    }

    @Override
    public String toString() {
        return Long.valueOf(cmdID).toString();
    }
}
