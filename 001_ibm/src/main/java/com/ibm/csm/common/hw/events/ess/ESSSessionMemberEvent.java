/*
 * Reuses the consistency group event to carry an ESS session member. The member is stored as the
 * base group and cast back when it is read, and an integer member state sits alongside it.
 */
package com.ibm.csm.common.hw.events.ess;

import com.ibm.csm.common.hw.base.ess.ESSSessionMember;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;

/**
 * A volume joined, is joining or left a Global Mirror session on an ESS LSS. The event type is
 * the state of the member (72 join pending, 73 joined, 75 removed ...).
 */
public class ESSSessionMemberEvent extends ConsistencyGroupEvent
{
	private static final long serialVersionUID = 1L;

	private final int eventType;

	public ESSSessionMemberEvent(int eventType, ESSSessionMember sessionMember)
	{
		super(sessionMember);
		// The state code is stored unchecked; only the codes in the class comment are described.
		this.eventType = eventType;
	}

	public int getEventType()
	{
		return eventType;
	}

	public ESSSessionMember getSessionMember()
	{
		// The cast holds because the constructor accepts only an ESSSessionMember.
		return (ESSSessionMember) getConsistencyGroup();
	}

	@Override
	public String toString()
	{
		return "ESSSessionMemberEvent[type=" + eventType + ", " + getConsistencyGroup() + "]";
	}
}
