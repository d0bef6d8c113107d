package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;

/**
 * Reason codes for XRC failures as a result of establish operations
 */
public enum MasterFailureState {
    UNKNOWN(-1),
    NOT_APPLICABLE(0),
    PAUSE_TERMINATE_ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IN_PROGRESS(1),
    START_RESUME_ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IN_PROGRESS(2),
    ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IS_BETWEEN_CONSISTENCY_GROUP_FORMATIONS(3),
    XDC_START_INCREMENT_IN_PROGRESS(4),
    XDC_RUN_IN_PROGRESS(5),
    DRAIN_IN_PROGRESS(6),
    DSO_ESTABLISH_FLASHCOPY_WITH_REVERTIBLE_IN_PROGRESS(7),
    DSO_ESTABLISH_FLASHCOPY_WITH_COMMIT_IN_PROGRESS(8),
    XDC_INCREMENT_COMPLETE_IN_PROGRESS(9),
    DSO_WITHDRAW_FLASHCOPY_WITH_REVERT_IN_PROGRESS(10),
    ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IS_PAUSED(11),
    ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IS_PERFORMING_POST_CONSISTENCY_GROUP_TASKS(12),
    ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IS_FATAL(13),
    ASYNCHRONOUS_PEER_TO_PEER_REMOTE_COPY_IS_COMPLETING_ERROR_RECOVERY(14);

    /**
     * The HW specific code associated with a MasterFailureState entry
     */
    private final int hwCode;

    /**
     * Constructs an entry for the enum
     * @param hwCode the HW specific code associated with a MasterFailureState entry
     */
    private MasterFailureState(int hwCode) {
        this.hwCode = hwCode;
    }

    /**
     * Converts an integer code into the corresponding entry
     * @param value integer code
     * @return entry for the code
     */
    public static MasterFailureState fromInt(int value) {
        // Linear scan of every entry; hwCode values must stay unique because the first match wins.
        for (MasterFailureState state : values()) {
            if (state.hwCode == value) {
                return state;
            }
        }
        // Codes with no entry are logged and mapped to UNKNOWN. Passing -1 also yields UNKNOWN,
        // but it matches in the loop and is not logged.
        HWLog.log.info(MasterFailureState.class.getName(), "fromInt", "Unexpected Value: " + value);
        return UNKNOWN;
    }

}
