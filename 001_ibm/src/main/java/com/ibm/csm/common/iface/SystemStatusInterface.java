package com.ibm.csm.common.iface;

/**
 * The system status component a client can ask the server for by name. Clients call no methods
 * on it yet.
 */
public interface SystemStatusInterface
{
}
