package com.ibm.csm.common.connections;

public class ConnectionStatusEvent extends com.ibm.csm.common.communication.CSMEvent {
}
