package com.ibm.csm.common.connections;

public abstract class ConnectionDescriptor implements java.io.Serializable {
}
