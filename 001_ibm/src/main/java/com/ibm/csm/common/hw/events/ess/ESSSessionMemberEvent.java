package com.ibm.csm.common.hw.events.ess;

public class ESSSessionMemberEvent {
}
