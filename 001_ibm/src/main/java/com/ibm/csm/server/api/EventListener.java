package com.ibm.csm.server.api;

public class EventListener {
}
