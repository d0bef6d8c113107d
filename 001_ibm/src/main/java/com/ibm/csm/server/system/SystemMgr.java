package com.ibm.csm.server.system;

public class SystemMgr {
}
