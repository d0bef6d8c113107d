/*
 * Immutable apart from the target array, which is stored and returned without a copy. toString
 * lists source, status and each target in lowercase hex. Example: port 16, status 0 and targets
 * {1, 32} give FibrePort:src=0x10:status=0x0:tgts=0x1,0x20; an empty array leaves tgts= empty.
 */
package com.ibm.ess.api.query.result;

/**
 * One source fibre port of a port query: the port, its status and the target ports it can reach.
 */
public final class FibrePort {

	private final int sourcePort;
	private final int sourcePortStatus;
	private final int[] targetPorts;

	public FibrePort(int sourcePort, int sourcePortStatus, int[] targetPorts) {
		this.sourcePort = sourcePort;
		this.sourcePortStatus = sourcePortStatus;
		this.targetPorts = targetPorts;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public int getSourcePortStatus() {
		return sourcePortStatus;
	}

	public int[] getTargetPorts() {
		return targetPorts;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("FibrePort:src=0x").append(Integer.toHexString(sourcePort))
				.append(":status=0x").append(Integer.toHexString(sourcePortStatus)).append(":tgts=");
		for (int i = 0; i < targetPorts.length; i++) {
			buf.append(i > 0 ? "," : "").append("0x").append(Integer.toHexString(targetPorts[i]));
		}
		return buf.toString();
	}
}
