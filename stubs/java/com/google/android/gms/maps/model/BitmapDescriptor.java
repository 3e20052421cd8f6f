/* Stand-in for the Google Maps v2 BitmapDescriptor: not the real library; holds the drawable
 * resource id of a marker icon, nothing is drawn. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
