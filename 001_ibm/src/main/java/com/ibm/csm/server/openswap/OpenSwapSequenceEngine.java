package com.ibm.csm.server.openswap;

public class OpenSwapSequenceEngine {
}
