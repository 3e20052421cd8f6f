/* Stand-in for the Google Analytics v3 MapBuilder: not the real library; builds the parameter map
 * of a hit. Only the app view ("&t" = "appview") this app sends. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no set method in this stub, unlike the library's MapBuilder.
 */
public class MapBuilder {

	private final Map<String, String> params = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.params.put("&t", "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
