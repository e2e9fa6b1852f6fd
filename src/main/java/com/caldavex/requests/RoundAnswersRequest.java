/*
 * Request "roundAnswers" for a game and round: setData stores the game ID as text and the round as
 * a number, and getGameID parses the text back.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoundAnswersRequest extends BaseRequest
{

	@Expose
	@SerializedName("gid")
	private String m_gameID;
	@Expose
	@SerializedName("round")
	private long m_round;

	public RoundAnswersRequest()
	{
		super("roundAnswers");
	}

	public void setData(long gameID, long round)
	{
		m_gameID = Long.toString(gameID);
		m_round = round;
	}
	
	public long getGameID()
	{
		if((m_gameID != null) && (m_gameID.length() > 0))
		{
			return Long.parseLong(m_gameID);
		}
		else return 0;
	}
	
	public long getRound()
	{
		return m_round;
	}

}
