/*
 * Stand-in for the XIV client API (a device client library): the role of one peer of a mirror.
 */
package com.ibm.replication.hw.xiv.mirroring;


public enum Role {
	Master, Slave
}
