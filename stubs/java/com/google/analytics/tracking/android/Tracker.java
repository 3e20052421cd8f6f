/* Stand-in for the Google Analytics v3 Tracker: not the real library; sends nothing. Each send()
 * keeps the hit (the fields given with set() plus the hit's own) in a list read back by getHits(). */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> campos = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void set(String key, String value) {
		campos.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(campos);
		hit.putAll(params);
		hits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
