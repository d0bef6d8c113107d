package com.ibm.csm.common.iface.hw.xiv;

public interface IConsistencyGroup {
}
