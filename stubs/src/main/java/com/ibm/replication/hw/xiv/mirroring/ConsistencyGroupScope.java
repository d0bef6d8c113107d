/*
 * Stand-in for the XIV client API (a device client library): names the mirror of a consistency group.
 */
package com.ibm.replication.hw.xiv.mirroring;


public class ConsistencyGroupScope extends MirrorScope {
	public ConsistencyGroupScope(String cgName) {
		super(cgName);
	}

	@Override
	public String getTag() {
		return "cg";
	}

	@Override
	MirrorObject getMirrorObject() {
		return MirrorObject.CG;
	}
}
