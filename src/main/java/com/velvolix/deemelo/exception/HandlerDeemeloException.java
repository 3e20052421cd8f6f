/*
 * Restarts the app on an uncaught exception. It logs the error, starts MainActivity in a fresh
 * task and finishes the activity given at construction.
 */
package com.velvolix.deemelo.exception;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velvolix.deemelo.MainActivity;

/**
 * Catches what no one else caught: logs it and restarts the app from its first screen instead of
 * leaving it broken.
 */
public class HandlerDeemeloException implements Thread.UncaughtExceptionHandler {

	/**
	 * Held for the handler's whole life; it is both the Context for the Intent and the activity
	 * that gets finished.
	 */
	private final Activity activity;

	public HandlerDeemeloException(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("Deemelo", "Error no controlado en " + thread.getName(), ex);
		Intent intent = new Intent(activity, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK discards every activity of the task, so the restart
		// begins from MainActivity alone.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
