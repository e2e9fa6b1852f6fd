/*
 * Request "randomPlay" asking for a game with the given number of opponents for one player,
 * serialized under "opponents" and "id".
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RandomPlayRequest extends BaseRequest
{

	@Expose
	@SerializedName("opponents")
	private long m_opponentsNum;

	@Expose
	@SerializedName("id")
	private String m_playerID;
	

	public RandomPlayRequest(int opponentsNum, String playerID)
	{
		super("randomPlay");
		// The int count widens to the long field without loss.
		m_opponentsNum = opponentsNum;
		m_playerID = playerID;
	}
		

}
