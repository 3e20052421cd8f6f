/* Stand-in for the Google Maps v2 Marker: not the real library; a marker added to the GoogleMap
 * stand-in, with the options it was added with. Ids are "m0", "m1", ... in the order markers were
 * added to that map (clear() does not restart the count). */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	/** The options it was added with: position, title, snippet, icon. */
	public MarkerOptions getOptions() {
		return options;
	}
}
