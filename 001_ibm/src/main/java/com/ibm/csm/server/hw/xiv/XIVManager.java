package com.ibm.csm.server.hw.xiv;

public class XIVManager
{
}
