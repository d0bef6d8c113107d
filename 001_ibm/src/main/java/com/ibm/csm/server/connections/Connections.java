package com.ibm.csm.server.connections;

public class Connections {
}
