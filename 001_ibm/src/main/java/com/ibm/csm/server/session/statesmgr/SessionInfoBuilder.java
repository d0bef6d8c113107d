package com.ibm.csm.server.session.statesmgr;

public class SessionInfoBuilder {
}
