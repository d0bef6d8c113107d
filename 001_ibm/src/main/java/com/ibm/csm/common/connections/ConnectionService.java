package com.ibm.csm.common.connections;

public interface ConnectionService {
}
