/*
 * Request named "acceptInvite" whose only payload is the player ID, serialized by Gson under the
 * key "id".
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AcceptInviteRequest extends BaseRequest
{
	@Expose
	@SerializedName("id")
	private String m_playerID;

	public AcceptInviteRequest(String playerID)
	{
		super("acceptInvite");
		
		m_playerID = playerID;
	}

}
