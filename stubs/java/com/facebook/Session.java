/* Stand-in for the Facebook SDK 3 Session: not the real SDK; no network and no Facebook login
 * screen. openForRead starts an Intent with action ACTION_LOGIN for result (LOGIN_REQUEST_CODE) on
 * the OpenRequest's activity. onActivityResult with RESULT_OK and an "access_token" extra opens the
 * session and keeps the extras ("id", "name", "link", "email", "gender") as the profile that
 * Request.newMeRequest hands back; any other result leaves it CLOSED_LOGIN_FAILED. Every state
 * change is passed to the callbacks at once, on the calling thread. */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Session {

	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 0xface;

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Bundle profile;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		final ArrayList<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions.clear();
			this.permissions.addAll(Arrays.asList(permissions));
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/**
	 * The context is ignored in this stub, while the SDK's Session reads the application ID from
	 * it.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Only stores the session in this stub, while the SDK's setActiveSession also sends local
	 * broadcasts about the change.
	 */
	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	/**
	 * The current state is not checked in this stub, unlike the SDK, which throws
	 * UnsupportedOperationException when the session is already opening or opened.
	 */
	public final void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", request.permissions);
		cambiarEstado(SessionState.OPENING, null);
		request.activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	/** Returns false when the result is not the login's (another request code). */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			accessToken = data.getStringExtra("access_token");
			profile = data.getExtras();
			cambiarEstado(SessionState.OPENED, null);
		} else {
			cambiarEstado(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook login canceled or failed"));
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		profile = null;
		cambiarEstado(SessionState.CLOSED, null);
	}

	final void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The profile extras of the login result, or null while not opened. */
	final Bundle getProfile() {
		return profile;
	}

	private void cambiarEstado(SessionState nuevo, Exception exception) {
		state = nuevo;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, nuevo, exception);
		}
	}
}
