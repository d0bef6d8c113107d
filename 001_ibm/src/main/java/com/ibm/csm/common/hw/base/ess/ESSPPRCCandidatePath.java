/*
 * Immutable pair of a source port number and a target port number.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * A pair of ports over which a PPRC path between two LSSs can be established.
 */
public class ESSPPRCCandidatePath implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int sourcePort;
	private final int targetPort;

	public ESSPPRCCandidatePath(int sourcePort, int targetPort)
	{
		this.sourcePort = sourcePort;
		this.targetPort = targetPort;
	}

	public int getSourcePort()
	{
		return sourcePort;
	}

	public int getTargetPort()
	{
		return targetPort;
	}

	@Override
	public String toString()
	{
		// Ports print in lowercase hex without padding; for example, source 10 and target 255 give
		// 0xa->0xff.
		return "0x" + Integer.toHexString(sourcePort) + "->0x" + Integer.toHexString(targetPort);
	}
}
