/*
 * Request "ready4nextRound" that keeps player and game IDs as strings for the JSON and parses them
 * back to long in its getters; setData fills both after the no-argument constructor.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Ready4NextRoundRequest extends BaseRequest
{

	@Expose
	@SerializedName("id")
	private String m_playerID;
	
	@Expose
	@SerializedName("gid")
	private String m_gameID;
		
	public Ready4NextRoundRequest()
	{
		super("ready4nextRound");
	}
	
	public long getPlayerID()
	{
		// A null or empty ID gives 0; otherwise the text must be a decimal long, e.g. "42" gives
		// 42, or parseLong throws NumberFormatException.
		if((m_playerID != null) && (m_playerID.length() > 0))
		{
			return Long.parseLong(m_playerID);
		}
		else return 0;
	}
	
	public long getGameID()
	{
		if((m_gameID != null) && (m_gameID.length() > 0))
		{
			return Long.parseLong(m_gameID);
		}
		else return 0;
	}


	public void setData(String playerID, Long gameID)
	{
		m_playerID = playerID;
		m_gameID = Long.toString(gameID.longValue());
	}

}
