package com.ibm.csm.server.session.statesmgr;

public interface SessionStateManager {
}
