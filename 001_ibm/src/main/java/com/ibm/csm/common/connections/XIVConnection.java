package com.ibm.csm.common.connections;

public class XIVConnection extends ConnectionDescriptor {
}
