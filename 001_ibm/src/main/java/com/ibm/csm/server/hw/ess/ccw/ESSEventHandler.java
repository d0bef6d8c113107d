package com.ibm.csm.server.hw.ess.ccw;

public class ESSEventHandler
{
}
