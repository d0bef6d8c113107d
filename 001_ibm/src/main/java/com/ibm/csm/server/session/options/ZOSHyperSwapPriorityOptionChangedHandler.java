package com.ibm.csm.server.session.options;

public class ZOSHyperSwapPriorityOptionChangedHandler {
}
