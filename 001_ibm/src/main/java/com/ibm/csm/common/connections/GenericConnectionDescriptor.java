package com.ibm.csm.common.connections;

public class GenericConnectionDescriptor extends ConnectionDescriptor {
}
