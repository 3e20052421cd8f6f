/*
 * Declares one no-argument callback, onBackPressedCallback, for implementers to define.
 */
package com.velvolix.deemelo.interfaces;

public interface CallBacks {
	public void onBackPressedCallback();
}
