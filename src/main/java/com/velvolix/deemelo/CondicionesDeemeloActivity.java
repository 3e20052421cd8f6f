/*
 * Shows the terms page in a WebView and reports the user's choice back to the caller. Accept
 * finishes with RESULT_OK and a "result" extra of "OK"; cancel finishes with RESULT_CANCELED and
 * "CANCEL". Analytics tracking runs from onStart to onStop.
 */
package com.velvolix.deemelo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;

public class CondicionesDeemeloActivity extends Activity {

	private WebView webViewCondiciones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condiciones_deemelo);

		webViewCondiciones = (WebView) findViewById(R.id.webViewCondiciones);
		webViewCondiciones
				.loadUrl("http://shop.example/politicas-de-privacidad.html");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker counts each time the screen becomes
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onClickAceptar(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "OK");

		// Callers can tell the choice apart by result code alone; the extra repeats it as text.
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	public void onClickCancelar(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "CANCEL");

		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
}
