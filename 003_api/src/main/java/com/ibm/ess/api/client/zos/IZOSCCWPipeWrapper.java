/*
 * Sends a command code and a byte buffer to the z/OS CCW pipe and returns an int result.
 */
package com.ibm.ess.api.client.zos;

public interface IZOSCCWPipeWrapper {

	public int sendzOSCommand(final int zCommand, final int bufLen, final byte[] zBuf);
	
	public int sendzOSCommand(final int zCommand, final int bufLen, final int inputLen,  final byte[] zBuf);
	
}
