/*
 * Stand-in for the XIV client API (a device client library): names the mirror of a volume or of a consistency group.
 */
package com.ibm.replication.hw.xiv.mirroring;


public abstract class MirrorScope {
	private final String name;

	protected MirrorScope(String name) {
		this.name = name;
	}

	/** @return the name of the mirrored volume or consistency group on the local system */
	public String getName() {
		return name;
	}

	/** @return vol or cg, as the command parameter is named */
	public abstract String getTag();

	abstract MirrorObject getMirrorObject();

	@Override
	public String toString() {
		return getTag() + "=" + name;
	}
}
