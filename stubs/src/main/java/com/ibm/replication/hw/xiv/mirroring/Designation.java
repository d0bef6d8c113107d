/*
 * Stand-in for the XIV client API (a device client library): the designation of one peer of a mirror, the side it is meant to copy from.
 */
package com.ibm.replication.hw.xiv.mirroring;


public enum Designation {
	Primary, Secondary
}
