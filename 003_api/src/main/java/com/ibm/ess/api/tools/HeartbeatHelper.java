/*
 * Works out heartbeat intervals from a freeze timeout given in seconds. The client interval is
 * fixed at 8000 ms whatever the argument; the server interval is whatever remains after the freeze
 * command runtime and the client heartbeat.
 */
package com.ibm.ess.api.tools;

public final class HeartbeatHelper
{
	public static final int DEFAULT_FREEZE_TIMEOUT_SECS = 120;
	public static final int MIN_SUPPORTED_FREEZE_TIMEOUT_SECS = 60;
	public static final int FREEZE_COMMAND_RUNTIME_SECS = 15;

    private static final double CLIENT_MODIFIER = 0.6;
    private static final int CLIENT_HEARTBEAT_MS = 8000;
    
	public static final int calcClientHeartbeatSecs(int freezeTimeoutSecs) {
		return (calcClientHeartbeatMs(freezeTimeoutSecs)/1000);
	}

	public static final int calcServerHeartbeatSecs(int freezeTimeoutSecs) {
		return (calcServerHeartbeatMs(freezeTimeoutSecs)/1000);
	}
	
	public static final int calcClientHeartbeatMs(int freezeTimeoutSecs) {
        return CLIENT_HEARTBEAT_MS;
	}

	public static final int calcServerHeartbeatMs(int freezeTimeoutSecs) {
        // For 120 s this gives (120 - 15 - 8) * 1000 = 97000 ms; for the 60 s minimum it gives
        // 37000 ms.
        return ((freezeTimeoutSecs - FREEZE_COMMAND_RUNTIME_SECS - (CLIENT_HEARTBEAT_MS/1000)) * 1000); 	
	}
}
