/*
 * Opens the address passed in the "url" extra inside this activity's WebView.
 */
package com.velvolix.deemelo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows inside the app the page given in the "url" extra.
 */
public class WebViewDeemeloActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deemelo_webview);

		WebView webViewDeemelo = (WebView) findViewById(R.id.webViewDeemelo);
		// With a WebViewClient set, links the page follows load in this WebView instead of going
		// to a browser app.
		webViewDeemelo.setWebViewClient(new WebViewClient());
		webViewDeemelo.loadUrl(getIntent().getStringExtra("url"));
	}
}
