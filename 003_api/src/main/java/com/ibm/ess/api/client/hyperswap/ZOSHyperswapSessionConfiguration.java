/*
 * Holds one configuration request for a z/OS host, together with the pairs and SSID map that
 * produced it, as references fixed at construction. The return code stays 0 until a sender records
 * one; only the buffer and the return code change afterwards.
 */
package com.ibm.ess.api.client.hyperswap;

import java.util.List;
import java.util.Map;

/**
 * A HyperSwap configuration as it is sent to z/OS: the request buffer built by the HyperSwap
 * manager, the pairs and the SSID map it was built from, and the return code of the request once
 * it was sent. The pipe may write its reply into the buffer, so the handler stores the buffer
 * back after the send.
 */
public class ZOSHyperswapSessionConfiguration {

	/**
	 * Not final, because the setter may swap in the buffer holding the reply; read it through the
	 * getter after a send.
	 */
	private byte[] outputBuffer;
	private final List<?> pairs;
	private final Map<?, ?> ssids;
	private int returnCode = 0;

	/**
	 * @param outputBuffer the request buffer
	 * @param pairs the pairs in the order of the swap array, or null when the request has none
	 * @param ssids the SSID pairs with their pairs, in the order of the SSID array
	 */
	public ZOSHyperswapSessionConfiguration(byte[] outputBuffer, List<?> pairs, Map<?, ?> ssids) {
		this.outputBuffer = outputBuffer;
		this.pairs = pairs;
		this.ssids = ssids;
	}

	public byte[] getOutputBuffer() {
		return outputBuffer;
	}

	public void setOutputBuffer(byte[] outputBuffer) {
		this.outputBuffer = outputBuffer;
	}

	public List<?> getPairs() {
		return pairs;
	}

	public Map<?, ?> getSsids() {
		return ssids;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
