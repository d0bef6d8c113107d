package com.ibm.csm.common.hw.base.svc;

public class SVCRemoteCopyConsistencyGroup {
}
