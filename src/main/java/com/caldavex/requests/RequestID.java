/*
 * Holds the client ID string, serialized as "clientID" and reached only through its getter and
 * setter.
 */
package com.caldavex.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestID
{

	@Expose
	@SerializedName("clientID")
	private String m_clientID;

	public String getClientID()
	{
		return m_clientID;
	}

	public void setClientID(String clientID)
	{
		m_clientID = clientID;
	}


}
