package com.ibm.csm.server.hw.ess.db;

public interface DBConstants
{
}
