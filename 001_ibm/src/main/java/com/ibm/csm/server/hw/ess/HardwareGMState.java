/*
 * Maps the integer state codes reported by the hardware for a Global Mirror master onto named
 * constants, with UNKNOWN as the fallback.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;

public enum HardwareGMState {

    NOT_USED(0), RUNNING(1), PAUSED(2), FATAL(3), PAUSE_IN_PROGRESS(4), NOT_OWNED_BY_CLUSTER(
	    5), ASYNC_RECOVER_IN_PROGRESS(6), UNKNOWN(-1);

    private final int hwCode;

    HardwareGMState(final int hwCode) {
	this.hwCode = hwCode;
    }

    /**
     * Scans every constant in turn. A code with no match is logged and mapped to UNKNOWN. Passing
     * -1 matches UNKNOWN directly, with no log entry.
     */
    public static HardwareGMState fromInt(final int hwCode) {
	for (final HardwareGMState value : values()) {
	    if (value.hwCode == hwCode) {
		return value;
	    }
	}

	HWLog.log.info(HardwareGMState.class.getName(), "fromInt",
		"Unexpected Value: " + hwCode);
	return UNKNOWN;
    }
}
