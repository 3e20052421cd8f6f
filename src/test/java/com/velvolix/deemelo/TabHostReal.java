/*
 * Shadows for TabHost and TabHost.TabSpec that override nothing, so Robolectric runs the
 * framework's own code for both. The outer class only groups them, and its private constructor
 * prevents instances.
 */
package com.velvolix.deemelo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs to itself, so the TabWidget that the screens colour
 * stays empty. These empty shadows, named in robolectric.properties, replace it and its TabSpec's
 * with the framework's real TabHost.
 */
public final class TabHostReal {

	private TabHostReal() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
