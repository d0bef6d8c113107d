package com.ibm.csm.server.progress;

public abstract class ProgressCalculator {
}
