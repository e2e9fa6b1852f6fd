/*
 * Response with no fields beyond the base error code and message.
 */
package com.caldavex.responses;

public class SimpleResponse extends BaseResponse
{
	

	public SimpleResponse()
	{
		super("simpleResponse");
	}
	
}
