package com.ibm.csm.server.hw.svc.cli;

public class SVCCLIHardwareClient extends com.ibm.csm.server.hw.HardwareClient
{
}
