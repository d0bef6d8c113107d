package com.ibm.csm.server.openswap.comm.msg;

/**
 * Response code returned by either agent
 */
public enum ResponseCode {
	Success,
	IncompatibleProtocolVersion,
	CheckPairs,
	SessionNotFound,
	InternalError,
	MaximumNumberOfSessionsConfigured,
	InternalErrorDirectionNotUpdated,
	ConnectionError,
	Timeout,
	/**
	 * Unknown is the default passed in when reading a SetHSConfig response code.
	 */
	Unknown;
}
