package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

///////////////////////////////////////////////////////////////////////////
//Description:	This class will capture the attributes of an PST Transfer  //
///////////////////////////////////////////////////////////////////////////

public class PSTCopierSourceData {
    //////////////////////
    //Instance Variables//
    //////////////////////
    private String boxID = null; //id of the box
    private String connectionStatus = null; //this is the status of the entire connection (ie. Connecting, Connected, etc.)
    private int numTargets = 0; //the total number of targets that are intended to be connected
    private int numTargetsFailed = 0; //this is the number out of the numTargets that failed for the latest transfer
    private boolean pstEnabled = false; //is this pst copier enabled
    private boolean pstCapable = false; //is this pst copier capable (configured and intended for use)
    private Collection<PSTCopierXferResult> targetResults = null; //results from the latest PST transfer, if any
    private String connectionStatusMessageID = null; //this is the message id of the box
    private String[] connMessageInserts;

    //////////////////////
    //PST Status Strings//
    //////////////////////
    public static final String PST_STATUS_CONNECTED = "Connected";
    public static final String PST_STATUS_CONNECTING = "Connecting";
    public static final String PST_STATUS_DISCONNECTED = "Disconnected";
    public static final String PST_STATUS_INACTIVE = "Inactive";
    public static final String PST_STATUS_UNKNOWN = "Unknown";

    public PSTCopierSourceData(String boxID, boolean pstCapable, boolean pstEnabled, String connectionStatus,
                               int numTargets, String connStatusMsgID, String[] connMsgInserts) {
        // Passes null results, which the full constructor turns into an empty list, so
        // numTargetsFailed starts at 0.
        this(boxID, pstCapable, pstEnabled, connectionStatus, numTargets, null, connStatusMsgID, connMsgInserts);
    }

    public PSTCopierSourceData(String boxID, boolean pstCapable, boolean pstEnabled, String connectionStatus,
                               int numTargets, Collection<PSTCopierXferResult> targetResults, String connStatusMsgID,
                               String[] connMsgInserts) {
        this.boxID = boxID;
        this.pstCapable = pstCapable;
        this.pstEnabled = pstEnabled;
        this.connectionStatus = connectionStatus;
        this.numTargets = numTargets;

        // Replacing null with an empty list keeps getTargetResults non-null after construction and
        // lets the count below iterate.
        this.targetResults = (targetResults == null) ? new ArrayList<PSTCopierXferResult>() : targetResults;
        // Must follow the assignment above, since it counts this.targetResults rather than the
        // parameter.
        this.numTargetsFailed = setFailedTargets(this.targetResults);

        this.connectionStatusMessageID = connStatusMsgID;
        this.connMessageInserts = connMsgInserts;
    }

    public String getConnectionStatusMessageID() {
        return this.connectionStatusMessageID;
    }

    public void setConnectionStatusMessageID(String newMessageID) {
        this.connectionStatusMessageID = newMessageID;
    }

    public String[] getConnectionStatusMessageInserts() {
        return this.connMessageInserts;
    }

    public void setConnectionStatusMessageInserts(String[] newMessageInserts) {
        this.connMessageInserts = newMessageInserts;
    }

    public boolean getPstCapable() {
        return this.pstCapable;
    }

    public boolean getPstEnabled() {
        return this.pstEnabled;
    }

    public String getConnectionStatus() {
        return this.connectionStatus;
    }

    public int getNumTargets() {
        return this.numTargets;
    }

    public int getNumTargetsFailed() {
        return this.numTargetsFailed;
    }

    public void setPstCapable(boolean isCapable) {
        this.pstCapable = isCapable;
    }

    public void setPstEnabled(boolean isEnabled) {
        this.pstEnabled = isEnabled;
    }

    public void setConnectionStatus(String newStatus) {
        this.connectionStatus = newStatus;
    }

    public void setNumTargets(int newTargets) {
        this.numTargets = newTargets;
    }

    /**
     * Return the results from the last transfer to the PST.
     * If no setNewTargetResults() was called this will return an empty list (not null)
     * @return the last results. An empty list if no transfer yet
     */
    public Collection<PSTCopierXferResult> getTargetResults() {
        return this.targetResults;
    }

    /**
     * Set the new results from the transfer and update the numTargetsFailed
     * @param newTargetResults collection of results from a transfer
     */
    public void setNewTargetResults(Collection<PSTCopierXferResult> newTargetResults) {
        // Unlike the constructor, null is not replaced here, and the for-each in setFailedTargets
        // would throw NullPointerException. The collection is stored as given, not copied.
        this.targetResults = newTargetResults;
        this.numTargetsFailed = setFailedTargets(newTargetResults);
    }

    /**
     * Only computes the count, which the caller stores. Null entries are skipped. Example: results
     * [error, ok, null, error] give 2.
     */
    private int setFailedTargets(Collection<PSTCopierXferResult> newTargetResults) {
        int failedSinceLastTransfer = 0;
        for (PSTCopierXferResult result : newTargetResults) {
            if (result != null) {
                if (result.getCmdResult().isError()) {
                    failedSinceLastTransfer++;
                }
            }
        }

        return failedSinceLastTransfer;
    }

    /**
     * Resets the transfer state to Inactive with no targets. boxID, pstCapable and pstEnabled are
     * left unchanged, and the message ID becomes an empty string rather than null.
     */
    public void clearData() {
        this.connectionStatus = PST_STATUS_INACTIVE;
        this.numTargets = 0;
        this.numTargetsFailed = 0;
        this.connectionStatusMessageID = "";
        // Collections.emptyList() is immutable, so after clearing, adding to the collection from
        // getTargetResults throws UnsupportedOperationException.
        this.targetResults = Collections.emptyList();
        this.connMessageInserts = new String[0];
    }
}
