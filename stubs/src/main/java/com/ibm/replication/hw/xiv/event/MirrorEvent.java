/*
 * Stand-in for the XIV client API (a device client library): a mirror changed; the status is the mirror as the reporting system sees it.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

public class MirrorEvent extends Event {
	private final MirrorStatus mirror;

	public MirrorEvent(String boxSerialNumber, ChangeType changeType, MirrorStatus mirror) {
		super(boxSerialNumber, changeType);
		this.mirror = mirror;
	}

	public MirrorStatus getMirror() {
		return mirror;
	}
}
