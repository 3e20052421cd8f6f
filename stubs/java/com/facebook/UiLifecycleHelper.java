/* Stand-in for the Facebook SDK 3 UiLifecycleHelper: not the real SDK. While resumed, its
 * StatusCallback listens to the active Session. onActivityResult gives the tracked share dialog's
 * result to the FacebookDialog.Callback (RESULT_OK: onComplete, anything else: onError) and any
 * other result to the active Session. Nothing is kept across recreation (onCreate and
 * onSaveInstanceState store nothing). */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Restores nothing in this stub, while the SDK's onCreate restores the pending dialog call and
	 * the session from the bundle.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		pendingCall = null;
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		// Matched by request code alone in this stub, while the SDK also checks the call ID
		// carried in the result intent.
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			FacebookDialog.PendingCall call = pendingCall;
			pendingCall = null;
			if (dialogCallback == null) {
				return;
			}
			Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
			if (resultCode == Activity.RESULT_OK) {
				dialogCallback.onComplete(call, extras);
			} else {
				dialogCallback.onError(call, new Exception("Facebook share dialog canceled or failed"), extras);
			}
			return;
		}
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
