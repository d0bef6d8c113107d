/*
 * Holds copy-state codes as int constants; apart from 0, each value is a distinct single bit, so
 * no two codes share a bit.
 */
package com.ibm.ess.api.client.essni;

public interface NIPPRCStateWrapper
{
	public static final int STATE_NOT_PART_OF_REMOTE_COPY_PAIR = 0;
	public static final int STATE_FULL_DUPLEX = 1;
	public static final int STATE_COPY_PENDING= 2;
	public static final int STATE_SUSPENDED = 4;  
	public static final int STATE_SECONDARY_FULL_DUPLEX = 8;
	public static final int STATE_SECONDARY_COPY_PENDING = 16;
	public static final int STATE_SECONDARY_SUSPENDED = 32;
}
