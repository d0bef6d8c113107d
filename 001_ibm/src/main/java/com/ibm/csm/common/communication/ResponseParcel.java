/*
 * Returns a result to the client under the number of the request it answers. That number is set
 * through BaseParcel's second constructor, so no new number is drawn.
 */
package com.ibm.csm.common.communication;

import java.io.Serializable;

/**
 * The server's answer to a request, carrying the request's number and the returned value.
 */
public class ResponseParcel extends BaseParcel
{
	private static final long serialVersionUID = 1L;

	private final Serializable response;

	public ResponseParcel(long requestNumber, Serializable response)
	{
		super(requestNumber);
		this.response = response;
	}

	public Serializable getResponse()
	{
		return response;
	}
}
