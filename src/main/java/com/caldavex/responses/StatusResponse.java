/*
 * Response "statusResponse" describing a player's state: a status code with debug text, the game
 * ID, the letter, an all-finished flag and invitation details. The constructor calls init to give
 * several fields starting values.
 */
package com.caldavex.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse extends BaseResponse
{
	@Expose
	@SerializedName("status")
	public Long m_status;

	@Expose
	@SerializedName("status_debug")
	public String m_statusStr;

	@Expose
	@SerializedName("gID")
	public Long m_gameID;

	@Expose
	@SerializedName("allFinished")
	public Boolean m_allFinished;

	@Expose
	@SerializedName("letter")
	public String m_letter;

	@Expose
	@SerializedName("inviterName")
	public String m_inviterName;

	@Expose
	@SerializedName("isInvited")
	public boolean m_isInvited;

	public StatusResponse()
	{
		super("statusResponse");
		init();
	}

	
	/**
	 * Gson omits null fields by default, so these values keep the keys present, while status and
	 * allFinished stay null and absent until set.
	 */
	private void init()
	{
		m_letter = "";
		m_inviterName = "";
		m_isInvited = false;
		m_gameID = 0L;
		
	}
	
	public void setInvited(boolean invited, String inviterName)
	{
		m_isInvited = invited;
		m_inviterName = inviterName;
		
	}

	public void setGameID(long gameID)
	{
		m_gameID = gameID;
		
	}

	public void setLetter(String letter)
	{
		m_letter = letter;
		
	}

	public void setStatus(Long status)
	{
		m_status = status;
	}

	public void setStatusDebug(String statusDebug)
	{
		m_statusStr = statusDebug;
	}

	public void setAllFinished(boolean allFinished)
	{
		m_allFinished = allFinished; 
	}

	public long getGameID()
	{
		return m_gameID;
	}
	
	public boolean getInvited()
	{
		return m_isInvited;
	}

	public String getLetter()
	{
		return m_letter;
	}
	
	/**
	 * Returns the boxed status, which is null until setStatus is called.
	 */
	public Long getState()
	{
		return m_status;
	}
	
	
}
