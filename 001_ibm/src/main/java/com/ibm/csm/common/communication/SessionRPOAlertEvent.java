/*
 * Reports that a role pair's recovery point passed a threshold, giving the session, the role pair,
 * the threshold level and the severity.
 */
package com.ibm.csm.common.communication;

import java.util.Map;

/**
 * Posted when the recovery point of a role pair of a session passed a threshold. Event type 1 is
 * the severe threshold, any other the warning threshold.
 */
public class SessionRPOAlertEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	public static final int WARNING = 0;
	public static final int SEVERE = 1;

	private final String sessionName;
	private final String rolePairName;
	private final int eventType;
	private final int thresholdLevel;

	public SessionRPOAlertEvent(boolean severe, String sessionName, String rolePairName, int thresholdLevel)
	{
		this.sessionName = sessionName;
		this.rolePairName = rolePairName;
		// The boolean is stored as one of the int constants: severe true gives 1 and false gives
		// 0, and this constructor can produce no other value.
		this.eventType = severe ? SEVERE : WARNING;
		this.thresholdLevel = thresholdLevel;
	}

	public String getSessionName() { return sessionName; }
	public String getRolePairName() { return rolePairName; }
	public int getEventType() { return eventType; }
	public int getThresholdLevel() { return thresholdLevel; }

	@Override
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// The JSON map carries the severity as that int under the eventtype key.
		map.put("sessionname", sessionName);
		map.put("rolepair", rolePairName);
		map.put("eventtype", eventType);
		map.put("threshold", thresholdLevel);
		return map;
	}
}
