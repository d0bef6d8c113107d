/*
 * Describes this server's high availability state and its paired servers, and works out which HA
 * commands apply to each; buildJSONMap calls getCommands once per paired server so every server
 * entry carries its own command list, and an error from the HA manager is added only when one was
 * set.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The high availability status of this server: whether it is the active server, its HA port, the
 * other servers it is paired with and their connection states, and an error that the HA manager met.
 */
public class HAStatusResult extends CmdResult implements HAConstants
{
	private static final long serialVersionUID = 1L;

	private final boolean localActive;
	/**
	 * Never null: a null argument becomes an empty array, which buildJSONMap relies on when it
	 * walks the servers.
	 */
	private final HAServerInfo[] serverInfo;
	private final int localHAPort;
	private CmdResult errorInfo;

	public HAStatusResult(String msgKey, String[] inserts, boolean localActive, HAServerInfo[] serverInfo,
			int localHAPort)
	{
		super(msgKey, inserts);
		this.localActive = localActive;
		this.serverInfo = (serverInfo == null) ? new HAServerInfo[0] : serverInfo;
		this.localHAPort = localHAPort;
	}

	public boolean isLocalActive()
	{
		return localActive;
	}

	/**
	 * @return the servers this server is paired with
	 */
	public HAServerInfo[] getServerInfo()
	{
		return serverInfo;
	}

	public int getLocalHAPort()
	{
		return localHAPort;
	}

	/**
	 * @return the error the HA manager met, or null
	 */
	public CmdResult getErrorInfo()
	{
		return errorInfo;
	}

	public void setErrorInfo(CmdResult errorInfo)
	{
		this.errorInfo = errorInfo;
	}

	/**
	 * The HA commands this server can run towards the given paired server, or, when there is none
	 * (null), the commands that define one.
	 */
	public String[] getCommands(HAServerInfo server)
	{
		List<String> commands = new ArrayList<String>();
		// With no paired server, only the active server is offered commands to define one; a
		// standby with no partner gets an empty list.
		if (server == null)
		{
			if (localActive)
			{
				commands.add("Define Standby");
				commands.add("Set this Server as Standby");
			}
		}
		else
		{
			// With a partner, the active side may only remove it, while the standby may take over
			// or remove the active server; e.g. a standby whose partner is disconnected gets
			// Takeover, Remove Active and Reconnect.
			if (localActive)
			{
				commands.add("Remove Standby");
			}
			else
			{
				commands.add("Takeover");
				commands.add("Remove Active");
			}
			int state = server.getHaState();
			// Reconnect is offered in either role, but only in the two disconnected states from
			// HAConstants.
			if (state == HA_STATE_DISCONNECTED || state == HA_STATE_DISCONNECTED_CONSISTENT)
				commands.add("Reconnect");
		}
		return commands.toArray(new String[commands.size()]);
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("localactive", localActive);
		map.put("localhaport", localHAPort);
		List<Map<String, Object>> servers = new ArrayList<Map<String, Object>>();
		for (HAServerInfo info : serverInfo)
		{
			Map<String, Object> server = new HashMap<String, Object>();
			server.put("hostname", info.getServerHostName());
			server.put("ipaddress", info.getServerIpAddress());
			server.put("role", info.getServerRole());
			server.put("port", info.getServerPort());
			server.put("guihttpsport", info.getGuiHTTPSPort());
			server.put("state", info.getHaState());
			server.put("status", info.getHaStatus());
			server.put("commands", getCommands(info));
			servers.add(server);
		}
		map.put("servers", servers);
		if (errorInfo != null)
			map.put("error", errorInfo.buildJSONMap());
		return map;
	}

	@Override
	protected String additionalToString()
	{
		return "localActive=" + localActive + " haPort=" + localHAPort + " servers=" + java.util.Arrays.toString(serverInfo);
	}
}
