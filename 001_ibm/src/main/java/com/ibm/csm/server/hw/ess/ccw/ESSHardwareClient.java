package com.ibm.csm.server.hw.ess.ccw;

public class ESSHardwareClient extends com.ibm.csm.server.hw.HardwareClient
{
}
