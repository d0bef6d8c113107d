/*
 * Stand-in for the XIV client API (a device client library): names the mirror of a volume.
 */
package com.ibm.replication.hw.xiv.mirroring;


public class VolumeScope extends MirrorScope {
	public VolumeScope(String volumeName) {
		super(volumeName);
	}

	@Override
	public String getTag() {
		return "vol";
	}

	@Override
	MirrorObject getMirrorObject() {
		return MirrorObject.Volume;
	}
}
