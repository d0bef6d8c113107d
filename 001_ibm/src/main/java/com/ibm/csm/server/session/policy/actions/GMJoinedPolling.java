package com.ibm.csm.server.session.policy.actions;

public class GMJoinedPolling {
}
