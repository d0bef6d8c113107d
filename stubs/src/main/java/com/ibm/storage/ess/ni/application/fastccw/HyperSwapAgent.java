/*
 * Device stand-in (outside program), part of ZOSHostAgent: the HyperSwap function of the z/OS host.
 */
package com.ibm.storage.ess.ni.application.fastccw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class HyperSwapAgent {

	private final ZOSHostAgent.Session session;
	/** Tokens of the held FC_HS_GET_RESULTS requests, oldest first. */
	private final List<byte[]> held = new ArrayList<byte[]>();

	HyperSwapAgent(ZOSHostAgent.Session session) {
		this.session = session;
	}

	/** Holds a results request (fc 199) until a HyperSwap request has an answer. */
	synchronized void hold(byte[] token) {
		held.add(token);
	}

	/**
	 * @return false for a function code that is not HyperSwap's
	 */
	boolean answer(int fc, byte[] token, byte[] input) throws IOException {
		return false;
	}
}
