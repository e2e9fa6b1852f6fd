/*
 * Envelope that pairs one request with a RequestID holding the client ID, under the JSON keys
 * "request" and "requestID".
 */
package com.caldavex.requests;

import FendeTix.KSNetObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestContainer extends KSNetObject
{
	@Expose
	@SerializedName("request")
	public BaseRequest m_request;

	@Expose
	@SerializedName("requestID")
	public RequestID m_requestID;

	public RequestContainer()
	{
		super("container");
	}

}
