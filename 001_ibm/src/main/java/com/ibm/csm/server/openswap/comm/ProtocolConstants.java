/*
 * Protocol version stamped into headers, plus the tag and separators used in packet body text.
 */
package com.ibm.csm.server.openswap.comm;

public interface ProtocolConstants {
    public static final int OPENSWAP_PROTOCOL_V_1 = 0x01;
    public static final String SESSION_TAG = "_SESSION_=";
    public static final String FIELD_SEPARATOR = "\t";
    public static final String LINE_SEPARATOR = "\n";
}
