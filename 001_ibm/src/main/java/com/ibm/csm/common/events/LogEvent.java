/*
 * A log message is immutable except for its children, which are set afterwards through
 * setChildren. buildJSONMap writes the scalar fields under short lower-case keys, and
 * LogEventBundle adds the children to that map.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

import java.util.Date;
import java.util.Map;

/**
 * A message of the console log, as it is posted when it is written and read back from the log
 * database. Child messages belong to a parent message; only parents are posted.
 */
public class LogEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final long id;
	private final long parentID;
	private final String msgID;
	private final int msgType;
	private final String[] inserts;
	private final Date timestamp;
	private final String user;
	private final String session;
	private final int numChildren;
	/**
	 * Starts empty, so getChildren never returns null; numChildren is a separate count and need
	 * not equal this array's length.
	 */
	private LogEvent[] children = new LogEvent[0];

	public LogEvent(long id, long parentID, String msgID, int msgType, String[] inserts, Date timestamp, String user,
			String session, int numChildren)
	{
		this.id = id;
		this.parentID = parentID;
		this.msgID = msgID;
		this.msgType = msgType;
		// Null inserts become an empty array; a given array is kept as it is, not copied.
		this.inserts = (inserts == null) ? new String[0] : inserts;
		this.timestamp = timestamp;
		this.user = user;
		this.session = session;
		this.numChildren = numChildren;
	}

	public long getId() { return id; }
	public long getParentID() { return parentID; }
	public String getMsgID() { return msgID; }
	public int getMsgType() { return msgType; }
	public String[] getInserts() { return inserts; }
	public Date getTimestamp() { return timestamp; }
	public String getUser() { return user; }
	public String getSession() { return session; }
	public int getNumChildren() { return numChildren; }
	public LogEvent[] getChildren() { return children; }
	/**
	 * A null argument resets the field to an empty array, which keeps getChildren non-null for
	 * LogEventBundle's JSON loop.
	 */
	public void setChildren(LogEvent[] children) { this.children = (children == null) ? new LogEvent[0] : children; }

	@Override
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("id", id);
		map.put("parentid", parentID);
		map.put("msg", msgID);
		map.put("msgtype", msgType);
		map.put("inserts", inserts);
		// The time is written as milliseconds since the epoch, or as null when no timestamp was
		// given; children are not added here.
		map.put("timestamp", timestamp == null ? null : timestamp.getTime());
		map.put("user", user);
		map.put("session", session);
		map.put("numchildren", numChildren);
		return map;
	}
}
