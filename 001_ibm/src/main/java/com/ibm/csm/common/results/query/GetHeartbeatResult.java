/*
 * Reports the heartbeat setting, fixed at construction, and adds it to the base JSON map under the
 * key "heartbeat" as a boolean.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.Map;

/**
 * Whether the server keeps the ESS/DS heartbeat enabled.
 */
public class GetHeartbeatResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final boolean heartbeat_setting;

	public GetHeartbeatResult(String msgKey, String[] inserts, boolean heartbeat_setting)
	{
		super(msgKey, inserts);
		this.heartbeat_setting = heartbeat_setting;
	}

	public boolean getHeartbeat_setting()
	{
		return heartbeat_setting;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// Added after the base fields, so it would replace any base entry that used the same key.
		map.put("heartbeat", heartbeat_setting);
		return map;
	}
}
