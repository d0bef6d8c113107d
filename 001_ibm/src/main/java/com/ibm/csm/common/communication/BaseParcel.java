/*
 * Numbers each parcel so that requests and answers can be matched. The no-argument constructor
 * takes the next number from a static counter that starts at 1 in each JVM. Answers use the other
 * constructor to reuse the request's number instead.
 */
package com.ibm.csm.common.communication;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An object a client sends to the server over the client socket. Each request has a number, which
 * the answer carries back so the client can match them.
 */
public abstract class BaseParcel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final AtomicLong NEXT_REQUEST_NUMBER = new AtomicLong(1);

	private final long requestNumber;

	protected BaseParcel()
	{
		this(NEXT_REQUEST_NUMBER.getAndIncrement());
	}

	protected BaseParcel(long requestNumber)
	{
		this.requestNumber = requestNumber;
	}

	public long getRequestNumber()
	{
		return requestNumber;
	}

	/** @return a short description of the parcel for the trace */
	public String getTraceInfo()
	{
		return getClass().getSimpleName() + "#" + requestNumber;
	}
}
