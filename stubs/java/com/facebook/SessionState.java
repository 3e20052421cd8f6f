/* Stand-in for the Facebook SDK 3 SessionState: not the real SDK; only the states this app's
 * Session stand-in goes through. */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	/**
	 * The SDK also counts OPENED_TOKEN_UPDATED as opened.
	 */
	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
