package com.ibm.storage.csm.system;

/**
 * The names the request handlers share for the session request parameters.
 */
public interface SessionConstants
{
}
