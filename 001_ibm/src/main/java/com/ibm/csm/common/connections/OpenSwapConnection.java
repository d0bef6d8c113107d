package com.ibm.csm.common.connections;

public class OpenSwapConnection extends ConnectionDescriptor {
}
