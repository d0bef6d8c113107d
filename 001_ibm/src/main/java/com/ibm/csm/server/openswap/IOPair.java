/*
 * A pair that carries an error flag, which stays false until setHasError sets it.
 */
package com.ibm.csm.server.openswap;

public class IOPair extends Pair {

	private boolean error = false;

	public IOPair(String source, String target) {
		super(source, target);
	}

	public boolean hasError() {
		return error;
	}

	public void setHasError(boolean error) {
		this.error = error;
	}

}
