/* Stand-in for the Google Maps v2 BitmapDescriptorFactory: not the real library; only
 * fromResource, which keeps the resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
