package com.ibm.csm.common.connections;

public interface ConnectionStatusListener extends java.util.EventListener {
}
