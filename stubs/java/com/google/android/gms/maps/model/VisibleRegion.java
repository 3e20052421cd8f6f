/* Stand-in for the Google Maps v2 VisibleRegion: not the real library; only the bounds the app
 * reads (see Projection: a zero-size area at the camera target). */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
