package com.ibm.csm.server.hw.ess.db;

public class ServerMappingHelper
{
}
