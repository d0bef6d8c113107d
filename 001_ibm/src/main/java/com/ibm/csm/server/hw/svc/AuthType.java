/*
 * Authentication kinds; SVCDeviceParameters falls back to UNKNOWN when none is set.
 */
package com.ibm.csm.server.hw.svc;

public enum AuthType {
	KEY, PASSWORD, UNKNOWN;
}
