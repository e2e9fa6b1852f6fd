/*
 * Shows Hebrew Wikipedia's mobile search results for the intent's "word" extra in a WebView, and
 * the back button returns result 0 to the caller. The custom client keeps followed links loading
 * in this same WebView.
 */
package com.caldavex.erezir;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;

public class InfoView extends Activity {
	
	WebView mWebView;	// web browsing wiki
	private Button backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check for WebView support
	   	if (WebViewDatabase.getInstance(this) == null)	{
			setResult(0);
			finish();
	   	}
		setContentView(R.layout.infolayout);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(backButtonListener);
		
		String word = getIntent().getExtras().getString("word");
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// the word is encoded so it stays a single search parameter
		mWebView.loadUrl("http://he.m.wikipedia.org/w/index.php?search=" + Uri.encode(word));
		
		mWebView.setWebViewClient(new InfoViewClient());
		
	}

	/**
	 * Finishing with result 0 matches the result set when WebView support is missing, so the
	 * caller sees the same outcome in both cases.
	 */
	private Button.OnClickListener backButtonListener = new Button.OnClickListener() {
		
		public void onClick(View view) {
			setResult(0);
			finish();
		}
	};
	
    private class InfoViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView this call has already handled the url, so it does
            // not load it a second time.
            view.loadUrl(url);
            return true;
        }
    }

}
