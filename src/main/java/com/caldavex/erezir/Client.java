/*
 * REST client whose base URL is chosen by server type. An unknown type sets no URL. Each call adds
 * its GET parameters and runs the request, ignoring any exception. It then returns the response
 * text with one trailing newline removed.
 */
package com.caldavex.erezir;

import android.content.Context;

public class Client extends RestClient
{
	Context m_context;
	
	public final static int TYPE_MAIN_SERVER	= 0;
	public final static int TYPE_STATS_SERVER	= 1;
	
	public Client(Context context, int type)
	{
		switch (type)
		{
		case TYPE_MAIN_SERVER:
				super.SetURL("http://main-server.example/server");
		break;
		case TYPE_STATS_SERVER:
				super.SetURL("http://stats-server.example/server");
		break;
		}
		
			
		m_context = context;
	}
	
	public interface AsyncResult
	{
		public String GetResult();
	}

	
	/**
	 * Strips only one final newline: "abc\n\n" becomes "abc\n". A null or empty response is
	 * returned unchanged.
	 */
	public String handleTextResponse(String response)
	{
		
		if (response != null && response.length() > 0 )
		{
		if (response.charAt(response.length() - 1) == '\n')
		{
			response = response.substring(0, response.length() - 1);
		}
		}
		
		return response;
	}

	public String getDictionary(String userData)
	{
		AddParam("Message", "getDict2");
		// User data of one character or less is not sent. Null user data throws.
		if (userData.length() > 1)
		{
		AddParam("UserData", userData);
		}

		try
		{
				Execute(RequestMethod.GET);
		}
		catch (Exception e) 
		{
			
		}
		// If Execute failed, this returns whatever getResponse holds, after the same newline
		// trimming.
		return handleTextResponse(getResponse());

	}

	
	public String updateStats(String stats, String playerName, String userId)
	{
		AddParam("Message", "updateStats");
		AddParam("pl", playerName);
		AddParam("ksdi", userId);
		
		// As in getDictionary, stats of one character or less are not sent, and null stats throw.
		// Player name and user ID are always added.
		if (stats.length() > 1)
		{
		AddParam("Stats", stats);
		}

		try
		{
				Execute(RequestMethod.GET);
		}
		catch (Exception e) 
		{
			
		}
		return handleTextResponse(getResponse());

	}
}
