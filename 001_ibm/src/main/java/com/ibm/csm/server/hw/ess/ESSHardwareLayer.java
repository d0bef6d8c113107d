package com.ibm.csm.server.hw.ess;

public class ESSHardwareLayer extends com.ibm.csm.server.hw.HardwareLayer
{
}
