/*
 * Marker type for a configuration of pairs; declares no members.
 */
package com.ibm.csm.server.openswap;

public interface Configuration<P extends Pair> {
	
}
