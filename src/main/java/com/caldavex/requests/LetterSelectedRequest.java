/*
 * Request "letterSelected" carrying the player ID, game ID and chosen letter as strings under
 * "id", "gid" and "letter"; the constructor stores all three as given.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LetterSelectedRequest extends BaseRequest
{

	@Expose
	@SerializedName("id")
	private String m_playerID;
	@Expose
	@SerializedName("gid")
	private String m_gameID;
	@Expose
	@SerializedName("letter")
	private String m_letterStr;

	public LetterSelectedRequest(String playerID, String gameID, String letter)
	{
		super("letterSelected");
		
		m_playerID = playerID;
		m_gameID = gameID;
		m_letterStr = letter;
	}
		

}
