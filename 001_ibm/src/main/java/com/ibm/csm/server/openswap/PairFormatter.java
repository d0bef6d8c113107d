package com.ibm.csm.server.openswap;

/**
 * formatPair accepts any Pair, while readPair returns the narrower type P.
 */
public interface PairFormatter<P extends Pair> {

	/**
	 * Convert the given Pair to its String representation
	 * @param pair the pair to format
	 * @return the String representation of the pair
	 */
	public String formatPair(Pair pair);
	
	/**
	 * Read a pair from its String representation
	 * @param str the String representation of a pair
	 * @return the pair
	 */
	public P readPair(String str);
}
