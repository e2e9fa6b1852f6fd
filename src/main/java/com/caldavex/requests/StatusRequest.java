/*
 * Request "statusRequest" with public player, game and round fields that callers set directly; the
 * getters return them as primitive long.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusRequest extends BaseRequest 
{

	@Expose
	@SerializedName("id")
	public String m_playerID;

	@Expose
	@SerializedName("gID")
	public Long m_gameID;

	@Expose
	@SerializedName("round")
	public Long m_round;
	
	public StatusRequest() {
		super("statusRequest");
	}

	public long getPlayerID() 
	{
		if((m_playerID != null) && (m_playerID.length() > 0))
		{
			return Long.parseLong(m_playerID);
		}
		else return 0;	}

	public long getGameID() {
		// m_gameID must be set first, since unboxing a null Long throws NullPointerException; the
		// same holds for m_round in getRound.
		return m_gameID;
	}

	public long getRound() {
		return m_round;
	}

	
}
