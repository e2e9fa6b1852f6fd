/*
 * Common base for requests: each subclass passes its request name, which goes to the superclass
 * constructor and is also serialized under "baseRequest".
 */
package com.caldavex.requests;

import FendeTix.KSNetObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseRequest extends KSNetObject
{

	@Expose
	@SerializedName("baseRequest")
	protected String requestName;
	
	public BaseRequest()
	{
		// Uses an empty name rather than null, so the key is still written to the JSON.
		setRequestName("");
	}
	
	public BaseRequest(String requestName)
	{
		super(requestName);
		setRequestName(requestName);
	}
		
	private void setRequestName(String requestName)
	{
		this.requestName = requestName;
	}
	
	public final String getRequestName()
	{
		return requestName;
	}
}
