/*
 * Stand-in for the XIV client API (a device client library): what a mirror mirrors.
 */
package com.ibm.replication.hw.xiv.mirroring;


public enum MirrorObject {
	Volume, CG
}
