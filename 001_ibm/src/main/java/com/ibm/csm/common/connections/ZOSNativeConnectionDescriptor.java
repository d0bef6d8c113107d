package com.ibm.csm.common.connections;

public class ZOSNativeConnectionDescriptor extends ZOSConnectionDescriptor {
}
