/*
 * A CmdResult that returns log messages in one of three shapes, chosen by constructor. queryEvents
 * is never null, so buildJSONMap can loop over it without checks.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer to a console log query: either one parent message with its children, or a list of
 * recent parent messages.
 */
public class LogEventBundle extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final LogEvent parentEvent;
	private final LogEvent[] queryEvents;

	/** A failed query. */
	public LogEventBundle(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
		this.parentEvent = null;
		// A failed query carries no events, so the JSON events list is empty.
		this.queryEvents = new LogEvent[0];
	}

	/** One parent message; its children are set on it. */
	public LogEventBundle(LogEvent parentEvent)
	{
		super();
		this.parentEvent = parentEvent;
		// The single parent is also placed in queryEvents, so buildJSONMap writes it, with its
		// children, as the only entry.
		this.queryEvents = (parentEvent == null) ? new LogEvent[0] : new LogEvent[] { parentEvent };
	}

	/** The parent messages a query found. */
	public LogEventBundle(LogEvent[] queryEvents)
	{
		super();
		this.parentEvent = null;
		this.queryEvents = (queryEvents == null) ? new LogEvent[0] : queryEvents;
	}

	public LogEvent getParentEvent() { return parentEvent; }
	public LogEvent[] getQueryEvents() { return queryEvents; }

	@Override
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		// Each event's map gets a children list built from getChildren. The children's own
		// children are not included, so the JSON is at most two levels deep.
		for (LogEvent e : queryEvents) {
			Map<String, Object> em = e.buildJSONMap();
			List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
			for (LogEvent c : e.getChildren()) {
				children.add(c.buildJSONMap());
			}
			em.put("children", children);
			events.add(em);
		}
		map.put("events", events);
		return map;
	}
}
