/* Stand-in for the Google Analytics v3 EasyTracker: not the real library; one Tracker for the whole
 * process that sends nothing (see Tracker.getHits()). activityStart and activityStop record
 * nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * The context is ignored in this stub, while the library reads its settings from the app's
	 * resources.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
