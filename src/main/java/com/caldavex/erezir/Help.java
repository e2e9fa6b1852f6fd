/*
 * Shows one of three instruction layouts, chosen by the helptype extra, and finishes with result 0
 * when its continue button is pressed.
 */
package com.caldavex.erezir;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class Help extends Activity 
{
	/**
	 * Values for the helptype extra; each pair that shares a layout is grouped in onCreate.
	 */
	public static final int GENERAL_HELP_TYPE = 0;
    public static final int BT_HELP_TYPE = 1;
	public static final int BLUETOOTH_HELP_TYPE = 2;

	public static final int MULTIPLAYER_HELP_TYPE = 3;
	public static final int INDEX_HELP_TYPE = 4;

	
	private WebView webView;
	private Context context;
	private int m_helpType = GENERAL_HELP_TYPE;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        context = this;
 
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		 {
			 // If the extras lack a helptype key, getInt returns 0, which is the general type.
			 m_helpType = extras.getInt("helptype");
		 }
		 else 
			 m_helpType = GENERAL_HELP_TYPE;

		 // The index type shows the general layout and both Bluetooth types the BT layout.
		 switch(m_helpType)
		{
	        case INDEX_HELP_TYPE:
	        case GENERAL_HELP_TYPE:
	        	setContentView(R.layout.instructions_general);
	        	break;

	        case BLUETOOTH_HELP_TYPE:
	        case BT_HELP_TYPE:
	        	setContentView(R.layout.instructions_bt);
	        	break;

	        case MULTIPLAYER_HELP_TYPE:
	        	setContentView(R.layout.instructions_multi);
	        	break;
		 }

		 // Looked up in whichever layout was set, so each of the three layouts carries a
		 // continueButton.
		 Button button =  (Button) findViewById(R.id.continueButton);
		 
		 button.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) 
				{
					 setResult(0); 
					 finish();                    
				}
		 });
    }

	/**
	 * Binds webView to the webview of the current layout.
	 */
	private void setupWebView() 
	{
		 webView = (WebView)findViewById(R.id.webview);
		 webView.setBackgroundColor(android.R.color.black);
    }

    /**
     * Loads the file from the assets help folder; webView is null until setupWebView has run.
     */
    private void displayHelpPage(String helpfile)
	{
		webView.loadUrl("file:///android_asset/help/"+helpfile);
	}
}
