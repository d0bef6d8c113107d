package com.ibm.csm.server.hw.svc.db;

public interface DBConstants
{
}
