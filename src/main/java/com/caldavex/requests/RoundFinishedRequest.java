/*
 * Request "finishedRound" reporting one player's round: a words array, a corrects array, the time
 * and the round number, all filled by setData after construction.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoundFinishedRequest extends BaseRequest
{

	@Expose
	@SerializedName("id")
	private String m_playerID;
	@Expose
	@SerializedName("gid")
	private Long m_gameID;
	@Expose
	@SerializedName("words")
	private String[] m_words;
	@Expose
	@SerializedName("corrects")
	private Boolean[] m_corrects;
	@Expose
	@SerializedName("time")
	private long m_time;
	@Expose
	@SerializedName("round")
	private long m_round;

	public RoundFinishedRequest()
	{
		super("finishedRound");
	}

	public void setData(String playerID, Long gameID, String[] words, Boolean[] corrects, long time, long round)
	{
		m_playerID = playerID;
		m_gameID = gameID;
		// The arrays are stored by reference, so later changes by the caller show up when this
		// object is serialized.
		m_words = words;
		m_corrects = corrects;
		m_time = time;
		m_round = round;
	}

}
