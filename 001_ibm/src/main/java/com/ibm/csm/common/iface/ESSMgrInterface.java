package com.ibm.csm.common.iface;

public interface ESSMgrInterface {
}
