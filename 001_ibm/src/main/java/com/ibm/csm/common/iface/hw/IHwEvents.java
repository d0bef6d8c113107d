package com.ibm.csm.common.iface.hw;

public interface IHwEvents {
}
