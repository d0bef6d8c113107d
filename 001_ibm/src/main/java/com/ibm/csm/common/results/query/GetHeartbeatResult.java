package com.ibm.csm.common.results.query;

public class GetHeartbeatResult
{
}
