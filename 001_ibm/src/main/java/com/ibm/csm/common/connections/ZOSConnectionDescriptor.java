package com.ibm.csm.common.connections;

public abstract class ZOSConnectionDescriptor extends ConnectionDescriptor {
}
