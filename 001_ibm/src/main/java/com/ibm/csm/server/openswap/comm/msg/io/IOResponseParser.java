/*
 * Declares a class that implements ProtocolConstants and adds no members of its own.
 */
package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.comm.ProtocolConstants;

public class IOResponseParser implements ProtocolConstants {
}
