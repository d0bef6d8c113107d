package com.ibm.csm.common.connections;

public class ZOSIPConnectionDescriptor extends ZOSConnectionDescriptor {
}
