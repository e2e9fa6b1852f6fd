/*
 * Response "playRequestResponse" carrying the opponent count and player ID in public fields, under
 * the same keys "opponents" and "id" as the request.
 */
package com.caldavex.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RandomPlayResponse extends BaseResponse
{

	@Expose
	@SerializedName("opponents")
	public long m_opponentsNum;
	
	@Expose
	@SerializedName("id")
	public String m_playerID;
	
	
	public RandomPlayResponse()
	{
		super("playRequestResponse");
	}
		
}
