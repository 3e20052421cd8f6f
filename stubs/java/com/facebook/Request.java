/* Stand-in for the Facebook SDK 3 Request: not the real SDK; no Graph API call. newMeRequest's
 * executeAsync hands the session's login profile back as a GraphUser (null when the session is not
 * open) through the callback, posted to the main looper. */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private static final String[] CAMPOS_PERFIL = { "id", "name", "link", "email", "gender" };

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing in this stub, unlike the SDK's executeAsync, which returns a
	 * RequestAsyncTask.
	 */
	public void executeAsync() {
		GraphUser user = null;
		Bundle profile = session != null && session.isOpened() ? session.getProfile() : null;
		if (profile != null) {
			Map<String, Object> datos = new HashMap<String, Object>();
			for (String campo : CAMPOS_PERFIL) {
				if (profile.containsKey(campo)) {
					datos.put(campo, profile.get(campo));
				}
			}
			user = new GraphUser(datos);
		}
		final GraphUser resultado = user;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(resultado, new Response());
			}
		});
	}
}
