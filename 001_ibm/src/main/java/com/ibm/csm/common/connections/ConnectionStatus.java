package com.ibm.csm.common.connections;

public enum ConnectionStatus {
}
