/*
 * Collects, for one volume ID, the overviews of the sessions that hold the volume and the role it
 * has in each, and renders them as JSON.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sessions that hold a volume, each with the role the volume has in it.
 */
public class SessionVolumeMapResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final String volumeID;
	private final List<SessionOverview> sessions = new ArrayList<SessionOverview>();
	/**
	 * Kept parallel to sessions: entry i of roles belongs to entry i of sessions, and addSession
	 * preserves this by adding to both.
	 */
	private final List<String> roles = new ArrayList<String>();

	public SessionVolumeMapResult(String msgKey, String[] inserts, String volumeID)
	{
		super(msgKey, inserts);
		this.volumeID = volumeID;
	}

	/**
	 * Records a session that holds the volume, and the role of the volume in it.
	 */
	public void addSession(SessionOverview session, String role)
	{
		sessions.add(session);
		roles.add(role);
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("volumeid", volumeID);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < sessions.size(); i++)
		{
			Map<String, Object> session = sessions.get(i).buildJSONMap();
			// Each session's own JSON map gets the extra key volumerole, taken from the same
			// index.
			session.put("volumerole", roles.get(i));
			list.add(session);
		}
		map.put("sessions", list);
		return map;
	}
}
