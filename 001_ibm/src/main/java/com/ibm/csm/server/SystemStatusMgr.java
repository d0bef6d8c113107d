package com.ibm.csm.server;

import com.ibm.csm.common.iface.SystemStatusInterface;

/**
 * The system status component that CSM hands to clients asking for SystemStatusInterface.
 */
public class SystemStatusMgr implements SystemStatusInterface {
}
