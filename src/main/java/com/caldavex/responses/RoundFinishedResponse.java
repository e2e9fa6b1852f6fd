/*
 * Response "roundFinishedResponse" holding an array of PlayerResult under "results"; setResults
 * stores the caller's array and getResults returns that same reference.
 */
package com.caldavex.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.caldavex.erezir.PlayerResult;

public class RoundFinishedResponse extends BaseResponse
{
	@Expose
	@SerializedName("results")
	private PlayerResult[] m_results;

	public RoundFinishedResponse()
	{
		super("roundFinishedResponse");
	}
	
	public PlayerResult[] getResults()
	{
		return m_results;
	}
	
	public void setResults(PlayerResult[] results)
	{
		m_results = results;
	}
		
}
