/*
 * Immutable event describing the state of the server pair; buildJSONMap exposes part of it to JSON
 * clients.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

import java.util.Map;

/**
 * Posted when the high availability state of the server pair changed.
 */
public class HaOverviewEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final boolean active;
	private final String localServerHostName;
	private final String remoteServerHostName;
	private final String haStatus;
	private final boolean statusChanged;
	private final boolean connError;

	/**
	 * @param active whether the local server is the active one
	 * @param haStatus the text of the HA state, for example "Synchronized"
	 * @param statusChanged whether the state differs from the one posted before
	 * @param connError whether the change came from a failed connection
	 */
	public HaOverviewEvent(boolean active, String localServerHostName, String remoteServerHostName, String haStatus,
			boolean statusChanged, boolean connError)
	{
		this.active = active;
		this.localServerHostName = localServerHostName;
		this.remoteServerHostName = remoteServerHostName;
		this.haStatus = haStatus;
		this.statusChanged = statusChanged;
		this.connError = connError;
	}

	public boolean isActive() { return active; }
	public String getLocalServerHostName() { return localServerHostName; }
	public String getRemoteServerHostName() { return remoteServerHostName; }
	public String getHaStatus() { return haStatus; }
	public boolean didStatusChange() { return statusChanged; }
	public boolean didConnError() { return connError; }

	@Override
	public Map<String, Object> buildJSONMap()
	{
		// Adds four keys to the base map: active, localserver, remoteserver and hastatus.
		// statusChanged and connError are left out, so JSON consumers never see them.
		Map<String, Object> map = super.buildJSONMap();
		map.put("active", active);
		map.put("localserver", localServerHostName);
		map.put("remoteserver", remoteServerHostName);
		map.put("hastatus", haStatus);
		return map;
	}
}
