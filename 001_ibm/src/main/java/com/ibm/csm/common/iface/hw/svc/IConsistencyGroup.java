package com.ibm.csm.common.iface.hw.svc;

public interface IConsistencyGroup {
}
