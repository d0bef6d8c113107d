package com.ibm.csm.server.progress;

public class RemoteCopyProgressCalculator {
}
