/* Stand-in for the Google Maps v2 Marker: not the real library; a marker added to the GoogleMap
 * stand-in, with the options it was added with. Ids are "m0", "m1", ... in the order markers were
 * added to that map (clear() does not restart the count). */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final boolean visible;
	private final BitmapDescriptor icon;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.visible = options.isVisible();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
