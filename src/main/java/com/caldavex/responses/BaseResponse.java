/*
 * Base for responses: holds an error code and a message, and converts to and from JSON with a new
 * Gson instance on each call.
 */
package com.caldavex.responses;

import FendeTix.KSNetObject;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;

public class BaseResponse extends KSNetObject {

	@Expose
	@SerializedName("errorCode")
	private long errorCode;

	@Expose
	@SerializedName("message")
	private String message;

	
	public BaseResponse() {
		
	}
	
	public BaseResponse(String requestName) 
	{
		super(requestName);
	}
	
	public final void setError(long errorCode) 
	{
		this.errorCode = errorCode;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static BaseResponse constructFromJson(String json) {
		Gson gson = new Gson();
		// Always builds a plain BaseResponse, so keys that belong only to subclasses are not kept.
		BaseResponse res = gson.fromJson(json, BaseResponse.class);
		
		return res;
		
		
	}
	public static BaseResponse constructFromJson(Reader reader) {
		Gson gson = new Gson();
		BaseResponse res = gson.fromJson(reader, BaseResponse.class);
		
		return res;
		
		
	}
	
	
}
