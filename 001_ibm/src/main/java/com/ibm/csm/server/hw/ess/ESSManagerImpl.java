package com.ibm.csm.server.hw.ess;

public class ESSManagerImpl
{
}
