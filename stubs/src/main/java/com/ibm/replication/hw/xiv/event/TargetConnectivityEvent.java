/*
 * Stand-in for the XIV client API (a device client library): the connectivity of the system to a remote target changed.
 */
package com.ibm.replication.hw.xiv.event;


public class TargetConnectivityEvent extends Event {
	/** The remote target. */
	public static class Target {
		private final String name;

		public Target(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final Target target;

	public TargetConnectivityEvent(String boxSerialNumber, String targetName) {
		super(boxSerialNumber, null);
		this.target = new Target(targetName);
	}

	public Target getTarget() {
		return target;
	}
}
