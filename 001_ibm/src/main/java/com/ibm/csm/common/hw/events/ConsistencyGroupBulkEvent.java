package com.ibm.csm.common.hw.events;

public class ConsistencyGroupBulkEvent {
}
