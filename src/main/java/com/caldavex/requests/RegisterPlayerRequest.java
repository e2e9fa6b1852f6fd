/*
 * Request "registerPlayer" carrying a player name and a string player ID; the constructor
 * delegates to setData, and getPlayerID parses the ID, returning 0 when it is null or empty.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterPlayerRequest extends BaseRequest
{
	
	@Expose
	@SerializedName("name")
	private String m_playerName;
	
	@Expose
	@SerializedName("id")
	private String m_playerID;

	public RegisterPlayerRequest(String playerID, String playerName)
	{
		super("registerPlayer");
		setData(playerID, playerName);
	}
	
	
	public String getPlayerName()
	{
		return m_playerName;
	}

	public long getPlayerID()
	{
		if((m_playerID != null) && (m_playerID.length() > 0))
		{
			return Long.parseLong(m_playerID);
		}
		else return 0;
	}


	/**
	 * Overwrites both fields, so one instance can be refilled for another player.
	 */
	public void setData(String playerID, String playerName)
	{
		m_playerName = playerName;
		m_playerID = playerID;
	}

}
